/*
 * Lets the user choose a destination folder on the server and upload files that another app shared
 * through a send intent. onCreate collects the shared URIs and loads the saved main account. It
 * then logs in, either with SSO cookies plus a registration call or with a POST to
 * /core/loginguest. Both login paths end in onLoginResult, which pushes the root path "" and loads
 * the first listing. pathStack holds the folder being shown at its top. Every navigation (folder
 * click, breadcrumb, back, home) changes the stack, then rebuilds the breadcrumbs, toggles the
 * buttons, clears the adapter and reloads. Import copies the URIs to the cache, hands them with
 * the top path to TransferManager and finishes.
 */
package ch.penta.securebox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.CookieStore;
import ch.penta.securebox.FileAction;
import ch.penta.securebox.HttpMethod;
import ch.penta.securebox.PrefsWrapper;
import ch.penta.securebox.R;
import ch.penta.securebox.ResponseParser;
import ch.penta.securebox.ServerAccount;
import ch.penta.securebox.adapter.FilteredFileAdapter;
import ch.penta.securebox.components.SnackbarHelper;
import ch.penta.securebox.filelist.ItemMenuCallback;
import ch.penta.securebox.filelist.ListCallback;
import ch.penta.securebox.net.HttpRequestTask;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.retrofit.response.GenericCommandResponse;
import ch.penta.securebox.retrofit.response.GetFileListResponse;
import ch.penta.securebox.util.AnalyticsEvents;
import ch.penta.securebox.util.DialogFactory;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.PathUtils;
import ch.penta.securebox.util.ServiceRequests;
import ch.penta.securebox.util.TransferManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import retrofit2.Call;
import retrofit2.Response;

import java.io.ByteArrayInputStream;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import timber.log.Timber;

/**
 * Most ItemMenuCallback and ListCallback methods here are empty. Only onCreateFolder, onIndex and
 * onItemClick act, plus onResult for the password login.
 */
public class ImportActivity extends AppCompatActivity implements HttpRequestTask.ResultListener, ItemMenuCallback, ListCallback {

    /**
     * All view fields are assigned by ButterKnife.bind in onCreate and stay null before that call.
     */
    @BindView(R.id.import_toolbar_back)
    ImageView toolbarBack;
    @BindView(R.id.import_toolbar_new_folder)
    ImageView toolbarNewFolder;
    @BindView(R.id.import_toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.import_recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.import_bar_breadcrumbs)
    HorizontalScrollView breadcrumbsScrollView;
    @BindView(R.id.import_bar_breadcrumbs_container)
    LinearLayout breadcrumbsContainer;
    @BindView(R.id.import_bar_breadcrumbs_home)
    LinearLayout breadcrumbsDashboard;
    @BindView(R.id.import_button)
    Button importButton;

    /**
     * After login the bottom entry is the root "", and the top is both the folder listed and the
     * upload target. A size below 2 means the root is shown.
     */
    private Stack<String> pathStack = new Stack<>();
    private AccountProperties accountSettings = null;
    private MaterialDialog progressDialog;
    private HttpRequestTask loginTask = null;

    /**
     * The adapter's files and types lists are edited in place by this activity and then refreshed;
     * this activity is passed as its item callback.
     */
    private FilteredFileAdapter adapter = new FilteredFileAdapter(new ArrayList<>(), new ArrayList<>(), this);
    /**
     * Created in onCreate before the intent is read, then filled from EXTRA_STREAM.
     */
    private ArrayList<Uri> pendingUris = null;

    /**
     * Leaves a single row of type 2 and no files. Every navigation calls this before loadFileList,
     * so the old listing is gone until showEntries replaces it.
     */
    private void resetAdapter() {
        adapter.getFiles().clear();
        adapter.getTypes().clear();
        adapter.getTypes().add(2);
        adapter.notifyDataSetChanged();
    }

    private void rebuildBreadcrumbs() {
        // The density is cast to int before multiplying, so at a density of 2.75 this gives 8 * 2
        // = 16 px, not 22.
        int dp8 = 8 * (int) this.getResources().getDisplayMetrics().density;

        // Remove all except the first item (the dashboard)
        breadcrumbsContainer.removeViews(1, breadcrumbsContainer.getChildCount() - 1);

        // Now re-add
        for (int i = 1; i < pathStack.size(); i++) {
            final TextView view = new TextView(this);

            // Set the layout
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER;
            view.setLayoutParams(params);

            // Set the behaviour
            view.setClickable(true);
            view.setTextColor(getResources().getColor(R.color.fc_blue));
            view.setMaxLines(1);
            view.setGravity(Gravity.CENTER);

            // Before this add the container holds the dashboard plus i-1 crumbs, so the tag equals
            // i, the crumb's index in pathStack.
            view.setTag(breadcrumbsContainer.getChildCount());
            view.setText(PathUtils.getFolderLabel(pathStack.get(i)));
            view.setPadding(dp8, 0,0,0);
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.ic_chevron_right,0);
            view.setCompoundDrawablePadding(dp8);
            view.setTypeface(ResourcesCompat.getFont(this, R.font.inter_medium));
            // The lambda uses the captured crumb, not the clicked view argument, to read the tag.
            view.setOnClickListener((_view) -> onBreadcrumbClick(view, _view));
            breadcrumbsContainer.addView(view);
        }

        // Posted so the scroll runs after layout has measured the new crumbs; scrolling at once
        // could stop short of the end.
        breadcrumbsScrollView.post(() -> scrollBreadcrumbsToEnd());
    }

    private void updateButtons() {

        // When only the root is on the stack (or the stack is empty), import is disabled and the
        // new-folder icon is hidden, so nothing is uploaded to or created in the root.
        boolean isStart = pathStack.size() < 2;

        importButton.setEnabled(!isStart);
        if (isStart) {
            this.toolbarNewFolder.setVisibility(View.GONE);
        } else {
            this.toolbarNewFolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the client identification parameters to the login request. The id is a UUID built from
     * the ANDROID_ID hash as the high bits with 0 as the low bits, so a hash of 1 gives
     * "00000000-0000-0001-0000-000000000000" and the same device always sends the same id.
     */
    private HttpRequestTask addClientHeaders(HttpRequestTask aLogin) {

        String myAndroidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        aLogin.addParam("remote_client_id", new UUID(myAndroidId.hashCode(), 0).toString());
        aLogin.addParam("remote_client_api_level", "4");
        String deviceDisplay = "Android-" + Build.BRAND + "-" + Build.MODEL;
        Timber.e("RMC DISPLAYNAME = %s", deviceDisplay);
        aLogin.addParam("remote_client_disp_name", deviceDisplay);
        aLogin.addParam("remote_client_os_type", "Android");

        // If the app version cannot be read, the error is logged and the parameter is left out;
        // the login still goes ahead.
        try
        {
            aLogin.addParam("remote_client_app_version", AppState.getInstance().appVersionCode);
        }
        catch (Exception e) {
            Timber.e("Exception %s", e.toString());
        }

        aLogin.addParam("remote_client_os_version", "" + Build.VERSION.RELEASE);
        return aLogin;
    }

    /**
     * Puts each SSO cookie into the shared cookie manager, keyed by the server URI, so that later
     * requests through the default CookieHandler set in onCreate carry them. It then registers the
     * client. A non-2xx reply, or a command type of "AuthenticationFailed" in either spelling,
     * reports failure; anything else reports success.
     */
    private void ssoLogin(AccountProperties sso) {

        // Each "key=value" pair is stored against the server URI. Pieces without "=" are skipped,
        // and all the text after the first "=" is used as the value, so "k=v=w"
        // stores "v=w".
        for (String aCookie : sso.get("ssocookies").split(";")) {
            // split drops trailing empty strings, so "k=" yields one piece and is skipped, just
            // like a piece with no "=".
            if (PathUtils.isNullOrEmpty(aCookie) || aCookie.split("=").length < 2) {
                continue;
            }

            String aKey = aCookie.split("=")[0];
            String aValue = aCookie.split("=", 2)[1];

            HttpCookie cookie = new HttpCookie(aKey, aValue);
            cookie.setVersion(0);
            cookie.setPath("/");
            // If the server string is not a valid URI, that cookie is only logged and the loop
            // goes on with the next one.
            try {
                CookieStore.getInstance().cookieManager.getCookieStore().add(new URI(sso.get("server")), cookie);
            } catch (URISyntaxException e) {
                Timber.e(e.getMessage());
            }
        }

        // This call is asynchronous, and onLoginResult is called only from its callback.
        ServiceRequests.registerClientForRmc2(sso.get("server"), sso.get("ssocookies"), sso.get("account"), new retrofit2.Callback<GenericCommandResponse>() {
            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                Timber.e("SSO login failed : %s", t.getMessage());
                onLoginResult(false);
            }

            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                if (!response.isSuccessful()) {
                    Timber.e("SSO login failed : %s", (response.errorBody() == null) ? "" : response.errorBody().toString());
                    onLoginResult(false);
                    return;
                }

                if (response.body().getCommand().getType().equals("AuthenticationFailed") ||
                        response.body().getCommand().getType().equals("Authentication Failed")) {
                    onLoginResult(false);
                    return;
                }

                onLoginResult(true);
            }
        });
    }

    /**
     * Returns null when no main account is stored, and onCreate then finishes with a login error.
     * Otherwise the stored string is parsed through ServerAccount.
     */
    private AccountProperties loadMainAccount() {
        PrefsWrapper wrapper = new PrefsWrapper(this, this.getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE));
        String rawAccount = wrapper.getString("MAIN_ACCOUNT_PREF_KEY", null);

        if (rawAccount == null) {
            return null;
        }

        return new ServerAccount(rawAccount).toAccountProperties();
    }

    /**
     * At the root the activity finishes with RESULT_CANCELED; deeper down it pops one level and
     * reloads the parent folder.
     */
    private void navigateBack() {
        if (pathStack.size() < 2) {
            this.setResult(RESULT_CANCELED);
            this.finish();
        } else {
            pathStack.pop();
            rebuildBreadcrumbs();
            updateButtons();
            resetAdapter();
            loadFileList();
        }
    }

    /**
     * The dialog is kept in a field so that onLoginResult can dismiss it.
     */
    private void showProgress() {
        progressDialog = DialogFactory.instance.createProgressDialog(this);
        progressDialog.show();
    }

    private void onToolbarBackClick(View view) { navigateBack(); }

    /**
     * This activity is passed as the dialog's callback, so the entered name arrives in
     * onCreateFolder.
     */
    private void onNewFolderClick(View view) { DialogFactory.instance.createNewFolderDialog(this, this).show(); }

    /**
     * Resets the stack to the root alone, whatever the depth was.
     */
    private void onBreadcrumbHomeClick(View view) {
        pathStack.clear();
        pathStack.push("");
        rebuildBreadcrumbs();
        updateButtons();
        resetAdapter();
        loadFileList();
    }

    /**
     * The URIs are copied into the cache before the upload starts. The activity finishes right
     * away without calling setResult.
     */
    private void onImportClick(View view) {

        TransferManager.uploadFiles(this, accountSettings.get("server"), pathStack.peek(), FileUtils.copyUrisToCache(pendingUris, this));

        this.finish();
    }

    /**
     * A crumb tagged i keeps i+1 stack entries. For a stack of ["", "/a", "/a/b"], clicking the
     * "/a" crumb (tag 1) calls onIndex(2) and leaves ["", "/a"].
     */
    private void onBreadcrumbClick(TextView crumb, View view) {
        onIndex((Integer)crumb.getTag() + 1);
    }

    private void scrollBreadcrumbsToEnd() {
        breadcrumbsScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
    }

    /**
     * Lists the folder at the top of pathStack. Any failure, including a successful HTTP reply
     * whose meta result is "0", shows a toast and closes the whole activity.
     */
    private void loadFileList() {
        ServiceRequests.getFileList2(accountSettings.get("server"), pathStack.peek(), new retrofit2.Callback<GetFileListResponse>() {
            @Override
            public void onFailure(Call<GetFileListResponse> call, Throwable t) {
                Timber.e("GetFileList FAILED %s", t.getMessage());
                String message = t.getMessage();

                if (PathUtils.isNullOrEmpty(message)) {
                    message = getString(R.string.generic_error);
                }

                Toast.makeText(ImportActivity.this, message, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onResponse(Call<GetFileListResponse> call, Response<GetFileListResponse> response) {
                if (!response.isSuccessful() || "0".equals(response.body().getMeta().getResult())) {
                    // The error text is the server's meta message on HTTP success, or the HTTP
                    // status message otherwise.
                    onFailure(call, new Throwable(response.isSuccessful() ? response.body().getMeta().getMessage() : response.message()));
                    return;
                }

                showEntries(response.body().getEntries());
            }
        });
    }

    /**
     * An empty or null list leaves one row of type 5. Otherwise there is one type 6 per entry, so
     * the types and files lists stay the same length before applyFilter runs.
     */
    private void showEntries(List<Entry> entries) {
        adapter.getFiles().clear();
        adapter.getTypes().clear();

        if (entries == null || entries.isEmpty()) {
            adapter.getTypes().add(5);
        } else {
            for (int i = 0; i < entries.size(); i++) {
                adapter.getTypes().add(6);
            }
            adapter.getFiles().addAll(entries);
        }

        adapter.applyFilter();
    }

    /**
     * Returns false when the intent carries no EXTRA_STREAM URI, which onCreate treats as an
     * import error.
     */
    private boolean addSingleFile(Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            pendingUris.add(uri);
            Timber.e("File to upload = %s", uri);
            return true;
        }

        return false;
    }

    /**
     * Same rule for a URI list: a missing list returns false and ends the import.
     */
    private boolean addMultipleFiles(Intent intent) {
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            pendingUris.addAll(uris);
            return true;
        }

        return false;
    }

    private void setupToolbar() {
        toolbarBack.setOnClickListener((view) -> onToolbarBackClick(view));
        // Must run after the intent is read, because the title's plural form and count come from
        // pendingUris (three files give quantity 3).
        toolbarTitle.setText(getResources().getQuantityString(R.plurals.import_title, pendingUris.size(), pendingUris.size()));
        toolbarNewFolder.setOnClickListener((view) -> onNewFolderClick(view));
    }

    private void setupViews() {
        // Sets the shared app-wide file operation to PASTE while this screen is open.
        AppState.getInstance().fileOperation = FileAction.PASTE;

        recyclerView.setAdapter(adapter);
        breadcrumbsDashboard.setOnClickListener((view) -> onBreadcrumbHomeClick(view));
        importButton.setOnClickListener((view) -> onImportClick(view));

    }

    @Override
    public void onUploadImages() { }

    @Override
    public void onSortOrderClicked() { }

    @Override
    public void onShowEntryInfo(Entry entry) { }

    /**
     * Creates the folder inside the current top path. Unlike a listing failure, a failure here
     * only shows a snackbar and stays on screen. On success the current folder is cleared and
     * reloaded.
     */
    @Override
    public void onCreateFolder(String folder) {
        ServiceRequests.createFolder2(accountSettings.get("server"), pathStack.peek(), folder, new retrofit2.Callback<GenericCommandResponse>() {
            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                Timber.e("GetFileList FAILED %s", t.getMessage());
                String message = t.getMessage();

                if (PathUtils.isNullOrEmpty(message)) {
                    message = getString(R.string.generic_error);
                }
                SnackbarHelper.MessageBar.make(findViewById(android.R.id.content), 3, message).show();
            }

            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                // A command result of 0 counts as failure even when the HTTP call succeeded.
                if (!response.isSuccessful() || response.body().getCommand().getResult() == 0) {
                    onFailure(call, new Throwable(response.isSuccessful() ? response.body().getCommand().getMessage() : response.message()));
                    return;
                }

                resetAdapter();
                loadFileList();
            }
        });
    }

    // Pop down the stack if required
    @Override
    public void onIndex(int index) {
        while (pathStack.size() > index) {
            pathStack.pop();
        }

        rebuildBreadcrumbs();
        updateButtons();
        resetAdapter();
        loadFileList();
    }

    // Push the selected folder onto the stack
    @Override
    public void onItemClick(AccountProperties item, int position, View v) {
        // The position and view are not used. Every clicked item is opened as a folder by its "path"
        // property.
        pathStack.push(item.get("path"));
        rebuildBreadcrumbs();
        updateButtons();
        resetAdapter();
        loadFileList();
    }

    @Override
    public void onShowAll(int position) { }

    @Override
    public void onItem(Entry item) {}

    @Override
    public void onAddOfflineFolder(String path, boolean on) {}

    @Override
    public void doDocFilter() {}

    @Override
    public void doMediaFilter() {}

    @Override
    public void onUploadVideos() {}

    @Override
    public void onEditSelectionChanged() {}

    @Override
    public void onLoadMore() {}

    @Override
    public void onSortModeClicked() {}

    /**
     * Uses SSO when accounttype is exactly "SSO". Otherwise it POSTs to the server's
     * /core/loginguest with userid, plus the device code token as "dsc" if one is present, or else
     * the URL-encoded password. The reply arrives in onResult. Any exception while building the
     * request is reported as a failed login.
     */
    public void startLogin() {
        try
        {
            String accountType = accountSettings.get("accounttype");

            if (!PathUtils.isNullOrEmpty(accountType) && accountType.equals("SSO")) {

                AnalyticsEvents.logLogin("sso");

                ssoLogin(accountSettings);
                return;
            }

            String loginUrl = accountSettings.get("server") + "/core/loginguest";

            loginTask = new HttpRequestTask(loginUrl, HttpMethod.POST, this);

            // The tag that onResult matches to recognise this reply.
            loginTask.message = "LOGIN_COMMAND_TAG";
            loginTask.addParam("userid", accountSettings.get("account"));

            if (!PathUtils.isNullOrEmpty(accountSettings.get("devicecodetoken")))
            {
                AnalyticsEvents.logLogin("dca");
                loginTask.addParam("dsc", accountSettings.get("devicecodetoken"));
            }
            else
            {
                AnalyticsEvents.logLogin("password");
                loginTask.addParam("password", Uri.encode(accountSettings.get("password")));
            }

            loginTask.addParam("safemode", "0");
            loginTask.addParam("autologin", "0");

            loginTask = addClientHeaders(loginTask);

            loginTask.execute();
        }
        catch (Exception e)
        {
            Timber.e("Failed login : %s", e.getMessage());
            onLoginResult(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Same as the toolbar back arrow: it goes up one folder, or cancels at the root.
        navigateBack();
    }

    /**
     * Order matters here. Views are bound before setupViews, and pendingUris exists before the
     * intent is read. The default CookieHandler is installed before any request, so SSO cookies
     * and session cookies are shared. Only ACTION_SEND or ACTION_SEND_MULTIPLE with a MIME type
     * gets past the checks; every other intent ends with an import error.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.file_import_picker);

        ButterKnife.bind(this);

        showProgress();
        setupViews();

        pendingUris = new ArrayList<>();

        CookieHandler.setDefault(CookieStore.getInstance().cookieManager);

        AppState.getInstance().analytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Timber.e("FILE TYPE = %s", type);
            if (!addSingleFile(intent)) {
                Toast.makeText(this, getString(R.string.import_error), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            Timber.e("FILE TYPE = %s", type);
            if (!addMultipleFiles(intent)) {
                Toast.makeText(this, getString(R.string.import_error), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.import_error), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Runs only once the URIs are collected, since the title shows their count.
        setupToolbar();

        accountSettings = loadMainAccount();

        if (accountSettings == null) {
            Toast.makeText(this, getString(R.string.import_login_error), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Published to the shared app state before login, so other code can read the active
            // account.
            AppState.getInstance().currentAccount = accountSettings;
            startLogin();
        }
    }

    @Override
    public void onResult(boolean success, HttpRequestTask task) {

        if (task.message.equalsIgnoreCase("LOGIN_COMMAND_TAG")) {

            ResponseParser parser = new ResponseParser();
            try {
                // Parse the response
                ByteArrayInputStream input = new ByteArrayInputStream(task.responseBody.toByteArray());

                parser.parse(input, "command");

                if (parser.results.get(0).get("result").equalsIgnoreCase("1")) {
                    // A success result
                    onLoginResult(true);
                } else {
                    // Any other result is a failure....
                    Timber.e("Login failed: %s", task.responseBody.toString());
                    onLoginResult(false);
                }

            } catch (Exception e) {
                Timber.e(" Unknown Response for Tag: " + task.message + " Exception " + e.toString());

                Toast.makeText(this, getString(R.string.import_activity_dialog_no_connectivity_message), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Both login paths arrive here. Success pushes the root "" and loads it. The breadcrumbs are
     * not rebuilt, because a stack holding only the root adds no crumbs.
     */
    public void onLoginResult(boolean success) {
        progressDialog.dismiss();

        if (success) {
            Timber.e("Login Complete - Getting files");
            pathStack.push("");
            updateButtons();
            resetAdapter();
            loadFileList();
        } else {
            Toast.makeText(this, getString(R.string.import_login_error), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    @Override
    public void onShowEntryMenu(Entry item) { }

    @Override
    public void onConfirmDelete() {}

    @Override
    public void onShowSortDialog() {}

    @Override
    public void onEditModeRequested(boolean enabled) {}

    @Override
    public void onRenameTo(String query) { }

    /**
     * Notes are not created from this screen; this always returns false.
     */
    @Override
    public boolean createNote(String query) { return false; }

    /**
     * There is no retry here; a failed listing has already closed the activity.
     */
    @Override
    public void onRetryLoad() { }
}
