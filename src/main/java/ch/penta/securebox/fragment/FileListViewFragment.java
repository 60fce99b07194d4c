/*
 * Shows the contents of one server folder inside ShareDisplayActivity and lets the user go into
 * subfolders, go back, refresh and open files. Every listing is requested through
 * ServiceRequests.getFileList2 with the path on top of pathStack and this fragment as callback.
 * That makes onResponse and onFailure the one place that reveals the list or the retry controls. A
 * tap picks an opening route by file type: push a folder, open the image viewer, stream media
 * through a URL, convert a non-downloadable document on the server, or download a file whose
 * result returns through the PathListener methods. selectedEntry and progressDialog are shared
 * between a tap and its later callbacks.
 */
package ch.penta.securebox.fragment;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.AccountList;
import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.activity.PhotoViewerActivity;
import ch.penta.securebox.activity.ShareDisplayActivity;
import ch.penta.securebox.adapter.FileListAdapter;
import ch.penta.securebox.filelist.FileActionListener;
import ch.penta.securebox.filelist.PathListener;
import ch.penta.securebox.offline.FileDownloadTask;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.retrofit.model.GetFileListMeta;
import ch.penta.securebox.retrofit.response.GetFileListResponse;
import ch.penta.securebox.util.DialogFactory;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.PathUtils;
import ch.penta.securebox.util.ServiceRequests;
import ch.penta.securebox.util.TransferManager;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.util.List;
import java.util.Stack;

import timber.log.Timber;

/**
 * Lists one server folder for ShareDisplayActivity and receives its own list responses through
 * onResponse and onFailure. pathStack always holds the start path at the bottom, and the top is the folder on screen.
 */
public class FileListViewFragment extends Fragment implements Callback<GetFileListResponse>, FileActionListener, PathListener {

	/**
	 * Base server URL from the arguments, used for every listing request and to build media
	 * download links.
	 */
	private String serverUrl;
	/**
	 * When true, no listing is ever requested and only the upload button panel is shown.
	 */
	private boolean uploadOnly;

	/**
	 * Flags of the last good listing; its download and upload values decide whether the action
	 * menu is shown.
	 */
	private GetFileListMeta meta;
	/**
	 * Entries of the last good listing, also given to the adapter, so openPhotoViewer can index it
	 * with an adapter position.
	 */
	private List<Entry> entries;
	private FileListAdapter adapter;

	/**
	 * Pushed on folder taps and popped by the toolbar close button; a size of 1 means the start
	 * folder is on screen.
	 */
	private Stack<String> pathStack;

	/**
	 * convertAndOpen reuses an existing dialog, while the other file routes replace it; the async
	 * callbacks dismiss whichever one is current.
	 */
	private com.afollestad.materialdialogs.MaterialDialog progressDialog;
	/**
	 * Entry of the most recent tap; the download and media callbacks read it later, so a second
	 * tap before they run changes the entry they use.
	 */
	private Entry selectedEntry;

	@BindView(R.id.fragment_filelist_refresh)
	SwipeRefreshLayout swipeRefreshLayout;

	@BindView(R.id.fragment_filelist_file_actions_menu)
	BottomSheetLayout bottomSheetLayout;

	@BindView(R.id.fragment_filelist_recyclerview)
	RecyclerView recyclerView;

	@BindView(R.id.fragment_filelist_snack_container)
	CoordinatorLayout snackContainer;

	@BindView(R.id.fragment_filelist_folder_actions)
	FloatingActionMenu floatingActionMenu;

	@BindView(R.id.fragment_filelist_loader)
	ProgressBar loader;

	@BindView(R.id.fragment_filelist_retry)
	Button retryButton;

	@BindView(R.id.fragment_filelist_upload_only_container)
	LinearLayout uploadOnlyContainer;

	@BindView(R.id.fragment_filelist_upload_only_button)
	Button uploadOnlyButton;

	private void closeActionMenu(View view) {
		floatingActionMenu.close(true);
	}

	/**
	 * Swaps the retry button for the spinner and asks again for the folder on top of pathStack;
	 * the reply again lands in onResponse or onFailure.
	 */
	private void onRetryClicked(View view) {
		retryButton.setVisibility(View.GONE);
		loader.setVisibility(View.VISIBLE);
		ServiceRequests.getFileList2(serverUrl, pathStack.peek(), this);
	}

	/**
	 * Opens upload options for the current folder; commitAllowingStateLoss lets the dialog be
	 * added even after the activity has saved its state.
	 */
	private void onUploadOnlyClicked(View view) {
		UploadOptionsDialog dialog = UploadOptionsDialog.newInstance(pathStack.peek());
		getFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
	}

	/**
	 * Toggle listener for the action menu: while it is open, a tap on the menu area closes it;
	 * once it is closed, the listener is cleared and the view stops taking clicks.
	 */
	private void updateMenuClickListener(boolean opened) {

		if (opened) {
			floatingActionMenu.setOnClickListener(this::closeActionMenu);
			return;
		}
		floatingActionMenu.setOnClickListener(null);
		floatingActionMenu.setClickable(false);

	}

	/**
	 * The values travel as fragment arguments so they survive re-creation of the fragment;
	 * onCreate reads them back under the same keys.
	 */
	public static FileListViewFragment newInstance(String serverUrl, String path, boolean isUploadOnly) {
		Bundle args = new Bundle();
		args.putString("SERVER_URL_PARAM", serverUrl);
		args.putString("PATH_PARAM", path);
		args.putBoolean("IS_UPLOAD_ONLY_PARAM", isUploadOnly);

		FileListViewFragment fragment = new FileListViewFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		this.serverUrl = args.getString("SERVER_URL_PARAM");
		this.uploadOnly = args.getBoolean("IS_UPLOAD_ONLY_PARAM");
		// The start path becomes the bottom of the stack, and onToolbarClose never pops below it.
		pathStack = new Stack<>();
		pathStack.push(args.getString("PATH_PARAM"));
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filelist, null);

		ButterKnife.bind(this, view);

		swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_light);
		swipeRefreshLayout.setOnRefreshListener(this::reloadList);
		// The action menu stays hidden until a listing reports download or upload as enabled.
		floatingActionMenu.hideMenu(false);

		floatingActionMenu.setOnMenuToggleListener(this::updateMenuClickListener);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setHasFixedSize(true);
		// A second LinearLayoutManager is created only to read its default orientation for the
		// divider.
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), (new LinearLayoutManager(getActivity())).getOrientation());
		recyclerView.addItemDecoration(dividerItemDecoration);


		// The adapter exists before any data does; onResponse supplies the entries.
		adapter = new FileListAdapter(serverUrl, null, this);
		recyclerView.setAdapter(adapter);

		retryButton.setOnClickListener(this::onRetryClicked);

		// Upload-only shares never load a listing: the spinner is hidden and only the upload
		// button is offered.
		if (uploadOnly) {
			loader.setVisibility(View.GONE);
			uploadOnlyContainer.setVisibility(View.VISIBLE);
			uploadOnlyButton.setOnClickListener(this::onUploadOnlyClicked);
		}
		else {
			ServiceRequests.getFileList2(serverUrl, pathStack.peek(), this);
		}

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Takes over the host's toolbar close button and title, so the casts require
		// ShareDisplayActivity as host and throw ClassCastException under any other activity.
		super.onViewCreated(view, savedInstanceState);

		((ShareDisplayActivity) getActivity()).toolbarClose.setOnClickListener(this::onToolbarClose);
		((ShareDisplayActivity) getActivity()).toolbarTitle.setText(R.string.app_name);
	}

	/**
	 * Asks the server to convert a document, saves the returned body in the external cache under
	 * the entry's name, then shows it as a PDF preview. Every failure route dismisses the dialog
	 * and shows the same snackbar.
	 */
	private void convertAndOpen(Entry entry) {
		if (progressDialog == null) {
			progressDialog = DialogFactory.instance.createProgressDialog(getContext(), entry.getName());
		}
		progressDialog.show();
		ServiceRequests.docConvert(entry.getPath(), new Callback<ResponseBody>() {
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				if (t != null) {
					Timber.e("DocConvert FAILED : %s", t.getMessage());
				}
				progressDialog.dismiss();
				Snackbar snackbar = Snackbar.make(snackContainer, R.string.failed_open_with, 0);
				snackbar.setAction(getString(R.string.ok), view -> {
				});
				snackbar.setActionTextColor(Color.RED);
				snackbar.show();
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// A response that fails these checks falls through to onFailure, so the user sees
				// the same error as on a transport failure.
				if (response.isSuccessful() && response.body() != null) {
					// The file name comes from the server entry, so it can resolve outside the
					// cache; a name such as ../x.pdf has a canonical path in the cache's parent
					// and is refused by the check below.
					File cacheDir = getActivity().getExternalCacheDir();
					File file = new File(cacheDir + File.separator + entry.getName());
					if (!isInsideDirectory(new File(String.valueOf(cacheDir)), file)) {
						onFailure(call, null);
						return;
					}
					// Receives the save result from FileDownloadTask; on success the shared Entry
					// is changed to point at the local file with extension pdf before the preview
					// opens.
					PathListener listener = new PathListener() {
						@Override
						public void onDownloadFinished(String path) {
							progressDialog.dismiss();
							entry.setPath(path);
							entry.setExt("pdf");
							((ShareDisplayActivity) getActivity()).showPreview(path, entry);
						}

						@Override
						public void onDownloadFailed(String path) {
							progressDialog.dismiss();
							Timber.e("SaveToDisk FAILED after DocConvert: %s", path);
							Snackbar snackbar = Snackbar.make(snackContainer, R.string.failed_open_with, 0);
							snackbar.setAction(getString(R.string.ok), view -> {
							});
							snackbar.setActionTextColor(Color.RED);
							snackbar.show();
						}
					};
					// The activity is held through a WeakReference, and the response body is
					// handed to the task to write into the file.
					new FileDownloadTask(new WeakReference<>(getActivity()), file, entry.getPath(), listener).execute(response.body());
					return;
				}
				onFailure(call, null);
			}
		});
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and requires the target to
	 * start with the base plus a separator. So /cache2/x does not count as inside /cache, and
	 * neither does the directory itself. An IOException while resolving counts as outside.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Unwinds in this order: one back-stack entry in this fragment's manager, then one in the
	 * activity's support manager, then one folder level of pathStack. Only at the start folder is
	 * the press passed to the activity.
	 */
	private void onToolbarClose(View view) {
		if (getFragmentManager().getBackStackEntryCount() == 1) {
			getFragmentManager().popBackStackImmediate();
			updateTitle();
		}
		else if (((AppCompatActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount() == 1) {
			((AppCompatActivity) getActivity()).getSupportFragmentManager().popBackStackImmediate();
			updateTitle();
		}
		else if (pathStack.size() > 1) {
			// Going up a level hides the list and reloads the parent; the menu comes back only if
			// the new listing allows it.
			pathStack.pop();
			updateTitle();
			floatingActionMenu.hideMenu(true);
			recyclerView.setVisibility(View.GONE);
			loader.setVisibility(View.VISIBLE);
			ServiceRequests.getFileList2(serverUrl, pathStack.peek(), this);
		}
		else {
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onFileClicked(Entry entry, int position, @Nullable View view) {
		selectedEntry = entry;
		// The path is pushed before the request, so the title and any retry or refresh use the new
		// folder.
		if (entry.getType().equals("dir")) {
			pathStack.push(entry.getPath());
			((ShareDisplayActivity) getActivity()).toolbarTitle.setText(PathUtils.getFolderLabel(pathStack.peek()));
			recyclerView.setVisibility(View.GONE);
			loader.setVisibility(View.VISIBLE);
			floatingActionMenu.hideMenu(true);
			ServiceRequests.getFileList2(serverUrl, pathStack.peek(), this);
		}
		else if (FileUtils.isImageExtension(entry.getExt())) {
			openPhotoViewer(position, view);
		}
		else if (FileUtils.isVideoExtension(selectedEntry.getExt()) || FileUtils.isAudioExtension(selectedEntry.getExt())) {
			progressDialog = DialogFactory.instance.createProgressDialog(getContext(), selectedEntry.getName());
			ServiceRequests.getAuthUrl2(new Callback<String>() {
				@Override
				public void onFailure(Call<String> call, Throwable t) {
					if (t != null) {
						Timber.e(t.getMessage());
					}
					progressDialog.dismiss();
					Snackbar snackbar = Snackbar.make(snackContainer, getString(R.string.failed_open_with), 0);
					snackbar.setAction("OK", view -> {
					});
					snackbar.setActionTextColor(Color.RED);
					snackbar.show();
				}

				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					if (response.isSuccessful() && response.body() != null) {
						progressDialog.dismiss();
						// The body is added as extra query text, so the leading & joins it after
						// the filename parameter.
						String authToken = "&" + response.body();
						String path = serverUrl + "/core/" + "downloadfile?redirect=1" + "&" + "filepath=" + Uri.encode(selectedEntry.getPath())
								+ "&" + "filename=" + Uri.encode(selectedEntry.getName()) + authToken;
						// The type is guessed from the name alone and is null for unknown
						// extensions, in which case the intent carries no type.
						String mimeType = URLConnection.guessContentTypeFromName(selectedEntry.getName());

						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(path), mimeType);
							startActivity(intent);
						}
						catch (ActivityNotFoundException e) {
							Snackbar snackbar = Snackbar.make(snackContainer, getString(R.string.action_view_failed), 0);
							snackbar.setAction("OK", view -> {
							});
							snackbar.setActionTextColor(Color.RED);
							snackbar.show();
						}
						return;
					}
					onFailure(call, null);
				}
			});
		}
		else if (FileUtils.isDocumentType(selectedEntry.getExt()) && selectedEntry.getCandownload().compareTo("0") == 0) {
			convertAndOpen(selectedEntry);
		}
		else {
			progressDialog = DialogFactory.instance.createProgressDialog(getContext(), selectedEntry.getName());
			// The result comes back through onDownloadFinished or onDownloadFailed on this fragment.
			FileUtils.downloadEntryFile(getActivity(), serverUrl, entry, this);
		}
	}

	/**
	 * Loads the slide-in layout animation, gives the current entries to the adapter and schedules
	 * the animation for the next layout pass.
	 */
	private void animateListRefresh() {
		LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_slide_in);
		adapter.setEntries(entries);
		adapter.notifyDataSetChanged();
		recyclerView.setLayoutAnimation(animation);
		recyclerView.scheduleLayoutAnimation();
	}

	/**
	 * Builds the image-only list the viewer pages through and turns the tapped position into an
	 * index in that list by subtracting each non-image entry before it. For example, folder, doc,
	 * img, img with a tap on position 3 gives removedFiles 2 and startindex 1.
	 */
	private void openPhotoViewer(int position, View view) {

		AccountList selectedAccounts = new AccountList();

		boolean hasTransition = false;
		int removedFiles = 0;
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			if (FileUtils.isImageExtension((entry.getExt()))) {
				selectedAccounts.add(FileUtils.entryToFileItem(entry));
			}
			else if (i < position) {
				removedFiles++;
			}
		}

		// The image list reaches the viewer through the AppState singleton rather than through the
		// intent.
		AppState.getInstance().viewerImages = selectedAccounts;
		AppState.getInstance().expectedPause = true;

		Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("startindex", position - removedFiles);
		Drawable drawable = null;
		// The tapped view is cast to ImageView, so callers must pass an ImageView or null.
		if (view != null) {
			drawable = ((ImageView) view).getDrawable();
		}
		// A shared-element transition is used only when a bitmap can be taken from the thumbnail;
		// a GIF gives its first frame, and the bitmap travels as PNG bytes in the extras.
		if (view != null && (drawable instanceof GifDrawable || drawable instanceof BitmapDrawable)) {
			hasTransition = true;
			Bitmap bitmap = null;
			if (drawable instanceof GifDrawable) {
				bitmap = ((GifDrawable) drawable).getFirstFrame();
			}
			else {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}
			if (bitmap != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				extras.putByteArray("photosbytes", bos.toByteArray());
			}
			else {
				hasTransition = false;
			}

		}
		intent.putExtras(extras);
		if (hasTransition) {
			Bundle b = ActivityOptions.makeSceneTransitionAnimation(getActivity(), view, view.getTransitionName()).toBundle();
			// The transition options and the extras together must stay under 1000000 bytes, which
			// keeps them below the roughly 1 MB binder transaction limit.
			if (FileUtils.measureBundleSize(b) + FileUtils.measureBundleSize(extras) >= 1000000) {
				// The thumbnail bytes only serve the transition, so they stay behind with it.
				intent.removeExtra("photosbytes");
				startActivity(intent); // start without transition when the bundle is too large
			}
			else {
				startActivity(intent, b);
			}
		}
		else {
			startActivity(intent);
		}
	}

	/**
	 * Also handles rejected responses passed on by onResponse with a null Throwable, so only real
	 * transport errors are logged. It stops both loaders and offers retry through the button and
	 * the snackbar action.
	 */
	@Override
	public void onFailure(Call<GetFileListResponse> call, Throwable t) {
		if (t != null) {
			Timber.e("GetFileList FAILED : %s", t.getMessage());
		}
		loader.setVisibility(View.GONE);
		retryButton.setVisibility(View.VISIBLE);
		swipeRefreshLayout.setRefreshing(false);
		Snackbar snackbar = Snackbar.make(snackContainer, R.string.failed_contacting_server, 0);
		snackbar.setAction(getString(R.string.retry), view -> retryLoad(view));
		snackbar.setActionTextColor(Color.RED);
		snackbar.show();
	}

	/**
	 * Snackbar retry: unlike onRetryClicked, it leaves the retry button and spinner as they are.
	 */
	private void retryLoad(View view) {
		ServiceRequests.getFileList2(serverUrl, pathStack.peek(), this);
	}

	@Override
	public void onResponse(Call<GetFileListResponse> call, Response<GetFileListResponse> response) {
		// A listing counts as good only with both a body and its meta; anything else goes to
		// onFailure.
		if (response.isSuccessful() && response.body() != null && response.body().getMeta() != null) {
			loader.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);

			entries = response.body().getEntries();
			meta = response.body().getMeta();
			// The share's flags are stored in AppState, where a value of 0 disables downloading or
			// editing for any reader.
			AppState.getInstance().disableDownload = meta.getDownloadEnabled() == 0;
			AppState.getInstance().disableEdit = meta.getUploadEnabled() == 0;

			// Either flag set to 1 is enough to show the action menu.
			if (meta.getDownloadEnabled() == 1 || meta.getUploadEnabled() == 1) {
				floatingActionMenu.showMenu(true);
			}

			recyclerView.setVisibility(View.VISIBLE);
			animateListRefresh();
			adapter.setEntries(entries);
			adapter.notifyDataSetChanged();
			return;
		}
		onFailure(call, null);
	}

	@Override
	public void onFileActions(Entry entry) {
	}

	/**
	 * Result of the plain download started in onFileClicked: documents are previewed inside the
	 * activity with the file name as title, and anything else goes to FileUtils.openFile with
	 * name, local path and extension.
	 */
	@Override
	public void onDownloadFinished(String path) {
		progressDialog.dismiss();
		if (FileUtils.isDocumentType(selectedEntry.getExt())) {
			((ShareDisplayActivity) getActivity()).toolbarTitle.setText(selectedEntry.getName());
			((ShareDisplayActivity) getActivity()).showPreview(path, selectedEntry);
		}
		else {
			final AccountProperties fileProperties = new AccountProperties();
			fileProperties.put("name", selectedEntry.getName());
			fileProperties.put("path", path);
			fileProperties.put("ext", selectedEntry.getExt());
			FileUtils.openFile(fileProperties, getActivity());
		}
	}

	@Override
	public void onDownloadFailed(String path) {
		// Failures are reported through the transfer notification rather than a snackbar, and the
		// list is left as it was.
		progressDialog.dismiss();
		Timber.e("Download file failed for file %s", path);
		TransferManager.showDownloadFailedNotification(getActivity());
	}

	/**
	 * Called by swipe-to-refresh. The list stays hidden until onResponse or onFailure runs.
	 */
	public void reloadList() {
		recyclerView.setVisibility(View.GONE);
		loader.setVisibility(View.VISIBLE);
		floatingActionMenu.hideMenu(true);
		ServiceRequests.getFileList2(serverUrl, pathStack.peek(), this);
	}

	/**
	 * At the start folder the title is the app name; deeper levels show the label of the folder on
	 * top.
	 */
	public void updateTitle() {
		if (pathStack.size() > 1) {
			((ShareDisplayActivity) getActivity()).toolbarTitle.setText(PathUtils.getFolderLabel(pathStack.peek()));
		}
		else {
			((ShareDisplayActivity) getActivity()).toolbarTitle.setText(getString(R.string.app_name));
		}
	}
}
