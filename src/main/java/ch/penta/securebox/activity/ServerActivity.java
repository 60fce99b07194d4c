/*
 * Drives the main browsing screen. It shows a dashboard, list, grid or overlay fragment in the
 * right-hand container, chosen by currentView and by a per-view path stack whose top is the open
 * folder. Navigation handlers push or pop these stacks and then commit a fresh fragment built by
 * currentFragment. Clicks come in from the fragments and dialogs, results from HttpRequestTask
 * (routed by a message tag in onResult) and from Retrofit callbacks, and state is shared with
 * other screens through the AppState singleton. Lifecycle order matters: onPause arms a PIN check
 * unless expectedPause was set, and onResume either requests the PIN or attaches the list and
 * starts the periodic command poll, then sends any files picked for upload.
 */
package ch.penta.securebox.activity;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.AccountList;
import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.CookieStore;
import ch.penta.securebox.FileAction;
import ch.penta.securebox.HttpMethod;
import ch.penta.securebox.LayoutType;
import ch.penta.securebox.PrefsWrapper;
import ch.penta.securebox.R;
import ch.penta.securebox.ServerAccount;
import ch.penta.securebox.SortMode;
import ch.penta.securebox.SortOrder;
import ch.penta.securebox.ViewType;
import ch.penta.securebox.keyvalue.KeyValue;
import ch.penta.securebox.components.SnackbarHelper;
import ch.penta.securebox.filelist.EntryActionCallback;
import ch.penta.securebox.filelist.FileBrowserCallbacks;
import ch.penta.securebox.filelist.ItemMenuCallback;
import ch.penta.securebox.filelist.ListCallback;
import ch.penta.securebox.filelist.PathListener;
import ch.penta.securebox.fragment.DashboardFragment;
import ch.penta.securebox.fragment.EntryListFragment;
import ch.penta.securebox.fragment.EntryGridFragment;
import ch.penta.securebox.fragment.MediaPreviewFragment;
import ch.penta.securebox.fragment.MoreInfoFragment;
import ch.penta.securebox.fragment.NoteEditFragment;
import ch.penta.securebox.fragment.PreviewFragment;
import ch.penta.securebox.fragment.SearchFragment;
import ch.penta.securebox.fragment.ShareFragment;
import ch.penta.securebox.net.HttpRequestTask;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.offline.task.AddOfflineFolderTask;
import ch.penta.securebox.offline.task.DeleteFolderTask;
import ch.penta.securebox.offline.task.LoadAllFoldersTask;
import ch.penta.securebox.offline.task.LoadFoldersTask;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.retrofit.model.Share;
import ch.penta.securebox.retrofit.response.DiskUsageResponse;
import ch.penta.securebox.retrofit.response.GenericCommandResponse;
import ch.penta.securebox.retrofit.response.GetColorTagsResponse;
import ch.penta.securebox.retrofit.response.GetFileListResponse;
import ch.penta.securebox.retrofit.response.ShareListResponse;
import ch.penta.securebox.rmc.FileOperations;
import ch.penta.securebox.rmc.RemoteCommandHandler;
import ch.penta.securebox.util.AnalyticsEvents;
import ch.penta.securebox.util.DialogFactory;
import ch.penta.securebox.util.FileImporter;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.OfflineSyncManager;
import ch.penta.securebox.util.PathUtils;
import ch.penta.securebox.util.ServiceRequests;
import ch.penta.securebox.util.TransferManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import timber.log.Timber;

/**
 * Besides the list and menu callbacks, this class is itself the Retrofit Callback<String> for the
 * auth-URL request made in openFile for audio and video; that request's result lands in onResponse
 * and onFailure near the end of the class.
 */
public class ServerActivity extends AppCompatActivity implements ItemMenuCallback, HttpRequestTask.ResultListener, RemoteCommandHandler.ProcessedListener, DialogInterface.OnCancelListener, Callback<String>, AppBarLayout.OnOffsetChangedListener, PathListener, EntryActionCallback, ListCallback {

    @BindView(R.id.drawer_offline_sync)
    Button drawerOfflineSync;

    @BindView(R.id.drawer_counts_shares)
    TextView drawerShares;

    @BindView(R.id.right_fragment_container)
    FrameLayout fragmentContainer;

    @BindView(R.id.drawer_header_picture)
    ImageView drawerPicture;

    @BindView(R.id.drawer_counts_files)
    TextView drawerFiles;

    @BindView(R.id.drawer_offline)
    LinearLayout drawerOffline;

    @BindView(R.id.drawer_header_name)
    TextView drawerName;

    @BindView(R.id.main_collapsing_toolbar_layout)
    CollapsingToolbarLayout collapsingToolbarLayout;

    @BindView(R.id.drawer_dashboard)
    LinearLayout drawerDashboard;

    @BindView(R.id.main_appbar_layout)
    AppBarLayout appBarLayout;

    @BindView(R.id.toolbar_extra_container)
    MotionLayout toolbarMotionContainer;

    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;

    @BindView(R.id.toolbar_icon)
    ImageView toolbarIcon;

    @BindView(R.id.drawer_logout)
    LinearLayout drawerLogout;

    /**
     * Path stack for FILES and SEARCH. Index 0 is the empty-string root marker and each later
     * element is a full folder path. Size 1 means the dashboard root; size 2 or more means a
     * folder is open, which many checks below test with size() >= 2.
     */
    private Stack<String> fileStack;
    /**
     * Path stack for the Recent view, rooted at "recent"; currentFragment passes its top to the
     * list fragment as the folder to load.
     */
    private Stack<String> recentStack;
    /**
     * Path stack for the Starred view, rooted at "default"; below that root it can grow as folders
     * are opened from the starred list.
     */
    private Stack<String> favoritesStack;
    /**
     * Used in place of fileStack or favoritesStack while fileOperation is UPLOAD. It is not saved
     * in instance state and restarts as a single root element.
     */
    private Stack<String> uploadStack;
    /**
     * Folder entries pushed alongside their paths by onElementSelected and onOpen, with no element
     * for the root, so it is one shorter than the path stack when both are in step. After
     * recreation it starts empty while the path stacks are restored, which is why readers fall
     * back to the path stack's top.
     */
    private Stack<AccountProperties> entryStack;
    /**
     * Each of these seven fields keeps the last fragment built for one view and layout.
     * currentFragment overwrites them when it builds a new one; currentListFragment returns them
     * and only creates one when the field is still null.
     */
    private FileBrowserCallbacks rootFragment;
    private FileBrowserCallbacks filesListFragment;
    private FileBrowserCallbacks filesGridFragment;
    private FileBrowserCallbacks favoritesListFragment;
    private FileBrowserCallbacks favoritesGridFragment;
    private FileBrowserCallbacks recentListFragment;
    private FileBrowserCallbacks recentGridFragment;
    @BindView(R.id.toolbar_menu)
    ImageView toolbarMenu;

    @BindView(R.id.toolbar_search)
    ImageView toolbarSearch;
    /**
     * Replaced by a fresh Timer in each startRmcTimer call and cancelled and nulled in
     * stopRmcTimer.
     */
    private Timer rmcTimer = new Timer();
    /**
     * Recreated on every timer start and set to null on stop, so runRmcPoll sees null once the
     * screen has paused.
     */
    private RemoteCommandHandler rmcTask = null;
    /**
     * Carries out copy, move and delete on AppState.fileEntries; isCopy must be set before
     * startCopyOrMove runs in onPasteClick.
     */
    private FileOperations editController = new FileOperations(this);
    /**
     * Cache file the camera writes into. It is saved in instance state so the result can still be
     * found after the activity is recreated.
     */
    private String cameraImagePath;
    /**
     * Progress dialog shown while a file is prepared. openFileDownload reuses an existing one,
     * while openFile and sendFile replace it with a new one for each request.
     */
    MaterialDialog loadingDialog;
    /**
     * Most recent HttpRequestTask. Its message tag tells onResult which branch handles the result.
     */
    private HttpRequestTask networkTask;
    /**
     * Set in attachFragmentContainer. Every add or replace below uses it, and until it is set the
     * field holds the int default 0.
     */
    private int fragmentContainerId;

    @BindView(R.id.dashboard_drawer)
    DrawerLayout drawer;

    @BindView(R.id.toolbar_edit_layout)
    ConstraintLayout toolbarEditLayout;

    @BindView(R.id.toolbar_edit_copy)
    ImageView toolbarEditCopy;

    @BindView(R.id.toolbar_edit_title)
    TextView toolbarEditTitle;

    @BindView(R.id.toolbar_edit_move)
    ImageView toolbarEditMove;

    @BindView(R.id.toolbar_edit_delete)
    ImageView toolbarEditDelete;

    @BindView(R.id.toolbar_edit_close)
    ImageView toolbarEditClose;

    @BindView(R.id.toolbar_folder_actions)
    ImageView toolbarFolderActions;

    @BindView(R.id.server_edit_button)
    Button serverEditButton;

    @BindView(R.id.server_fab)
    FloatingActionButton folderActionsFAB;

    @BindView(R.id.toolbar_breadcrumbs_container)
    LinearLayout toolbarBreadcrumbsContainer;

    @BindView(R.id.toolbar_breadcrumbs_home)
    LinearLayout toolbarBreadcrumbsDashboard;

    @BindView(R.id.toolbar_breadcrumbs)
    HorizontalScrollView toolbarBreadcrumbsScrollView;
    @BindView(R.id.drawer_starred)
    LinearLayout drawerStarred;
    @BindView(R.id.drawer_recent)
    LinearLayout drawerRecent;
    @BindView(R.id.drawer_settings)
    LinearLayout drawerSettings;
    @BindView(R.id.drawer_shared)
    LinearLayout drawerShared;

    /**
     * Makes attachFragmentContainer commit the first fragment once per activity instance; it stays
     * true through later pause and resume cycles.
     */
    private boolean fragmentAttached;
    /**
     * Entry the current action works on: the upload target folder read in onResume, the file being
     * opened, sent or renamed, or the item being starred. It is saved in instance state as a plain
     * HashMap.
     */
    private AccountProperties selectedEntry;
    /**
     * Drives currentPathStack, currentFragment, updateTitle and updateFab, so it must be set
     * before those are called.
     */
    public ViewType currentView;
    /**
     * Loaded from and saved to the VIEW_MODE_KEY preference; it picks between the grid and list
     * fragment classes.
     */
    private ViewMode viewMode;
    /**
     * Holds the color-tag metadata only when the server allows writing and returns at least one
     * tag; otherwise it stays null and the tag menu is left out.
     */
    private GetColorTagsResponse colorTagsResponse;

    /**
     * Its ordinal is stored in instance state, so reordering the constants would change which mode
     * a restored screen gets.
     */
    private enum ViewMode {
        LIST_VIEW,
        GRID_VIEW,
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before ButterKnife.bind, which looks the bound views up in
        // it.
        setContentView(R.layout.server_view);
        ButterKnife.bind(this);

        // With no account and no offline browsing the screen has nothing to show, so it sends the
        // user to MainActivity and returns before any stack or listener is set up.
        if (AppState.getInstance().currentAccount == null && !AppState.getInstance().localBrowsing) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes activities above an existing MainActivity in the task instead of
            // stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // Runs before the stacks exist; this works because setUpContent calls updateFab(true),
        // whose refreshing branch hides the FAB without reading currentView or the stacks.
        setUpContent();
        // Online it reads currentAccount, which the check above guarantees is set when
        // localBrowsing is false.
        refreshOfflineFolders();
        // Installs the shared cookie manager as the process-wide default for java.net connections.
        CookieHandler.setDefault(CookieStore.getInstance().cookieManager);

        SharedPreferences prefs = getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE);

        if (savedInstanceState != null) {
            // These three enums were stored by ordinal in onSaveInstanceState and are looked up
            // again by index.
            currentView = ViewType.values()[savedInstanceState.getInt("CURRENT_VIEW")];
            viewMode = ViewMode.values()[savedInstanceState.getInt("CURRENT_VIEW_MODE")];
            AppState.getInstance().layoutType = LayoutType.values()[savedInstanceState.getInt("CURRENT_LAYOUT")];

            String p1 = savedInstanceState.getString("SAVED_FILE_STACK");
            fileStack = new Stack<>();
            // splitPathInto always pushes the empty-string root, so fileStack regains its files
            // root marker without a fix-up.
            splitPathInto(fileStack, p1);
            p1 = savedInstanceState.getString("SAVED_RECENT_STACK");
            recentStack = new Stack<>();
            splitPathInto(recentStack, p1);
            // The root marker is not saved, so Recent and Starred get theirs back here.
            recentStack.set(0, "recent");
            p1 = savedInstanceState.getString("SAVED_FAV_STACK");

            favoritesStack = new Stack<>();
            splitPathInto(favoritesStack, p1);
            favoritesStack.set(0, "default");

            // The upload stack is not saved, so a recreated screen restarts it at the root.
            uploadStack = new Stack<>();
            uploadStack.push("");

            // Left empty even though the path stacks are restored; onFabClick and
            // onFolderActionsClick then fall back to the path stack's top.
            entryStack = new Stack<>();
            // The camera may return to this new instance, which then needs its file and folder.
            cameraImagePath = savedInstanceState.getString("CAMERA_IMAGE_PATH");
            // The entry was saved as a HashMap copy, so it is copied back into a new
            // AccountProperties.
            if (savedInstanceState.getSerializable("SELECTED_ENTRY") != null) {
                selectedEntry = new AccountProperties();
                selectedEntry.putAll((HashMap<String, String>) savedInstanceState.getSerializable("SELECTED_ENTRY"));
            }

            // Restores the account into AppState from its serialized form, so code that reads
            // currentAccount still works if the process was restarted.
            String jsonServerAcc = savedInstanceState.getString("SAVED_ACCOUNT");
            if (jsonServerAcc != null) {
                ServerAccount serverAccount = new ServerAccount(jsonServerAcc);
                AppState.getInstance().currentAccount = serverAccount.toAccountProperties();
            }
        } else {
            // A fresh start begins at the files root.
            initStacks();
            currentView = ViewType.FILES;
        }
        // Clearing lockCheckPending means the first onResume after creation attaches the list without
        // asking for a PIN.
        AppState.getInstance().lockCheckPending = false;

        // Any value other than null or "0" (compared ignoring case) shows the update toast.
        if (AppState.getInstance().serverNeedsUpdate != null && !AppState.getInstance().serverNeedsUpdate.equalsIgnoreCase("0")) {
            Toast.makeText(ServerActivity.this, getString(R.string.serverupdateavailable_msg), Toast.LENGTH_LONG).show();
        }

        // Offline browsing without automatic sync tells the user that they are seeing local
        // copies.
        if (AppState.getInstance().localBrowsing && !AppState.getInstance().autoSync) {
            showOfflineNotice();
        }
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no constant, so
        // only names written by onSortModeClicked and onSortOrderClicked, or the defaults, are
        // expected here.
        AppState.getInstance().sortMode = SortMode.valueOf(prefs.getString("DEFAULT_SORT_TYPE_KEY", SortMode.SORT_ALPHA.name()));
        AppState.getInstance().sortOrder = SortOrder.valueOf(prefs.getString("DEFAULT_SORT_ORDER_KEY", SortOrder.ASCENDING.name()));
        // Runs after the restore branch, so the stored preference decides viewMode even when
        // instance state held one.
        viewMode = ViewMode.valueOf(prefs.getString("VIEW_MODE_KEY", ViewMode.LIST_VIEW.name()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Enums are stored by ordinal to match the index lookups in onCreate.
        outState.putInt("CURRENT_VIEW", currentView.ordinal());
        outState.putInt("CURRENT_VIEW_MODE", viewMode.ordinal());
        outState.putInt("CURRENT_LAYOUT", AppState.getInstance().layoutType.ordinal());
        // joinStackPath leaves out index 0; onCreate puts the root markers back.
        outState.putString("SAVED_FILE_STACK", joinStackPath(fileStack));
        outState.putString("SAVED_RECENT_STACK", joinStackPath(recentStack));
        outState.putString("SAVED_FAV_STACK", joinStackPath(favoritesStack));
        outState.putString("CAMERA_IMAGE_PATH", cameraImagePath);
        if (selectedEntry != null) {
            // Copied into a plain HashMap so the entry can go into the Bundle as a Serializable.
            outState.putSerializable("SELECTED_ENTRY", new HashMap<>(selectedEntry));
        }
        if (AppState.getInstance().currentAccount != null) {
            // The account is stored as a serialized string and rebuilt in onCreate.
            outState.putString("SAVED_ACCOUNT", new ServerAccount(AppState.getInstance().currentAccount).serialize());
        }
    }

    /**
     * Each stack starts with only its root marker, and entryStack starts empty, matching the rule
     * that it has no element for the root.
     */
    private void initStacks() {
        fileStack = new Stack<>();
        fileStack.push("");
        recentStack = new Stack<>();
        recentStack.push("recent");
        favoritesStack = new Stack<>();
        favoritesStack.push("default");
        uploadStack = new Stack<>();
        uploadStack.push("");
        entryStack = new Stack<>();
    }

    /**
     * Joins every element after the root, each followed by '#'. Example: ["", "/a", "/a/b"] gives
     * "#/a#/a/b#", and a stack holding only its root gives "#".
     */
    private String joinStackPath(Stack<String> stack) {
        String result = "#";
        for (int i = 1; i < stack.size(); i++) {
            result += stack.elementAt(i) + "#";
        }
        return result;
    }

    /**
     * Rebuilds a stack from joinStackPath output. StringTokenizer skips empty tokens, so "#"
     * yields just the pushed root and "#/a#/a/b#" yields ["", "/a", "/a/b"]. The root is always
     * pushed as "", whatever the stack held at index 0 before saving. joined must not be null,
     * because StringTokenizer throws on a null string.
     */
    private void splitPathInto(Stack<String> stack, String joined) {
        StringTokenizer st = new StringTokenizer(joined, "#");
        // The token count is taken once, then exactly that many tokens are pushed after the root.
        int count = st.countTokens();
        stack.push("");
        for (int i = 0; i < count; i++) {
            stack.push(st.nextToken());
        }
    }

    /**
     * Online it loads the offline folders recorded for this host and account name; offline it
     * loads every recorded folder. Both tasks hold the activity through a WeakReference, so they
     * do not keep a finished screen in memory.
     */
    private void refreshOfflineFolders() {
        if (!AppState.getInstance().localBrowsing) {
            new LoadFoldersTask(new WeakReference<>(this)).execute(new KeyValue(
                    AppState.getInstance().hostName, AppState.getInstance().currentAccount.get("account")));
        } else {
            new LoadAllFoldersTask(new WeakReference<>(this)).execute();
        }
    }

    /**
     * The offline drawer hides the server-only sections and skips the network calls; online, the
     * drawer and color tags are filled from the server. The FAB stays hidden until a view is
     * chosen.
     */
    private void setUpContent() {
        if (AppState.getInstance().localBrowsing) {
            setupOfflineDrawer();
        } else {
            setupOnlineDrawer();
            loadColorTags();
        }
        setupToolbarListeners();
        setupFabListener();
        updateFab(true);
    }

    /**
     * Called on every unlocked resume. The poll timer starts each time because onPause stopped it,
     * while the fragment is committed only on the first call.
     */
    private void attachFragmentContainer() {
        startRmcTimer();
        if (fragmentAttached) {
            return;
        }

        fragmentContainerId = R.id.right_fragment_container;
        if (findViewById(R.id.right_fragment_container) != null) {
            // A preview or comment overlay is left in place instead of being covered by a new
            // list.
            if (currentView != ViewType.COMMENT && currentView != ViewType.PREVIEW) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ftx = fm.beginTransaction();
                // Replaces the list that the fragment manager restores when the activity is recreated.
                ftx.replace(fragmentContainerId, (Fragment) currentFragment());
                ftx.commit();
            }
        }
        fragmentAttached = true;
    }


    private void loadColorTags() {
        // The callback runs after the request completes; colorTagsResponse stays null until then,
        // so menus opened earlier leave out tagging.
        ServiceRequests.getColorTags2(new Callback<GetColorTagsResponse>() {
            @Override
            public void onResponse(Call<GetColorTagsResponse> call, Response<GetColorTagsResponse> response) {
                if (response.isSuccessful()) {
                    if (response.body().getMeta().getCanWrite() == 1 && !response.body().getColorTags().isEmpty()) {
                        colorTagsResponse = response.body();
                    }
                } else {
                    // A non-successful HTTP response is routed to onFailure so both cases are
                    // logged the same way.
                    onFailure(call, new Throwable("fail"));
                }
            }

            @Override
            public void onFailure(Call<GetColorTagsResponse> call, Throwable t) {
                Timber.e("GetColorTags FAILED : %s", t.getMessage());
            }
        });
    }

    private void setupOnlineDrawer() {
        String userName = AppState.getInstance().currentAccount.get("account");
        // The profile picture is requested from the server by user name; Glide shows the
        // placeholder until it loads and crops it to a circle.
        String urlToUserImageFile = AppState.getInstance().hostName + "/core/getprofileimage?username=" + userName;
        RequestBuilder<Drawable> profileRequest = Glide.with(this).load(urlToUserImageFile)
                .placeholder(R.drawable.ic_default_profile).circleCrop();
        profileRequest.into(drawerPicture);
        drawerName.setText(userName);
        ServiceRequests.getDiskUsage2(new Callback<DiskUsageResponse>() {
            @Override
            public void onResponse(Call<DiskUsageResponse> call, Response<DiskUsageResponse> response) {
                if (response.isSuccessful()) {
                    try {
                        // Fills four format arguments in order: total files, total folders, usage
                        // and limit. Any exception while reading the body is caught and logged
                        // instead of breaking the drawer.
                        drawerFiles.setText(getString(R.string.drawer_counts_files, response.body().getUsage().getTotalFiles(), response.body().getUsage().getTotalFolders(), response.body().getUsage().getUsage(), response.body().getUsage().getLimit()));
                    } catch (Exception e) {
                        Timber.e("Failed to populate drawer stats for usage : %s", response.body().getUsage().toString());
                    }
                } else {
                    onFailure(call, new Throwable("fail"));
                }
            }

            @Override
            public void onFailure(Call<DiskUsageResponse> call, Throwable t) {
                Timber.e("GetDiskUsage FAILED : %s", t.getMessage());
            }
        });
        ServiceRequests.getShares2(new Callback<ShareListResponse>() {
            @Override
            public void onResponse(Call<ShareListResponse> call, Response<ShareListResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Counts the shares whose isValid() returns 0 and shows both the total and
                    // that count; for example, 5 shares with 2 such entries produce the arguments
                    // (5, 2).
                    int valid = 0;
                    for (Share share : response.body().getShares()) {
                        if (share.isValid() == 0) {
                            valid++;
                        }
                    }
                    Timber.e("Shares : " + response.body().getShares().size());
                    drawerShares.setText(getString(R.string.drawer_counts_shares, response.body().getShares().size(), valid));
                } else {
                    onFailure(call, new Throwable("fail"));
                }
            }

            @Override
            public void onFailure(Call<ShareListResponse> call, Throwable t) {
                Timber.e("GetShares FAILED : %s", t.getMessage());
            }
        });
        // The drawer's dashboard entry goes to onFilesClick, which returns to the files root.
        drawerLogout.setOnClickListener(h -> onLogoutMenuClick(h));
        drawerDashboard.setOnClickListener(h -> onFilesClick(h));
        drawerRecent.setOnClickListener(h -> onRecentClick(h));
        drawerStarred.setOnClickListener(h -> onStarredClick(h));
        drawerSettings.setOnClickListener(h -> onSettingsMenuClick(h));
        drawerOffline.setOnClickListener(h -> onOfflineClick(h));
        drawerOfflineSync.setOnClickListener(h -> onOfflineSyncClick(h));
    }

    private void setupFabListener() {
        folderActionsFAB.setOnClickListener(v -> onFabClick(v));
    }

    private void onFabClick(View view) {
        if (entryStack != null && !entryStack.isEmpty()) {
            // The top of entryStack is the entry of the open folder, so the FAB menu acts on that
            // folder.
            selectedEntry = entryStack.peek();
        } else {
            // A recreated screen gets back only its path stack, whose top is the open folder.
            selectedEntry = new AccountProperties();
            selectedEntry.put("path", currentPathStack().peek());
        }
        // The menu's choices come back to this activity through its callback methods.
        DialogFactory.instance.createFabMenu(this, this).show();
    }

    private void setupOfflineDrawer() {
        drawerPicture.setImageResource(R.drawable.ic_offline);
        drawerName.setText(getString(R.string.offline_files));
        drawerRecent.setVisibility(View.GONE);
        drawerStarred.setVisibility(View.GONE);
        drawerShared.setVisibility(View.GONE);
        drawerOffline.setVisibility(View.GONE);
        // Offline, the dashboard entry leaves local browsing by restarting this screen in online
        // mode.
        drawerLogout.setOnClickListener(h -> onLogoutClick(h));
        drawerDashboard.setOnClickListener(h -> onDashboardClick(h));
        drawerSettings.setOnClickListener(h -> onSettingsMenuClick(h));
    }

    private void setupToolbarListeners() {
        toolbarMenu.setOnClickListener(h -> onMenuClick(h));
        // The toolbar logo is loaded from the active server's custom-image endpoint.
        String urlToUserImageFile = AppState.getInstance().getActiveServerUrl() + "/core/getcustomimage?type=main";
        Glide.with(this).load(urlToUserImageFile).into(toolbarIcon);
        toolbarBreadcrumbsDashboard.setOnClickListener(h -> onBreadcrumbsHomeClick(h));
        toolbarFolderActions.setOnClickListener(h -> onFolderActionsClick(h));
        toolbarEditClose.setOnClickListener(h -> onEditCloseClick(h));
        toolbarEditCopy.setOnClickListener(h -> onEditCopyClick(h));
        toolbarEditMove.setOnClickListener(h -> onEditMoveClick(h));
        toolbarEditDelete.setOnClickListener(h -> onEditDeleteClick(h));
        serverEditButton.setOnClickListener(h -> onPasteClick(h));
        toolbarSearch.setOnClickListener(h -> onSearchClick(h));
    }

    private void onFolderActionsClick(View view) {
        Entry entry;
        // Empty at the root and after recreation; a folder Entry is then built from the path
        // stack's top so the menu still has a target.
        if (entryStack.isEmpty()) {
            entry = new Entry();
            entry.setType("dir");
            entry.setName(PathUtils.getFolderLabel(currentPathStack().peek()));
            entry.setPath(currentPathStack().peek());
        } else {
            entry = FileUtils.toEntry(entryStack.peek());
        }
        // isRoot is false only in FILES at depth 2 or more; for example fileStack ["", "/a"] has
        // size 2, so isRoot is false and the menu may offer actions on that folder.
        boolean isRoot = !(currentView == ViewType.FILES && (currentPathStack() != null && currentPathStack().size() >= 2));
        // Tagging is left out unless color tags were loaded, are writable and are not empty.
        boolean excludeTagMenu = colorTagsResponse == null || colorTagsResponse.getMeta().getCanWrite() != 1 || colorTagsResponse.getColorTags().isEmpty();
        DialogFactory.instance.createFolderMenu(this, this, entry, isRoot, excludeTagMenu).show();
    }

    @Override
    public void onEditSelectionChanged() {
        // Example: 3 selected entries select the plural form for three and pass 3 as the format
        // argument; 0 shows the "none" text instead.
        int count = AppState.getInstance().fileEntries.size();
        String editTitleText;
        if (count == 0) {
            editTitleText = getString(R.string.server_edit_none);
        } else {
            editTitleText = getResources().getQuantityString(R.plurals.server_edit_title, count, count);
        }
        toolbarEditTitle.setText(editTitleText);
    }

    private void onEditCloseClick(View view) {
        exitEditMode(false);
    }

    private void onSearchClick(View view) {
        toggleSearch(true);
    }

    private void onEditCopyClick(View view) {
        // A copy needs at least one selected entry, so an empty selection stops here with a toast.
        if (AppState.getInstance().fileEntries.isEmpty()) {
            Toast.makeText(this, getString(R.string.server_edit_none), Toast.LENGTH_SHORT).show();
            return;
        }
        // Moves from EDIT to PASTE: the selection is kept and the next step is choosing a
        // destination folder and pressing the paste button.
        AppState.getInstance().fileOperation = FileAction.PASTE;
        toolbarEditCopy.setVisibility(View.GONE);
        toolbarEditMove.setVisibility(View.GONE);
        toolbarEditDelete.setVisibility(View.GONE);
        toolbarEditTitle.setText(getResources().getQuantityString(R.plurals.copy_title, AppState.getInstance().fileEntries.size(), AppState.getInstance().fileEntries.size()));

        serverEditButton.setVisibility(View.VISIBLE);
        serverEditButton.setText(getString(R.string.server_edit_copy));

        // Read by FileOperations in startCopyOrMove to choose copy rather than move.
        editController.isCopy = true;
        // Refreshes the shown list so it reflects the paste state.
        currentListFragment().onSearchCleared();
    }

    private void onMenuClick(View view) {
        openDrawer();
    }

    private void onBreadcrumbsHomeClick(View view) {
        // currentView is set before the stack calls so currentPathStack returns fileStack.
        currentView = ViewType.FILES;
        currentPathStack().clear();
        currentPathStack().push("");
        entryStack.clear();
        updateFab(false);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();
        ftx.replace(fragmentContainerId, (Fragment) currentFragment());
        // commitAllowingStateLoss lets this run even after instance state has been saved, at the
        // cost of the change being lost if the activity is recreated.
        ftx.commitAllowingStateLoss();
    }

    private void onStarredClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        showFavorites();
    }

    private void onRecentClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        showRecent();
    }

    private void showFavorites() {
        AnalyticsEvents.logEvent("show_favorites");
        // currentView must change first, because currentPathStack picks the stack from it.
        currentView = ViewType.FAVORITES;
        currentPathStack().clear();
        // Only the root marker remains, so the favourites list starts at its top level.
        currentPathStack().push("default");
        entryStack.clear();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();
        ftx.replace(fragmentContainerId, (Fragment) currentFragment());
        ftx.commit();
    }

    private void showRecent() {
        AnalyticsEvents.logEvent("show_recent");
        // Set first so the next calls clear and reset recentStack rather than the files stack.
        currentView = ViewType.RECENT;
        currentPathStack().clear();
        currentPathStack().push("recent");
        entryStack.clear();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();
        ftx.replace(fragmentContainerId, (Fragment) currentFragment());
        ftx.commit();
    }

    private void onDashboardClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        // The screen is finished and started again so onCreate rebuilds the drawer and stacks for
        // online mode.
        AppState.getInstance().localBrowsing = false;
        finish();
        Intent intent = new Intent(getApplicationContext(), ServerActivity.class);
        startActivity(intent);
    }

    private void onOfflineClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        AnalyticsEvents.logEvent("browse_local");
        // Switching to offline browsing restarts the screen so onCreate sets up the offline
        // drawer.
        AppState.getInstance().localBrowsing = true;
        finish();
        Intent intent = new Intent(getApplicationContext(), ServerActivity.class);
        startActivity(intent);
    }

    private void onOfflineSyncClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        // The autoSync flag makes sync start only once while it stays true; later taps only show
        // the status.
        if (!AppState.getInstance().autoSync) {
            AppState.getInstance().autoSync = true;
            OfflineSyncManager.showSyncStatus(findViewById(android.R.id.content));
            OfflineSyncManager.startSync(this);
        } else {
            OfflineSyncManager.showSyncStatus(findViewById(android.R.id.content));
        }
    }

    private void onLogoutMenuClick(View view) {
        logout();
    }

    private void onSettingsMenuClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void onLogoutClick(View view) {
        logout();
    }

    private void onFilesClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        showFilesRoot();
    }

    /**
     * Resets the files view to its root, which currentFragment turns into the dashboard when
     * online.
     */
    private void showFilesRoot() {
        currentView = ViewType.FILES;
        currentPathStack().clear();
        currentPathStack().push("");
        entryStack.clear();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();
        ftx.replace(fragmentContainerId, (Fragment) currentFragment());
        ftx.commit();
    }

    private void onEditMoveClick(View view) {
        // Same flow as onEditCopyClick, but the button and title show a move and isCopy is false.
        if (AppState.getInstance().fileEntries.isEmpty()) {
            Toast.makeText(this, getString(R.string.server_edit_none), Toast.LENGTH_SHORT).show();
            return;
        }
        AppState.getInstance().fileOperation = FileAction.PASTE;
        toolbarEditCopy.setVisibility(View.GONE);
        toolbarEditMove.setVisibility(View.GONE);
        toolbarEditDelete.setVisibility(View.GONE);
        toolbarEditTitle.setText(getResources().getQuantityString(R.plurals.move_title, AppState.getInstance().fileEntries.size(), AppState.getInstance().fileEntries.size()));
        serverEditButton.setVisibility(View.VISIBLE);
        serverEditButton.setText(getString(R.string.server_edit_move));
        editController.isCopy = false;
        currentListFragment().onSearchCleared();
    }

    private void onEditDeleteClick(View view) {
        // The dialog confirms the delete; onConfirmDelete then runs FileOperations.startDelete on
        // the current selection.
        DialogFactory.instance.createActionDialog(this, this).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 790 is the request code takePicture uses. A missing or zero-length file means the camera
        // wrote nothing, so nothing is queued.
        if (requestCode == 790 && resultCode == RESULT_OK) {
            File tmpFile = new File(cameraImagePath);
            if (!tmpFile.exists() || tmpFile.length() <= 0) {
                showSnackbar(getString(R.string.take_picture_tmp_fail), 3);
            } else {
                if (AppState.getInstance().selectedFiles == null) {
                    AppState.getInstance().selectedFiles = new ArrayList<>();
                }
                // Only queued here; onResume, which runs after this method, performs the upload or
                // local copy.
                AppState.getInstance().selectedFiles.add(tmpFile.getAbsolutePath());
            }
        } else if (requestCode == 854 && resultCode == RESULT_OK && data != null) {
            if (data.getClipData() == null && data.getData() != null) {
                // A single pick arrives in getData without ClipData, so it is wrapped into a
                // one-item ClipData and importFiles handles both cases the same way.
                data.setClipData(new ClipData(new ClipDescription("", new String[0]), new ClipData.Item(data.getData())));
            }
            if (AppState.getInstance().selectedFiles == null) {
                AppState.getInstance().selectedFiles = new ArrayList<>();
            }
            // The imported paths join selectedFiles, which onResume sends to the target folder.
            AppState.getInstance().selectedFiles.addAll(FileImporter.Companion.importFiles(this, data.getClipData()));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs first so a locked screen asks for the PIN before the list is attached.
        checkLockAndResume();
        FileUtils.startMediaSync();

        // selectedFiles is filled by the camera, picker or gallery flows, and selectedEntry must
        // by then hold the target folder (set by onFabClick or onUploadToFolder). Offline the files are
        // copied into the local folder; online they are uploaded. The list is cleared afterwards
        // so the same files are not sent again on the next resume.
        if (AppState.getInstance().selectedFiles != null && AppState.getInstance().selectedFiles.size() > 0) {
            // The destination is the path of selectedEntry, which is the open folder or the folder
            // chosen from an entry menu.
            String destinationServerPath = selectedEntry.get("path");
            if (AppState.getInstance().localBrowsing) {
                for (int i = 0; i < AppState.getInstance().selectedFiles.size(); i++) {
                    File in = new File(AppState.getInstance().selectedFiles.get(i));
                    // Offline, each file is copied into the local folder under its own file name.
                    File out = new File(destinationServerPath, PathUtils.getFileName(in.getPath()));
                    OfflineSyncManager.copyFile(in, out);
                }
            } else {
                TransferManager.uploadFiles(this, AppState.getInstance().getActiveServerUrl(), destinationServerPath, AppState.getInstance().selectedFiles);
            }
            AppState.getInstance().selectedFiles.clear();
            if (AppState.getInstance().localBrowsing) {
                // Offline, this reloads the list and removes the camera's cache copy once it has
                // been copied.
                deleteCachedPicture();
            }
        }
        // Automatic sync starts on the first resume where the preference is on and sync is not yet
        // running; later resumes only show the status.
        if (OfflineSyncManager.isAutoSyncEnabled(this) && !AppState.getInstance().autoSync) {
            AppState.getInstance().autoSync = true;
            OfflineSyncManager.showSyncStatus(findViewById(android.R.id.content));
            OfflineSyncManager.startSync(this);
        } else {
            OfflineSyncManager.showSyncStatus(findViewById(android.R.id.content));
        }
    }

    /**
     * When locked, the list is not attached yet. expectedPause is set so the pause caused by the PIN
     * screen clears lockCheckPending, and the resume after it then takes the attachFragmentContainer
     * branch.
     */
    private void checkLockAndResume() {
        if (AppState.getInstance().lockCheckPending) {
            // The lock flag defaults to false, so without a stored preference the list is attached
            // directly.
            PrefsWrapper prefs = new PrefsWrapper(this, getSharedPreferences("WEfewetgSecureBox", MODE_PRIVATE));
            boolean locked = prefs.getBoolean("IS_LOCKED", false);
            if (locked) {
                AppState.getInstance().expectedPause = true;
                Intent intent = EnterPinActivity.createIntent(this, false);
                // The PIN result is not handled in onActivityResult; what matters is the next
                // resume, which finds lockCheckPending cleared and attaches the list.
                startActivityForResult(intent, 0);
            } else {
                attachFragmentContainer();
            }
        } else {
            attachFragmentContainer();
        }
    }

    public void deleteCachedPicture() {
        // Only runs outside copy, move and edit, so a pending selection is not reloaded away.
        if (AppState.getInstance().fileOperation == FileAction.NORMAL) {
            if (currentListFragment() != null) {
                currentListFragment().onReloadList();
            }
            if (!PathUtils.isNullOrEmpty(cameraImagePath)) {
                try {
                    // File.delete reports failure by returning false, so only a SecurityException
                    // needs catching.
                    new File(cameraImagePath).delete();
                } catch (SecurityException e) {
                    Timber.e("Cached picture deletion failed : %s", e.getMessage());
                }
            }
        }
    }

    public void uploadFiles() {
        AnalyticsEvents.logEvent("upload_files");
        // Lets the user pick any number of files of any type; the result comes back to
        // onActivityResult with code 854.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        startActivityForResult(intent, 854);
    }

    private void setEditMode(boolean edit) {

        // Edit mode pins the app bar at a fixed toolbar height so it no longer collapses with
        // scrolling.
        if (edit) {
            // The offset listener is removed so the collapsed bar does not drive the motion layout
            // while editing.
            appBarLayout.removeOnOffsetChangedListener(this);
            appBarLayout.setExpanded(false, true);
            appBarLayout.setActivated(false);
            // Converts 56 dp to pixels; at density 3.0 the bar becomes 168 px high.
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                    getResources().getDisplayMetrics());
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            lp.height = (int) height;
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            // Clearing the scroll flags stops the collapsing toolbar from scrolling away while
            // editing.
            params.setScrollFlags(0);
            toolbarEditCopy.setVisibility(View.VISIBLE);
            toolbarEditMove.setVisibility(View.VISIBLE);
            toolbarEditDelete.setVisibility(View.VISIBLE);
            toolbarEditLayout.setVisibility(View.VISIBLE);
            toolbarMotionContainer.setVisibility(View.GONE);
            toolbarMenu.setVisibility(View.GONE);
            onEditSelectionChanged();
        } else {
            // Leaving edit mode expands the bar and re-attaches the offset listener only inside a
            // folder, where the bar can collapse.
            if (currentPathStack() != null && currentPathStack().size() > 1) {
                setAppBarExpanded(true);
                appBarLayout.addOnOffsetChangedListener(this);
            }
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            // Restores the scrolling behaviour in which the bar collapses and stays collapsed
            // until scrolled back.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            serverEditButton.setVisibility(View.GONE);
            toolbarEditLayout.setVisibility(View.GONE);
            toolbarMotionContainer.setVisibility(View.VISIBLE);
            toolbarMenu.setVisibility(View.VISIBLE);
            // Progress 0 puts the toolbar animation back at its expanded state.
            toolbarMotionContainer.setProgress(0f);
        }
    }

    private void onPasteClick(View view) {
        AnalyticsEvents.logEvent("paste");
        // The destination of the paste is the open folder, the top of the current path stack.
        AppState.getInstance().basePath = currentPathStack().peek();
        editController.startCopyOrMove();
    }

    // Shows or hides the app bar and attaches the scrolling behaviour to the content accordingly
    public void setAppBarVisible(boolean visible) {
        if (visible) {
            appBarLayout.setVisibility(View.VISIBLE);
            // With ScrollingViewBehavior the content sits below the app bar and scrolls with it.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fragmentContainer.getLayoutParams();
            layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        } else {
            appBarLayout.setVisibility(View.GONE);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fragmentContainer.getLayoutParams();
            // Removing the behavior lets the content fill the space left by the hidden bar.
            layoutParams.setBehavior(null);
        }
    }

    private void toggleSearch(boolean val) {
        if (val) {
            currentView = ViewType.SEARCH;
            updateFab(false);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ftx = fm.beginTransaction();
            // The search fragment is added on top of the list and scoped to the open folder, or to
            // "" when there is no path stack.
            ftx.add(fragmentContainerId, SearchFragment.newInstance(currentPathStack() == null ? "" : currentPathStack().peek()));
            ftx.addToBackStack(null);
            ftx.commitAllowingStateLoss();
        } else {
            // Closing search pops the back stack and then replaces the container with a fresh
            // files fragment, which also removes any search overlay still there.
            getFragmentManager().popBackStackImmediate();

            currentView = ViewType.FILES;
            FragmentManager fmanager = getSupportFragmentManager();
            FragmentTransaction ftx = fmanager.beginTransaction();
            ftx.replace(fragmentContainerId, (Fragment) currentFragment());
            ftx.commit();

            invalidateOptionsMenu();
            updateTitle(null);
        }
    }

    private FileBrowserCallbacks currentFragment() {
        // The title is refreshed from the stacks as they are at this moment, so callers must
        // update the stacks before calling.
        updateTitle(null);
        if (currentView == ViewType.FILES || currentView == ViewType.PREVIEW) {
            // List or grid is shown when a folder is open, during paste so a destination can be
            // picked, or offline where there is no dashboard. Example: online in normal mode with
            // fileStack [""], the dashboard is returned; with ["", "/docs"] in grid mode, a grid
            // for "/docs" is returned.
            if ((currentPathStack() != null && currentPathStack().size() >= 2) || AppState.getInstance().fileOperation == FileAction.PASTE || AppState.getInstance().localBrowsing) {
                if (viewMode == ViewMode.GRID_VIEW) {
                    return filesGridFragment = EntryGridFragment.newInstance(currentPathStack().peek(), false);
                } else {
                    return filesListFragment = EntryListFragment.newInstance(currentPathStack().peek(), false);
                }
            } else {
                return rootFragment = DashboardFragment.newInstance();
            }
        } else if (currentView == ViewType.RECENT) {
            // Replaces the title that updateTitle(null) derived from the "recent" marker.
            updateTitle(getString(R.string.recent));
            if (viewMode == ViewMode.GRID_VIEW) {
                return recentGridFragment = EntryGridFragment.newInstance(currentPathStack().peek(), true);
            } else {
                return recentListFragment = EntryListFragment.newInstance(currentPathStack().peek(), true);
            }
        } else if (currentView == ViewType.FAVORITES) {
            // The starred label is the title only at the top two levels; deeper, the folder label
            // from updateTitle(null) stays.
            if (currentPathStack().size() < 3) {
                updateTitle(getString(R.string.starred_label));
            }
            if (viewMode == ViewMode.GRID_VIEW) {
                return favoritesGridFragment = EntryGridFragment.newInstance(currentPathStack().peek(), true);
            } else {
                return favoritesListFragment = EntryListFragment.newInstance(currentPathStack().peek(), true);
            }
        }
        // Views with no own fragment here fall back to the dashboard.
        return rootFragment = DashboardFragment.newInstance();
    }

    /**
     * The expectedPause flag marks a pause caused by this app's own screens (gallery, viewer,
     * chooser, PIN entry): such a pause leaves lockCheckPending false, so the next resume skips the lock
     * check. Any other pause sets lockCheckPending, so checkLockAndResume asks for the PIN if the lock
     * preference is on. expectedPause is consumed here, so it covers exactly one pause.
     */
    @Override
    public void onPause() {
        // Stops the poll while the screen is not in the foreground; attachFragmentContainer
        // restarts it.
        stopRmcTimer();
        if (AppState.getInstance().expectedPause) {
            AppState.getInstance().lockCheckPending = false;
            AppState.getInstance().expectedPause = false;
        } else {
            AppState.getInstance().lockCheckPending = true;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 791 is the request code takePicture uses. Any result that is not a granted 791 shows the
        // camera-permission snackbar.
        if (requestCode == 791 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        } else {
            showSnackbar(getString(R.string.take_picture_permission), 0);
        }
    }

    private void logout() {
        SharedPreferences prefs = getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE);
        // Only the stored main-account key is removed before the screen is finished.
        new PrefsWrapper(this, prefs)
                .edit()
                .remove("MAIN_ACCOUNT_PREF_KEY")
                .apply();
        finish();
    }
    private void openDrawer() {
        drawer.openDrawer(GravityCompat.START);
    }

    private void startRmcTimer() {
        // The poll starts only when AppState.rmcEnabled is true. The first run comes after 30 s
        // (30 * 1000 ms) and repeats every 30 s. A new Timer is created each time because a
        // cancelled java.util.Timer cannot be scheduled again.
        if (AppState.getInstance().rmcEnabled) {
            Timber.e("Starting RMC Timer");
            rmcTask = new RemoteCommandHandler(this, AppState.getInstance().currentAccount, this);
            rmcTimer = new Timer();
            rmcTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so postRmcPoll moves the work onto the UI
                    // thread.
                    postRmcPoll();
                }
            }, 30 * 1000, 30 * 1000);
        } else {
            Timber.e("No RMC support available in this server. No Timer started");
        }
    }

    /**
     * Only undoes what startRmcTimer did: when rmcEnabled is false no timer was started, and
     * nothing is touched here.
     */
    private void stopRmcTimer() {
        if (AppState.getInstance().rmcEnabled) {
            Timber.e("Stopping RMC Timer");
            if (rmcTimer != null) {
                rmcTimer.cancel();
            }
            rmcTimer = null;
            rmcTask = null;
        }
    }

    public void takePicture() {
        // Without camera permission it asks first; onRequestPermissionsResult calls back into this
        // method once it is granted.
        boolean cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (!cameraPermission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 791);
        } else {
            AnalyticsEvents.logEvent("take_picture");
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app can handle the capture intent, nothing happens.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile;
                try {
                    // The file name carries a timestamp to the second, in the form
                    // /Photo_yyyy_MM_dd_HH_mm_ss.jpg, inside the app's cache directory.
                    String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(new Date());
                    String imageFileName = "/Photo_" + timeStamp + ".jpg";
                    File storageDir = this.getCacheDir();
                    cameraImagePath = storageDir.getAbsolutePath() + imageFileName;
                    photoFile = new File(cameraImagePath);
                    // createNewFile returns false when the file already exists, and that is
                    // treated as a failure.
                    if (!photoFile.createNewFile()) {
                        throw new IOException("createNewFile() failed");
                    }
                } catch (IOException ex) {
                    Timber.e("Failed creating image file : %s", ex.getMessage());
                    showSnackbar(getString(R.string.take_picture_tmp_fail), 3);
                    return;
                }
                // The authority is the package name plus ".FileProvider" and must match a provider
                // declared with that authority.
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The camera writes into the file given in EXTRA_OUTPUT; onActivityResult checks
                // it under code 790.
                startActivityForResult(takePictureIntent, 790);
            }
        }
    }

    /**
     * navigateBack runs first to leave an overlay view such as search, preview or info. In a plain
     * list view with depth above 1, that step also goes up one level before the push. A folder
     * reached here is pushed onto both the path stack and entryStack, as a tapped folder is.
     */
    public void onOpen(Entry entry) {
        navigateBack();
        if (entry.getType().equals("dir")) {
            currentPathStack().push(entry.getPath());
            entryStack.push(FileUtils.entryToFileItem(entry));
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ftx = fm.beginTransaction();
            ftx.replace(fragmentContainerId, (Fragment) currentFragment());
            ftx.commitAllowingStateLoss();
        } else {
            AccountProperties accountProperties = FileUtils.entryToFileItem(entry);
            // A single image opens in the viewer as a one-item list at index 0; with no view there
            // is no shared-element transition.
            if (FileUtils.isImageExtension(entry.getExt())) {
                AccountList fullList = new AccountList();
                fullList.add(accountProperties);
                openImageViewer(fullList, 0, null);
            } else {
                openFile(accountProperties, false);
            }
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * selectedFiles is reset so onResume sees only the gallery's new picks, and expectedPause keeps
     * the return from asking for the PIN. uploadVideos works the same way.
     */
    public void uploadImages() {
        AnalyticsEvents.logEvent("upload_images");
        AppState.getInstance().expectedPause = true;
        AppState.getInstance().selectedFiles = null;
        Intent intent = new Intent(getApplicationContext(), CustomGalleryActivity.class);
        Bundle bundle = new Bundle();
        // Mode 1 is passed here and mode 2 in uploadVideos; the gallery reads it from the extras.
        bundle.putInt("SELECT_MODE", 1);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    public void uploadVideos() {
        AnalyticsEvents.logEvent("upload_videos");
        AppState.getInstance().expectedPause = true;
        AppState.getInstance().selectedFiles = null;
        Intent intent = new Intent(getApplicationContext(), CustomGalleryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("SELECT_MODE", 2);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void downloadFolderFiles(Entry entry) {
        AnalyticsEvents.logEvent("download_folder_files");
        DialogFactory.instance.createDownloadFolderDialog(this, entry, this);
    }

    private void showMoreOptionsDialog() {
        DialogFactory.instance.createMoreOptionsDialog(this, this);
    }

    public void showOfflineSyncDialog(String path) {
        DialogFactory.instance.createOfflineSyncDialog(this, path, this).show();
    }

    public void disableOfflineSync(String path) {
        // The OfflineFolder built here holds the path, display path, host and account name and is
        // handed to DeleteFolderTask.
        String displayPath = PathUtils.getDisplayPath(path, true, AppState.getInstance().currentAccount);
        OfflineFolder syncFolder = new OfflineFolder(0L, path, displayPath, AppState.getInstance().hostName, AppState.getInstance().currentAccount.get("account"), null, null, 0);
        new DeleteFolderTask(new WeakReference<>(this)).execute(syncFolder);
        // Also removes the path from OfflineSyncManager's records for this host and account.
        OfflineSyncManager.removeEntry(path, AppState.getInstance().hostName, AppState.getInstance().currentAccount.get("account"));
        showSnackbar(getString(R.string.offline_files_disable_sync, PathUtils.getFileName(path)), 0);
        currentListFragment().onReloadList();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Reloads the list when any dialog using this activity as its cancel listener is dismissed
        // without a choice.
        currentListFragment().onReloadList();
    }

    private void saveNewFolderToPath(String folderName) {
        AnalyticsEvents.logEvent("new_folder");
        if (AppState.getInstance().localBrowsing) {
            // Offline, the folder is created directly under the open local folder, and the list
            // reloads only when it did not exist before.
            String path = currentPathStack().peek() + File.separator + folderName;
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdir();
                currentListFragment().onReloadList();
            }
        } else {
            // Online it POSTs the URL-encoded parent path and new name; onResult handles the reply
            // under CREATE_NEW_FOLDER_TAG.
            String serviceURLStr = AppState.getInstance().getActiveServerUrl() + "/app/explorer/createfolder";
            networkTask = new HttpRequestTask(serviceURLStr, HttpMethod.POST, this);
            networkTask.addParam("path", Uri.encode(currentPathStack().peek()));
            networkTask.addParam("name", Uri.encode(folderName));
            networkTask.message = "CREATE_NEW_FOLDER_TAG";
            networkTask.execute();
        }
    }

    public void setAppBarExpanded(boolean expanded) {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(expanded, true);
        }
    }

    public void openImageViewer(AccountList fullList, int currentIdx, View v) {
        // Builds a list of just the images and shifts the start index by the non-images before it.
        // Example: [img, doc, img] with currentIdx 2 gives two images and one skipped item, so
        // startindex is 1.
        AccountList list = new AccountList();
        int imagesBeforeCurrentIdx = 0;
        for (int i = 0; i < fullList.size(); i++) {
            AccountProperties item = fullList.get(i);
            if (FileUtils.isImageExtension(item.get("ext"))) {
                list.add(item);
            } else if (i < currentIdx) {
                imagesBeforeCurrentIdx++;
            }
        }

        // The viewer reads its images from AppState; expectedPause keeps its return from asking
        // for the PIN.
        AppState.getInstance().viewerImages = list;
        AppState.getInstance().expectedPause = true;

        Intent intent = new Intent(getApplicationContext(), PhotoViewerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("startindex", currentIdx - imagesBeforeCurrentIdx);

        // A shared-element transition is only used when the thumbnail bitmap can be handed over
        boolean sharedElement = false;
        Drawable drawable = null;
        if (v != null) {
            drawable = ((ImageView) v).getDrawable();
            if (drawable instanceof GifDrawable || drawable instanceof BitmapDrawable) {
                sharedElement = true;
            }
        }

        if (sharedElement) {
            Bitmap srcBitmap;
            if (drawable instanceof GifDrawable) {
                srcBitmap = ((GifDrawable) drawable).getFirstFrame();
            } else {
                srcBitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            if (srcBitmap != null) {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // The thumbnail is sent as PNG bytes so the viewer can show it during the
                // transition.
                srcBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
                bundle.putByteArray("photosbytes", bs.toByteArray());
            } else {
                sharedElement = false;
            }
        }

        intent.putExtras(bundle);
        if (sharedElement) {
            Bundle sceneTransitionBundle = ActivityOptions.makeSceneTransitionAnimation(
                    this, v, v.getTransitionName()).toBundle();
            // Open without the transition and the thumbnail when options and extras get too large
            int tBundleSize = FileUtils.measureBundleSize(sceneTransitionBundle);
            // Example: options of 2,000 bytes plus extras of 999,000 bytes sum to 1,001,000, at or
            // above the 1,000,000 limit, so the viewer opens plainly without the thumbnail bytes.
            if (tBundleSize + FileUtils.measureBundleSize(bundle) >= 1000000) {
                intent.removeExtra("photosbytes");
                startActivity(intent);
            } else {
                startActivity(intent, sceneTransitionBundle);
            }
        } else {
            startActivity(intent);
        }
    }

    public void updateTitle(String path) {
        // An empty argument derives the title: the label of the open folder, or a default per view
        // when the stack's top is empty, as at the files root.
        if (PathUtils.isNullOrEmpty(path)) {
            if (currentPathStack() != null && !PathUtils.isNullOrEmpty(currentPathStack().peek())) {
                path = PathUtils.getFolderLabel(currentPathStack().peek());
            } else {
                switch (currentView) {
                    case FILES:
                        path = getString(R.string.files);
                        break;
                    case RECENT:
                        path = getString(R.string.recent);
                        break;
                    case FAVORITES:
                        path = getString(R.string.starred_label);
                        break;
                    default:
                        path = "";
                        break;
                }
            }
        }
        toolbarTitle.setText(path);
        // Folder actions and search appear only in the online files view.
        if (currentView == ViewType.FILES && !AppState.getInstance().localBrowsing) {
            toolbarFolderActions.setVisibility(View.VISIBLE);
            toolbarSearch.setVisibility(View.VISIBLE);
        } else {
            toolbarFolderActions.setVisibility(View.GONE);
            toolbarSearch.setVisibility(View.GONE);
        }
        refreshBreadcrumbs();
    }

    /**
     * dp holds the display density, that is one dp in pixels, truncated to int; 8 * dp is then
     * about 8 dp (density 2.625 gives 2, so 16 px). Child 0 of the container is the fixed home
     * crumb and must exist, because removeViews uses childCount - 1 as the count.
     */
    private void refreshBreadcrumbs() {
        int dp = (int) getResources().getDisplayMetrics().density;

        toolbarBreadcrumbsContainer.removeViews(1, toolbarBreadcrumbsContainer.getChildCount() - 1);
        // Crumbs cover indices 1 to size-2; the top is the current folder, shown as the title.
        // Example: ["", "/a", "/a/b", "/a/b/c"] gives crumbs for "/a" and "/a/b".
        for (int i = 1; i < currentPathStack().size() - 1; i++) {
            TextView textView = new TextView(this);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lparams.gravity = Gravity.CENTER;
            textView.setLayoutParams(lparams);
            String path = PathUtils.getFolderLabel(currentPathStack().get(i));
            // In Starred at depth above 2, the first crumb reads as the starred label instead of a
            // folder name.
            if (currentView == ViewType.FAVORITES && currentPathStack().size() > 2 && i == 1) {
                path = getString(R.string.starred_label);
            }
            textView.setClickable(true);
            textView.setTextColor(getResources().getColor(R.color.fc_blue));
            textView.setMaxLines(1);
            textView.setGravity(Gravity.CENTER);
            // The tag is the child count before adding, which equals i because child 0 is the home
            // crumb.
            textView.setTag(toolbarBreadcrumbsContainer.getChildCount());
            textView.setText(path);
            textView.setPadding(8 * dp, 0, 0, 0);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0);
            textView.setCompoundDrawablePadding(8 * dp);
            textView.setTypeface(ResourcesCompat.getFont(this, R.font.inter_medium));
            textView.setOnClickListener(v -> onBreadcrumbClick(textView, v));
            toolbarBreadcrumbsContainer.addView(textView);
        }
        // Posting waits until the new crumbs are laid out, so the scroll reaches the real end.
        toolbarBreadcrumbsScrollView.post(() -> scrollBreadcrumbsToEnd());
    }

    private void onBreadcrumbClick(TextView textView, View v) {
        // Keeps tag + 1 elements, making the clicked crumb's path the top. Example: tag 1 gives
        // onIndex(2), leaving ["", "/a"].
        onIndex((int) textView.getTag() + 1);
    }

    private FileBrowserCallbacks currentListFragment() {
        // Returns the fragment last built for this view and layout. One created here is not
        // committed to the container; it only serves as a target for calls.
        if (currentView == ViewType.RECENT) {
            if (viewMode == ViewMode.GRID_VIEW) {
                if (recentGridFragment == null) {
                    recentGridFragment = EntryGridFragment.newInstance(currentPathStack().peek(), true);
                }
                return recentGridFragment;
            } else {
                if (recentListFragment == null) {
                    recentListFragment = EntryListFragment.newInstance(currentPathStack().peek(), true);
                }
                return recentListFragment;
            }
        } else if (currentView == ViewType.FAVORITES) {
            if (viewMode == ViewMode.GRID_VIEW) {
                if (favoritesGridFragment == null) {
                    favoritesGridFragment = EntryGridFragment.newInstance(currentPathStack().peek(), true);
                }
                return favoritesGridFragment;
            } else {
                if (favoritesListFragment == null) {
                    favoritesListFragment = EntryListFragment.newInstance(currentPathStack().peek(), true);
                }
                return favoritesListFragment;
            }
        } else {
            // Offline counts as a folder even at the root, matching currentFragment's choice of
            // list over dashboard.
            if (currentPathStack() != null && (currentPathStack().size() >= 2 || AppState.getInstance().localBrowsing)) {
                if (viewMode == ViewMode.GRID_VIEW) {
                    if (filesGridFragment == null) {
                        filesGridFragment = EntryGridFragment.newInstance(currentPathStack().peek(), false);
                    }
                    return filesGridFragment;
                } else {
                    if (filesListFragment == null) {
                        filesListFragment = EntryListFragment.newInstance(currentPathStack().peek(), false);
                    }
                    return filesListFragment;
                }
            } else {
                if (rootFragment == null) {
                    rootFragment = DashboardFragment.newInstance();
                }
                return rootFragment;
            }
        }
    }

    @Override
    public void onItemClick(AccountProperties item, int position, @Nullable View view) {
        onElementSelected(item, position, view);
    }

    @Override
    public void onStartMove(Entry entry) {
        // Move from an entry menu works on that one entry only, replacing any earlier selection.
        AppState.getInstance().fileEntries.clear();
        AppState.getInstance().fileEntries.add(FileUtils.entryToFileItem(entry));
        AppState.getInstance().fileOperation = FileAction.PASTE;
        updateFab(false);
        // setEditMode shows the copy, move and delete icons, so they are hidden again right after
        // for the paste state.
        setEditMode(true);
        toolbarEditCopy.setVisibility(View.GONE);
        toolbarEditMove.setVisibility(View.GONE);
        toolbarEditDelete.setVisibility(View.GONE);
        toolbarEditTitle.setText(getResources().getQuantityString(R.plurals.move_title, AppState.getInstance().fileEntries.size(), AppState.getInstance().fileEntries.size()));

        serverEditButton.setVisibility(View.VISIBLE);
        serverEditButton.setText(getString(R.string.server_edit_move));

        editController.isCopy = false;
        currentListFragment().onSearchCleared();
    }

    @Override
    public void onEditModeRequested(boolean isChecked) {
        if (currentView == ViewType.FILES) {
            // Edit mode is only entered in FILES inside a folder, and not when
            // AppState.disableEdit is set.
            if ((currentPathStack() != null && currentPathStack().size() > 1) && !AppState.getInstance().disableEdit) {
                if (AppState.getInstance().fileOperation != FileAction.EDIT) {
                    AppState.getInstance().fileOperation = FileAction.EDIT;
                    // In grid mode the view is switched to list, which also rebuilds the shown
                    // fragment; in list mode the current fragment is refreshed.
                    if (viewMode == ViewMode.GRID_VIEW) {
                        toggleViewMode();
                    } else {
                        currentListFragment().onSearchCleared();
                    }
                    setEditMode(true);
                    updateFab(false);
                }
                // A checked item also makes the list reload its folder state and refresh.
                if (isChecked) {
                    currentListFragment().onFolderChanged();
                    currentListFragment().onSearchCleared();
                }
            }
        }
    }

    @Override
    public void onDelete(Entry entry) {
        // The delete confirmation acts on fileEntries, so that list is set to this one entry
        // first.
        AppState.getInstance().fileEntries.clear();
        AppState.getInstance().fileEntries.add(FileUtils.entryToFileItem(entry));
        DialogFactory.instance.createActionDialog(this, this).show();
    }

    @Override
    public void onMoreOptions() {
        showMoreOptionsDialog();
    }

    public void showShareFragment(AccountProperties item) {
        AnalyticsEvents.logEvent("share");
        currentView = ViewType.SHARE;
        updateFab(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();
        // Added on top with a back-stack entry; navigateBack pops it and returns to FILES.
        ftx.add(fragmentContainerId, ShareFragment.newInstance(item));
        ftx.addToBackStack(null);
        ftx.commitAllowingStateLoss();
    }

    @Override
    public void onShare(Entry entry) {
        showShareFragment(FileUtils.entryToFileItem(entry));
    }

    @Override
    public void onItem(Entry entry) {
        // openFolder fetches this folder's listing and downloads its entries.
        openFolder(FileUtils.entryToFileItem(entry));
    }

    @Override
    public void onPickColorTag(Entry entry) {
        // The tag dialog opens only once color tags were loaded and are not empty.
        if (colorTagsResponse != null && !colorTagsResponse.getColorTags().isEmpty()) {
            DialogFactory.instance.createColorTagDialog(this, colorTagsResponse.getColorTags(), entry, (taggedEntry, tag) -> applyColorTag(taggedEntry, tag)).show();
        }
    }

    // Removes the tag when the entry already carries it, otherwise applies it
    private kotlin.Unit applyColorTag(Entry entry, String tag) {
        AnalyticsEvents.logEvent("apply_tag");
        if (entry.getColorTag() != null && entry.getColorTag().equals(tag)) {
            // Removal is sent against the tag set's id from the loaded metadata.
            ServiceRequests.removeSetFromObject2(entry.getPath(), colorTagsResponse.getMeta().getSetId(), new Callback<GenericCommandResponse>() {
                @Override
                public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        currentListFragment().onReloadList();
                    } else {
                        onFailure(call, new Throwable("Remove Color Tag FAILED"));
                    }
                }

                @Override
                public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                    if (t != null) {
                        Timber.e("Remove Color Tag FAILED : %s", t.getMessage());
                    }
                    showSnackbar(getString(R.string.generic_error), 3);
                }
            });
        } else {
            HashMap<String, String> attributes = new HashMap<>();
            // A single attribute at index 0 carries the attribute id and the chosen tag value.
            attributes.put("attribute0_attributeid", colorTagsResponse.getMeta().getAttributeId());
            attributes.put("attribute0_value", tag);
            ServiceRequests.saveMetadataValues2(entry.getPath(), colorTagsResponse.getMeta().getSetId(), 1, attributes, new Callback<GenericCommandResponse>() {
                @Override
                public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        currentListFragment().onReloadList();
                    } else {
                        onFailure(call, new Throwable("Add Color Tag FAILED"));
                    }
                }

                @Override
                public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                    if (t != null) {
                        Timber.e("Apply Tag FAILED : %s", t.getMessage());
                    }
                    showSnackbar(getString(R.string.generic_error), 3);
                }
            });
        }
        // Returns Unit because the dialog's callback is a Kotlin function type.
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public void onNewFolder() {
        DialogFactory.instance.createNewFolderDialog(this, this).show();
    }

    @Override
    public void onCreateFolder(String path) {
        saveNewFolderToPath(path);
    }

    private void openFileDownload(final AccountProperties file) {
        // The dialog is created once and reused on later conversions.
        if (loadingDialog == null) {
            loadingDialog = DialogFactory.instance.createProgressDialog(this, file.get("name"));
        }
        loadingDialog.show();
        // The document is converted on the server, and DocConvertCallback receives the result with
        // this activity and the file.
        ServiceRequests.docConvert(file.get("path"), new DocConvertCallback(this, file));
    }

    final void openPreview(AccountProperties item, String mimeType) {
        // Results can arrive after the screen is closing, so nothing is added then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Plain text opens in the note editor. It reads the folder from selectedEntry, which
        // openFile sets to the same item before calling here.
        if (mimeType.equals("text/plain") || mimeType.equals("txt")) {
            currentView = ViewType.WRITE_NOTE;
            updateFab(false);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ftx = fm.beginTransaction();
            ftx.add(fragmentContainerId, NoteEditFragment.newInstance(selectedEntry.get("dirpath"), item.get("path"), false));
            ftx.addToBackStack(null);
            ftx.commitAllowingStateLoss();
        } else {
            currentView = ViewType.PREVIEW;
            updateFab(false);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ftx = fm.beginTransaction();
            // Other document types open in the preview fragment, added on top with a back-stack
            // entry.
            ftx.add(fragmentContainerId, PreviewFragment.newInstance(item, mimeType, true, null));
            ftx.addToBackStack(null);
            ftx.commitAllowingStateLoss();
        }
    }

    @Override
    public void onOpenWith(Entry entry) {
        openFile(FileUtils.entryToFileItem(entry), true);
    }

    public void exitEditMode(boolean refresh) {
        // Clears the operation and the selection before the toolbar and list are reset.
        AppState.getInstance().fileOperation = FileAction.NORMAL;
        AppState.getInstance().fileEntries.clear();
        updateFab(false);
        setEditMode(false);
        // Inside a folder the existing list is reloaded or refreshed; at the root, a fresh
        // fragment is committed instead.
        if (currentPathStack() != null && currentPathStack().size() >= 2) {
            if (refresh) {
                currentListFragment().onReloadList();
            } else {
                currentListFragment().onSearchCleared();
            }
        } else {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ftx = fm.beginTransaction();
            ftx.replace(fragmentContainerId, (Fragment) currentFragment());
            ftx.commitAllowingStateLoss();
        }
    }

    public void showSnackbar(String message, int type) {
        ViewGroup container = findViewById(android.R.id.content);
        // The int type is passed on to SnackbarHelper, which chooses the bar's style from it.
        SnackbarHelper.MessageBar.create(container, type, message).show();
    }

    /**
     * With a refresh, a pending operation or disableEdit, the hide() branch always runs. Offline in
     * FILES, the show() branch runs only when the current folder lies under a two-way offline folder.
     * Online in FILES, it runs only at depth 2 or more.
     */
    public void updateFab(boolean refreshing) {
        if (refreshing || AppState.getInstance().fileOperation != FileAction.NORMAL || AppState.getInstance().disableEdit) {
            folderActionsFAB.hide();
        } else {
            switch (currentView) {
                case FILES:
                    if (AppState.getInstance().localBrowsing) {
                        // The offline folders are copied into an array for findMatchingAccount.
                        OfflineFolder[] foldersArr = new OfflineFolder[AppState.getInstance().offlineFolders.size()];
                        foldersArr = AppState.getInstance().offlineFolders.toArray(foldersArr);
                        OfflineFolder entry = OfflineSyncManager.findMatchingAccount(currentPathStack().peek(), foldersArr, true);
                        if (entry != null && entry.getType() == OfflineSyncManager.SyncMode.TWO_WAY) {
                            folderActionsFAB.show();
                        } else {
                            folderActionsFAB.hide();
                        }
                    } else {
                        if (currentPathStack() != null && currentPathStack().size() >= 2) {
                            folderActionsFAB.show();
                        } else {
                            folderActionsFAB.hide();
                        }
                    }
                    break;
                case FAVORITES:
                case RECENT:
                case ABOUT:
                case SHARE:
                case INFO:
                case PREVIEW:
                case COMMENT:
                case WRITE_NOTE:
                case SEARCH:
                    folderActionsFAB.hide();
                    break;
                // Any other view leaves the FAB as it is.
                default:
                    break;
            }
        }
    }

    public void openFolder(AccountProperties entry) {
        // Fetches the folder's listing and then downloads every entry; this activity receives
        // onDownloadFinished and onDownloadFailed.
        ServiceRequests.getFileList2(AppState.getInstance().getActiveServerUrl(), entry.get("path"), new Callback<GetFileListResponse>() {
            @Override
            public void onResponse(Call<GetFileListResponse> call, Response<GetFileListResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getMeta() != null) {
                    TransferManager.downloadEntries(ServerActivity.this, AppState.getInstance().getActiveServerUrl(), response.body().getEntries(), ServerActivity.this);
                } else {
                    onFailure(call, new Throwable("Empty body and/or meta element"));
                }
            }

            @Override
            public void onFailure(Call<GetFileListResponse> call, Throwable t) {
                if (t != null) {
                    Timber.e("GetFileList FAILED : %s", t.getMessage());
                }
                showSnackbar(getString(R.string.failed_contacting_server), 3);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps an open dialog from outliving the activity's window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    public void openFile(AccountProperties file, boolean forceOpenWith) {
        String mimeType = null;
        try {
            // guessContentTypeFromName returns null for unknown extensions, and the catch covers
            // names it cannot parse.
            mimeType = URLConnection.guessContentTypeFromName(file.get("name"));
        } catch (StringIndexOutOfBoundsException e) {
            Timber.e("Unable to guess file type for file : %s", file.get("name"));
        }
        // Set before branching because onResult, onResponse and openPreview read the file from
        // selectedEntry.
        selectedEntry = file;
        if (AppState.getInstance().localBrowsing) {
            // Offline, documents open in the in-app preview unless an explicit Open With was asked
            // for; other files go to FileUtils.openFile.
            if (mimeType != null && !forceOpenWith && FileUtils.isDocumentType(mimeType)) {
                openPreview(file, mimeType);
            } else {
                FileUtils.openFile(file, this);
            }
        } else {
            // The part before "/" decides: "video/mp4" gives "video". Audio and video need an auth
            // URL, requested with this activity as the callback, and are then streamed.
            if (!PathUtils.isNullOrEmpty(mimeType) && (mimeType.split("/")[0].equals("video") || mimeType.split("/")[0].equals("audio"))) {
                loadingDialog = DialogFactory.instance.createProgressDialog(this, file.get("name"));
                ServiceRequests.getAuthUrl2(this);
            } else if (FileUtils.isDocumentType(mimeType) && !PathUtils.isNullOrEmpty(file.get("candownload")) && file.get("candownload").equals("0") && !forceOpenWith) {
                openFileDownload(file);
            } else {
                loadingDialog = DialogFactory.instance.createProgressDialog(this, file.get("name"));
                String serviceURLStr = AppState.getInstance().getActiveServerUrl() + "/core/downloadfile?redirect=1&filepath=" + Uri.encode(selectedEntry.get("path")) + "&filename=" + Uri.encode(selectedEntry.get("name"));
                networkTask = new HttpRequestTask(serviceURLStr, HttpMethod.DOWNLOAD_FILE, this);
                String downloadDir;
                // Downloads go to the external cache, or to internal cache when there is none.
                File tmpDirFile = getApplicationContext().getExternalCacheDir();
                if (tmpDirFile == null) {
                    tmpDirFile = getApplicationContext().getCacheDir();
                }
                downloadDir = tmpDirFile.getAbsolutePath();
                if (!tmpDirFile.exists()) {
                    tmpDirFile.mkdirs();
                }
                String fullTmpFilePath = downloadDir + File.separator + selectedEntry.get("name");
                // The target must resolve inside the cache directory; a name such as "../x"
                // resolves outside it and the download is refused.
                if (!isInsideDirectory(tmpDirFile, new File(fullTmpFilePath))) {
                    Timber.e("Rejected download target for file : %s", selectedEntry.get("name"));
                    showSnackbar(getString(R.string.failed_open_with), 3);
                    return;
                }
                networkTask.downloadPath = fullTmpFilePath;
                Timber.e("Saving " + selectedEntry.get("name") + "--->" + networkTask.downloadPath);

                // The tag tells onResult whether to open with the chooser path or allow the in-app
                // preview.
                if (forceOpenWith) {
                    networkTask.message = "DOWNLOAD_AND_OPEN_WITH_TAG";
                } else {
                    networkTask.message = "DOWNLOAD_AND_OPEN_TAG";
                }
                networkTask.execute();
            }
        }
    }

    /**
     * Reports the failure notification unless the download was cancelled.
     */
    @Override
    public void onDownloadFailed(String path) {
        Timber.e("Download file failed for file %s", path);
        if (!TransferManager.isDownloadCancelled()) {
            TransferManager.showDownloadFailedNotification(this);
        }
    }

    /**
     * A cancelled download returns early. Otherwise this finishes up and pops the next pending
     * download, so queued downloads run one after another.
     */
    @Override
    public void onDownloadFinished(String path) {
        if (TransferManager.isDownloadCancelled()) {
            return;
        }
        TransferManager.showDownloadNotification(this);
        // Start the next queued download, if any
        if (!TransferManager.downloadStack.isEmpty()) {
            TransferManager.startDownload(this, AppState.getInstance().getActiveServerUrl(), TransferManager.downloadStack.pop(), this);
        }
    }

    @Override
    public void onRetryLoad() {
        currentListFragment().onReloadList();
    }

    @Override
    public void onDownload(Entry entry) {
        TransferManager.downloadEntry(this, AppState.getInstance().getActiveServerUrl(), entry, this);
    }

    /**
     * Same as onStartMove, but prepares a copy instead of a move.
     */
    @Override
    public void onStartCopy(Entry entry) {
        AppState.getInstance().fileEntries.clear();
        AppState.getInstance().fileEntries.add(FileUtils.entryToFileItem(entry));
        AppState.getInstance().fileOperation = FileAction.PASTE;
        updateFab(false);
        setEditMode(true);
        toolbarEditCopy.setVisibility(View.GONE);
        toolbarEditMove.setVisibility(View.GONE);
        toolbarEditDelete.setVisibility(View.GONE);
        toolbarEditTitle.setText(getResources().getQuantityString(R.plurals.copy_title, AppState.getInstance().fileEntries.size(), AppState.getInstance().fileEntries.size()));

        serverEditButton.setVisibility(View.VISIBLE);
        serverEditButton.setText(getString(R.string.server_edit_copy));

        editController.isCopy = true;
        currentListFragment().onSearchCleared();
    }

    @Override
    public void onToggleFavorite(Entry entry) {
        // A missing, empty or "0" favourite list id means the entry is not starred, so the toggle
        // adds it.
        if (PathUtils.isNullOrEmpty(entry.getFavoriteListId()) || entry.getFavoriteListId().equals("0")) {
            addToFavorites(FileUtils.entryToFileItem(entry));
        } else {
            removeFromFavorites(FileUtils.entryToFileItem(entry));
        }
    }

    public void addToFavorites(AccountProperties entry) {
        AnalyticsEvents.logEvent("add_to_favorites");
        // onResult compares this entry with the open folder.
        selectedEntry = entry;
        String path = Uri.encode(entry.get("path"));
        String serviceURLStr = AppState.getInstance().getActiveServerUrl()
                + "/core/setfavorite?name=" + path;
        networkTask = new HttpRequestTask(serviceURLStr, HttpMethod.GET, this);
        // onResult handles the reply under SET_FAVORITE_TAG.
        networkTask.message = "SET_FAVORITE_TAG";
        networkTask.execute();
    }

    public void removeFromFavorites(AccountProperties entry) {
        final String path = entry.get("path");
        AnalyticsEvents.logEvent("remove_from_favorites");
        ServiceRequests.removeFavorite2(path, new Callback<GenericCommandResponse>() {
            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                // Success requires HTTP success and a command result of 1; anything else goes to
                // onFailure with the best message available.
                if (response.isSuccessful() && response.body().getCommand().getResult() == 1) {
                    Timber.e("POST Request RemoveFav SUCCESS");
                    currentListFragment().onReloadList();
                    showSnackbar(getString(R.string.remove_fav_success), 2);
                    // If the open folder is the entry unstarred, its cached entry is cleared too,
                    // so the folder menu shows the new state.
                    if (!entryStack.isEmpty() && path.equals(entryStack.peek().get("path"))) {
                        entryStack.peek().put("favoritelistid", "");
                    }
                } else {
                    String errorMsg;
                    if (response.isSuccessful()) {
                        errorMsg = response.body().getCommand().getMessage();
                    } else if (response.errorBody() != null) {
                        errorMsg = response.errorBody().toString();
                    } else {
                        errorMsg = "Unknown error";
                    }
                    onFailure(call, new Throwable(errorMsg));
                }
            }

            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                Timber.e("POST Request RemoveFav FAILED : %s", t.getMessage());
                showSnackbar(getString(R.string.remove_fav_failed), 2);
            }
        });
    }

    @Override
    public void onUploadImages() {
        uploadImages();
    }

    @Override
    public void onUploadVideos() {
        uploadVideos();
    }

    @Override
    public void onShowAll(int position) {
        // Position 3 opens Recent unless Recent is already shown; every other case opens Starred.
        if (position == 3 && currentView != ViewType.RECENT) {
            showRecent();
        } else {
            showFavorites();
        }
    }

    @Override
    public void onWriteNote() {
        DialogFactory.instance.createWriteNoteDialog(this, this).show();
    }

    @Override
    public void onResult(boolean success, HttpRequestTask task) {
        String message = task.message;
        if (success) {
            // The auth query returned by the task is appended to the download URL so the chosen
            // app can fetch the file directly.
            if (message.equalsIgnoreCase("OPEN_WITH_AUTH_URL_TAG")) {
                String serviceURLStr = AppState.getInstance().getActiveServerUrl() + "/download?filepath=" + Uri.encode(selectedEntry.get("path"))
                        + "&filename=" + Uri.encode(selectedEntry.get("name")) + "&" + task.responseBody.toString();
                String mimeType = null;
                try {
                    mimeType = URLConnection.guessContentTypeFromName(selectedEntry.get("name"));
                } catch (StringIndexOutOfBoundsException e) {
                    Timber.e("Unable to guess file type for file : %s", selectedEntry.get("name"));
                }
                if (mimeType == null) {
                    mimeType = FileUtils.getEpubMimeType(selectedEntry.get("ext"));
                    if (mimeType == null) {
                        mimeType = "*/*";
                    }
                }
                Intent myIntent = new Intent();
                myIntent.setAction(Intent.ACTION_VIEW);
                myIntent.setDataAndType(Uri.parse(serviceURLStr), mimeType);
                AppState.getInstance().expectedPause = true;
                startActivity(Intent.createChooser(myIntent, "Open..."));
            } else if (message.equalsIgnoreCase("DOWNLOAD_AND_OPEN_TAG") || message.equalsIgnoreCase("DOWNLOAD_AND_OPEN_WITH_TAG")) {
                loadingDialog.dismiss();
                // A clone with its path pointing at the downloaded local copy is opened, leaving
                // selectedEntry unchanged.
                AccountProperties file = (AccountProperties) selectedEntry.clone();
                file.put("path", task.downloadPath);
                AppState.getInstance().expectedPause = true;
                String mimeType = null;
                try {
                    mimeType = URLConnection.guessContentTypeFromName(file.get("name"));
                } catch (StringIndexOutOfBoundsException e) {
                    Timber.e("Unable to guess file type for file : %s", file.get("name"));
                }
                // Only the plain open tag may preview documents in the app; the open-with tag
                // always goes to the external opener.
                if (mimeType != null && message.equalsIgnoreCase("DOWNLOAD_AND_OPEN_TAG") && FileUtils.isDocumentType(mimeType)) {
                    openPreview(file, mimeType);
                } else {
                    FileUtils.openFile(file, ServerActivity.this);
                }
            } else if (message.equalsIgnoreCase("DOWNLOAD_AND_EMAIL_TAG")) {
                loadingDialog.dismiss();
                // The downloaded local copy is what gets shared.
                AccountProperties selectedItemDup = (AccountProperties) selectedEntry.clone();
                selectedItemDup.put("path", task.downloadPath);
                AppState.getInstance().expectedPause = true;
                FileUtils.shareFile(selectedItemDup, this);
            } else if (message.equalsIgnoreCase("SET_FAVORITE_TAG")) {
                if (FileUtils.parseResultOk(task)) {
                    showSnackbar(getString(R.string.addto_fav_success), 2);
                    currentListFragment().onReloadList();
                    // If the starred entry is the open folder, its cached entry is marked as in
                    // the "default" list.
                    if (!entryStack.isEmpty() && selectedEntry.get("path").equals(entryStack.peek().get("path"))) {
                        entryStack.peek().put("favoritelistid", "default");
                    }
                } else {
                    showSnackbar(getString(R.string.addto_fav_notsuccess), 3);
                }
            } else if (message.equalsIgnoreCase("CREATE_FAVORITELIST_TAG")) {
                currentListFragment().onReloadList();
            } else if (message.equalsIgnoreCase("CREATE_NEW_FOLDER_TAG")) {
                if (FileUtils.parseResultOk(task)) {
                    currentListFragment().onReloadList();
                } else {
                    String errorMsg = FileUtils.parseResultMessage(task);
                    // An empty server message is replaced by the permissions text.
                    errorMsg = errorMsg.isEmpty() ? getString(R.string.folder_create_failed_permissions) : errorMsg;
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    Timber.e("ServerActivity::onNetworkCallComplete - Command [ " + message + "] failed with Msg [" + FileUtils.parseResultMessage(task) + "]");
                }
            } else if (message.equalsIgnoreCase("RENAME_FILE_TAG")) {
                if (FileUtils.parseResultOk(task)) {
                    currentListFragment().onReloadList();
                } else {
                    String errorMsg = FileUtils.parseResultMessage(task);
                    // An empty server message is replaced by the generic rename text.
                    errorMsg = errorMsg.isEmpty() ? getString(R.string.rename_failed) : errorMsg;
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    Timber.e("ServerActivity::onNetworkCallComplete - Command [ " + message + "] failed with Msg [" + FileUtils.parseResultMessage(task) + "]");
                }
            } else {
                Timber.e("Error: Unknown tag received");
            }


        } else {
            // On failure only the download tags have a dialog open, so only they dismiss it and
            // report.
            if (message.equalsIgnoreCase("DOWNLOAD_AND_OPEN_TAG") || message.equalsIgnoreCase("DOWNLOAD_AND_OPEN_WITH_TAG") || message.equalsIgnoreCase("DOWNLOAD_AND_EMAIL_TAG")) {
                loadingDialog.dismiss();
                showSnackbar(getString(R.string.failed_open_with), 3);
            }
        }
    }

    public void showRenameDialog(AccountProperties entry) {
        AnalyticsEvents.logEvent("rename");
        // The dialog starts with the current name and calls onRenameTo with the new one;
        // renameFile renames selectedEntry, which onShowEntryMenu set.
        DialogFactory.instance.createRenameDialog(this, this, entry.get("name")).show();
    }

    private void renameFile(String name) {
        if (selectedEntry == null) {
            return;
        }
        String fromPath = selectedEntry.get("path");
        // The new path keeps the parent folder: dirpath "/a" and name "b.txt" give "/a/b.txt".
        String toPath = selectedEntry.get("dirpath") + File.separator + name;

        if (AppState.getInstance().localBrowsing) {
            File from = new File(fromPath);
            File to = new File(toPath);
            // Offline the rename is done on the file system, and the list reloads only when the
            // source exists.
            if (from.exists()) {
                from.renameTo(to);
                currentListFragment().onReloadList();
            }
        } else {
            String serviceURLStr = AppState.getInstance().getActiveServerUrl() + "/app/explorer/renameormove";
            networkTask = new HttpRequestTask(serviceURLStr, HttpMethod.POST, this);
            // Online both paths are URL-encoded and sent to renameormove; onResult handles
            // RENAME_FILE_TAG.
            networkTask.addParam("fromname", Uri.encode(fromPath));
            networkTask.addParam("toname", Uri.encode(toPath));
            networkTask.message = "RENAME_FILE_TAG";
            networkTask.execute();
        }
    }

    @Override
    public void onRenameTo(String name) {
        renameFile(name);
    }

    public void showFileInfo(AccountProperties item) {
        AnalyticsEvents.logEvent("file_info");
        currentView = ViewType.INFO;
        updateFab(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();
        // Added on top with a back-stack entry; navigateBack pops it.
        ftx.add(fragmentContainerId, MoreInfoFragment.newInstance(item));
        ftx.addToBackStack(null);
        ftx.commitAllowingStateLoss();
    }

    public void showOfflineNotice() {
        showSnackbar(getString(R.string.offline_files_browsing), 0);
    }

    @Override
    public boolean createNote(String inputText) {
        // Strips every ".txt" and appends one: "notes" and "notes.txt" both become "notes.txt",
        // and "a.txt.txt" becomes "a.txt".
        inputText = inputText.replace(".txt", "");
        inputText += ".txt";

        // A note whose name is already in the shown list is refused before any file is created.
        if (FileUtils.containsFileName(currentListFragment().getFileItems(), inputText)) {
            showSnackbar(getString(R.string.write_note_duplicate, inputText), 1);
            return false;
        }

        String temporalCacheURI = getCacheDir() + "/" + inputText;
        try {
            File file = new File(temporalCacheURI);
            // An empty file is made in the cache directory; the editor opens only if it was newly
            // created, and true is returned only in that case.
            if (file.createNewFile()) {
                AnalyticsEvents.logEvent("write_note");
                currentView = ViewType.WRITE_NOTE;
                updateFab(false);
                supportInvalidateOptionsMenu();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ftx = fm.beginTransaction();
                ftx.add(fragmentContainerId, NoteEditFragment.newInstance(currentPathStack().peek(), temporalCacheURI, true));
                ftx.addToBackStack(null);
                ftx.commitAllowingStateLoss();
                return true;
            } else {
                showSnackbar(getString(R.string.write_note_create_fail), 3);
            }
        } catch (IOException e) {
            Timber.e("Failed to create note : %s", e.getMessage());
            showSnackbar(getString(R.string.write_note_create_fail), 3);
        }
        return false;
    }

    @Override
    public void onConfirmDelete() {
        AnalyticsEvents.logEvent("delete");
        // Deletes the entries in AppState.fileEntries.
        editController.startDelete();
    }

    @Override
    public void onAddFile() {
        uploadFiles();
    }

    @Override
    public void onTakePicture() {
        takePicture();
    }

    @Override
    public void onShowSortDialog() {
        // The dialog calls back after a choice so the list re-sorts.
        DialogFactory.instance.createSortDialog(this, () -> { currentListFragment().onSortChanged(); return kotlin.Unit.INSTANCE; }).show();
    }

    @Override
    public void doDocFilter() {
        filterByType(entry -> FileUtils.isDocumentType(entry.getExt()));
    }

    @Override
    public void doMediaFilter() {
        filterByType(entry -> FileUtils.isImageExtension(entry.getExt()) || FileUtils.isVideoExtension(entry.getExt()) || FileUtils.isAudioExtension(entry.getExt()));
    }

    /**
     * Keeps only the entries typeFilter accepts in the shown list or grid, on top of the text filter.
     */
    private void filterByType(kotlin.jvm.functions.Function1<Entry, Boolean> typeFilter) {
        FileBrowserCallbacks fragment = currentListFragment();
        if (fragment instanceof EntryListFragment) {
            ((EntryListFragment) fragment).adapter.setTypeFilter(typeFilter);
        } else if (fragment instanceof EntryGridFragment) {
            ((EntryGridFragment) fragment).adapter.setTypeFilter(typeFilter);
        }
        fragment.onSortChanged();
    }

    @Override
    public void onSortOrderClicked() {
        // Flips the order, persists it and re-sorts the shown list.
        if (AppState.getInstance().sortOrder == SortOrder.DESCENDING) {
            AppState.getInstance().sortOrder = SortOrder.ASCENDING;
        } else {
            AppState.getInstance().sortOrder = SortOrder.DESCENDING;
        }
        getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE)
                .edit()
                .putString("DEFAULT_SORT_ORDER_KEY", AppState.getInstance().sortOrder.name())
                .apply();
        currentListFragment().onSortChanged();
    }

    @Override
    public void onSortModeClicked() {
        // Cycles alphabetical, then size, then date, then back; any other mode goes to
        // alphabetical.
        if (AppState.getInstance().sortMode == SortMode.SORT_ALPHA) {
            AppState.getInstance().sortMode = SortMode.SORT_SIZE;
        } else if (AppState.getInstance().sortMode == SortMode.SORT_SIZE) {
            AppState.getInstance().sortMode = SortMode.SORT_DATE;
        } else {
            AppState.getInstance().sortMode = SortMode.SORT_ALPHA;
        }
        getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE)
                .edit()
                .putString("DEFAULT_SORT_TYPE_KEY", AppState.getInstance().sortMode.name())
                .apply();
        currentListFragment().onSortChanged();
    }

    @Override
    public void onLoadMore() {
        // This callback switches between list and grid.
        toggleViewMode();
    }

    public void toggleViewMode() {
        SharedPreferences prefs = getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE);
        // Persisted so onCreate restores the same layout next time.
        if (viewMode == ViewMode.GRID_VIEW) {
            AnalyticsEvents.logEvent("switch_to_list");
            viewMode = ViewMode.LIST_VIEW;
            prefs.edit().putString("VIEW_MODE_KEY", ViewMode.LIST_VIEW.name()).apply();
        } else {
            AnalyticsEvents.logEvent("switch_to_grid");
            viewMode = ViewMode.GRID_VIEW;
            prefs.edit().putString("VIEW_MODE_KEY", ViewMode.GRID_VIEW.name()).apply();
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();
        // List and grid are different fragment classes, so the container's fragment has to be
        // replaced.
        ftx.replace(fragmentContainerId, (Fragment) currentFragment());
        ftx.commit();
    }

    @Override
    public void onShowEntryInfo(Entry entry) {
        showFileInfo(FileUtils.entryToFileItem(entry));
    }

    @Override
    public void onShowEntryMenu(Entry entry) {
        // Set so rename and the other menu actions know which entry they act on.
        selectedEntry = FileUtils.entryToFileItem(entry);
        boolean isRoot = !(currentView == ViewType.FILES && (currentPathStack() != null && currentPathStack().size() >= 2));
        boolean excludeTagMenu = colorTagsResponse == null || colorTagsResponse.getMeta().getCanWrite() != 1 || colorTagsResponse.getColorTags().isEmpty();
        if (entry.getType().equals("dir")) {
            DialogFactory.instance.createFolderMenu(this, this, entry, isRoot, excludeTagMenu).show();
        } else {
            DialogFactory.instance.createFileMenu(this, this, entry, isRoot, excludeTagMenu).show();
        }
    }

    @Override
    public void onCopyDirectLink(Entry entry) {
        copyDirectLink(FileUtils.entryToFileItem(entry));
    }

    @Override
    public void onDownloadFolder(Entry entry) {
        downloadFolderFiles(entry);
    }

    @Override
    public void onUploadToFolder(Entry entry) {
        AnalyticsEvents.logEvent("upload_to_folder");
        // The folder becomes the upload target read in onResume.
        selectedEntry = FileUtils.entryToFileItem(entry);
        uploadFiles();
    }

    @Override
    public void onSetOfflineSync(Entry entry, boolean sync) {
        if (!sync) {
            disableOfflineSync(entry.getPath());
        } else {
            showOfflineSyncDialog(entry.getPath());
        }
    }

    @Override
    public void onAddOfflineFolder(String path, boolean isChecked) {
        // A checked box makes the offline folder two-way; otherwise it is one-way.
        addOfflineFolder(path, isChecked ? OfflineSyncManager.SyncMode.TWO_WAY : OfflineSyncManager.SyncMode.ONE_WAY);
    }

    @Override
    public void onShowInfo(Entry entry) {
        showFileInfo(FileUtils.entryToFileItem(entry));
    }

    @Override
    public void onSendFile(Entry entry) {
        sendFile(FileUtils.entryToFileItem(entry));
    }

    public void sendFile(AccountProperties file) {
        AnalyticsEvents.logEvent("send_file");

        selectedEntry = file;
        if (!AppState.getInstance().localBrowsing) {
            // 15728640 bytes is 15 * 1024 * 1024. The "fullsize" value must hold a decimal number,
            // because Long.parseLong throws otherwise.
            if (Long.parseLong(selectedEntry.get("fullsize")) > 15728640) { // 15MB
                showSnackbar(getString(R.string.large_file_msg), 1);
            } else {
                loadingDialog = DialogFactory.instance.createProgressDialog(this, file.get("name"));
                String serviceURLStr = AppState.getInstance().getActiveServerUrl() + "/core/downloadfile?redirect=1&filepath=" + Uri.encode(selectedEntry.get("path")) + "&filename=" + Uri.encode(selectedEntry.get("name"));

                networkTask = new HttpRequestTask(serviceURLStr, HttpMethod.DOWNLOAD_FILE, this);
                File tmpDirFile = getApplicationContext().getExternalCacheDir();
                if (tmpDirFile == null) {
                    tmpDirFile = getApplicationContext().getCacheDir();
                }
                if (!tmpDirFile.exists()) {
                    tmpDirFile.mkdirs();
                }
                // Same cache-directory download and containment check as in openFile, with the
                // reply tagged for sharing.
                String fullTmpFilePath = tmpDirFile.getAbsolutePath() + File.separator + selectedEntry.get("name");
                if (!isInsideDirectory(tmpDirFile, new File(fullTmpFilePath))) {
                    Timber.e("Rejected download target for file : %s", selectedEntry.get("name"));
                    showSnackbar(getString(R.string.failed_open_with), 3);
                    return;
                }
                networkTask.downloadPath = fullTmpFilePath;
                Timber.e("Saving " + selectedEntry.get("name") + "--->" + networkTask.downloadPath);
                networkTask.message = "DOWNLOAD_AND_EMAIL_TAG";
                networkTask.execute();
            }
        } else {
            // Offline the local file is shared directly.
            FileUtils.shareFile(file, ServerActivity.this);
        }
    }

    public void postRmcPoll() {
        // Called from the Timer thread; the poll runs on the UI thread.
        runOnUiThread(rmcRunnable);
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, and the trailing separator keeps
            // "/cache2/x" from matching "/cache". An IOException counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * One Runnable instance is reused for every poll.
     */
    private Runnable rmcRunnable = () -> runRmcPoll();

    private void runRmcPoll() {
        // Null after stopRmcTimer, so a poll that was already queued does nothing.
        if (rmcTask != null) {
            rmcTask.fetchCommands();
        }
    }

    /**
     * Calls the framework onBackPressed directly, skipping this class's own override (edit-mode
     * exit, folder navigation, drawer). expectedPause is set so the resulting pause does not re-arm
     * the PIN check.
     */
    @Override
    public void onCommandsProcessed(boolean hasProcessed) {
        if (hasProcessed) {
            AppState.getInstance().expectedPause = true;
            super.onBackPressed();
        }
    }

    /**
     * The folder is added to offlineFolders right away, so updateFab and the list see it without
     * waiting for the background task.
     */
    private void addOfflineFolder(String path, OfflineSyncManager.SyncMode type) {
        AnalyticsEvents.logEvent("add_offline_folder");
        // The folder is recorded with this host and account name and its display path.
        OfflineFolder syncFolder = new OfflineFolder(
                0L, path, PathUtils.getDisplayPath(path, true, AppState.getInstance().currentAccount),
                AppState.getInstance().hostName, AppState.getInstance().currentAccount.get("account"), type, null, 1
        );
        new AddOfflineFolderTask(new WeakReference<>(this)).execute(syncFolder);
        AppState.getInstance().offlineFolders.add(syncFolder);
        currentListFragment().onSearchCleared();
    }

    private void scrollBreadcrumbsToEnd() {
        toolbarBreadcrumbsScrollView.fullScroll(View.FOCUS_RIGHT);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The offset runs from 0 to minus the total scroll range; offset -60 with a range of 120
        // gives progress 0.5.
        float percentage = Math.abs((float) offset / appBarLayout.getTotalScrollRange());
        toolbarMotionContainer.setProgress(percentage);
    }

    private void navigateBack() {
        switch (currentView) {
            // Search is closed by toggleSearch, which also rebuilds the files list.
            case SEARCH:
                toggleSearch(false);
                break;
            case PREVIEW:
            case COMMENT:
                // Preview and comment overlays are popped and the files fragment is rebuilt.
                getFragmentManager().popBackStackImmediate();
                currentView = ViewType.FILES;
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ftx = fm.beginTransaction();
                ftx.replace(fragmentContainerId, (Fragment) currentFragment());
                ftx.commit();
                break;
            case INFO:
            case SHARE:
            case WRITE_NOTE:
                // These overlays sit on top of the list, so popping them is enough and the list is
                // not rebuilt.
                getSupportFragmentManager().popBackStackImmediate();
                currentView = ViewType.FILES;
                updateFab(false);
                updateTitle(null);
                break;
            default:
                if (currentPathStack() != null && currentPathStack().size() > 1) {
                    // Leaving the first folder while editing drops the selection, since the root
                    // has no list to edit.
                    if (currentPathStack().size() == 2 && AppState.getInstance().fileOperation == FileAction.EDIT) {
                        AppState.getInstance().fileEntries.clear();
                        AppState.getInstance().fileOperation = FileAction.NORMAL;
                    }
                    navigateUp();
                } else {
                    showFilesRoot();
                }
                break;
        }
    }

    private void navigateUp() {
        // Pops one folder from both stacks, each only if not empty.
        if (!currentPathStack().isEmpty()) {
            currentPathStack().pop();
        }
        if (!entryStack.isEmpty()) {
            entryStack.pop();
        }
        updateFab(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();
        ftx.replace(fragmentContainerId, (Fragment) currentFragment());
        ftx.commit();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onIndex(int index) {
        // Pops both stacks until the path stack has index elements: size 4 with index 2 pops
        // twice. If index is at least the size, nothing is popped but the fragment is still
        // rebuilt.
        while (currentPathStack().size() > index) {
            if (!currentPathStack().isEmpty()) {
                currentPathStack().pop();
            }
            if (!entryStack.isEmpty()) {
                entryStack.pop();
            }
        }
        updateFab(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();
        ftx.replace(fragmentContainerId, (Fragment) currentFragment());
        ftx.commitAllowingStateLoss();
    }

    public Stack<String> currentPathStack() {
        // SEARCH shares fileStack with FILES, and UPLOAD uses uploadStack in both FILES and
        // FAVORITES. Views without their own stack (info, share, preview and others) use
        // fileStack.
        if (currentView == ViewType.FILES || currentView == ViewType.SEARCH) {
            if (AppState.getInstance().fileOperation == FileAction.UPLOAD) {
                return uploadStack;
            } else {
                return fileStack;
            }
        } else if (currentView == ViewType.RECENT) {
            return recentStack;
        } else if (currentView == ViewType.FAVORITES) {
            if (AppState.getInstance().fileOperation == FileAction.UPLOAD) {
                return uploadStack;
            } else {
                return favoritesStack;
            }
        } else {
            return fileStack;
        }
    }

    private void onElementSelected(AccountProperties item, final int position, final View view) {
        Timber.e("ServerActivity::ElementSelected : %s", item);
        // An item without a type is treated as a file.
        if (item.get("type") == null || !item.get("type").equalsIgnoreCase("dir")) {
            final String ext = item.get("ext");
            AnalyticsEvents.logFileType(PathUtils.isNullOrEmpty(ext) ? "unknown" : ext.toLowerCase());
            if (FileUtils.isImageExtension(ext)) {
                // Images open in the viewer with the whole shown list and the tapped position, so
                // the viewer can page through the folder's images.
                openImageViewer(currentListFragment().getFileItems(), position, view);
            } else {
                openFile(item, false);
            }
        } else {
            Timber.e("elementSelected = %s", item.get("name"));
            // A folder is pushed on both stacks so they stay in step for navigateUp and onIndex.
            currentPathStack().push(item.get("path"));
            entryStack.push(item);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ftx = fm.beginTransaction();
            ftx.replace(fragmentContainerId, (Fragment) currentFragment());
            ftx.commitAllowingStateLoss();
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // Copy, move or edit mode is left first, before any navigation.
        if (AppState.getInstance().fileOperation == FileAction.EDIT || AppState.getInstance().fileOperation == FileAction.PASTE) {
            exitEditMode(false);
        } else if(currentView == ViewType.PREVIEW || currentView == ViewType.COMMENT || currentView == ViewType.INFO
                || currentView == ViewType.WRITE_NOTE || currentView == ViewType.SHARE || currentView == ViewType.SEARCH || (currentPathStack() != null && currentPathStack().size() > 1)) {
            navigateBack();
        } else {
            // At the root, the first back opens the drawer and a second back with the drawer open
            // goes to the home screen, leaving this activity in place.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            } else {
                openDrawer();
            }
        }
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // The auth-URL request from openFile ends here; the progress dialog created there is
        // dismissed first.
        loadingDialog.dismiss();
        if (!response.isSuccessful()) {
            showSnackbar(getString(R.string.failed_open_with), 3);
            return;
        }
        // The auth query from the body is appended so the media fragment can stream the file.
        String authInfo = "&" + response.body().toString();
        String serviceURLStr = AppState.getInstance().getActiveServerUrl() + "/core/downloadfile?redirect=1&filepath=" + Uri.encode(selectedEntry.get("path"))
                + "&filename=" + Uri.encode(selectedEntry.get("name")) + authInfo;
        currentView = ViewType.PREVIEW;
        updateFab(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftx = fm.beginTransaction();
        // Media is streamed in an overlay fragment added on top, with a back-stack entry.
        ftx.add(fragmentContainerId, MediaPreviewFragment.newInstance(serviceURLStr, selectedEntry.get("name")));
        ftx.addToBackStack(null);
        ftx.commitAllowingStateLoss();
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        loadingDialog.dismiss();
        showSnackbar(getString(R.string.failed_open_with), 3);
    }

    public void copyDirectLink(final AccountProperties entry) {
        ServiceRequests.getSharedLink(entry.get("path"), new Callback<GenericCommandResponse>() {
            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                // Success needs HTTP success and a command result of 1; the link is taken from the
                // command message.
                if (response.isSuccessful() && response.body().getCommand().getResult() == 1) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("ShareLink", response.body().getCommand().getMessage());
                    clipboard.setPrimaryClip(clip);
                    showSnackbar(getString(R.string.share_link_copied), 2);
                } else {
                    onFailure(call, new Throwable("GetSharedLink FAILED for path " + entry.get("path")));
                }
            }

            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                Timber.e(t);
                showSnackbar(getString(R.string.direct_link_fail), 3);
            }
        });
    }
}
