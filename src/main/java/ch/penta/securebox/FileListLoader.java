/*
 * Fetches the listing for one path and reports it through a FileListCallback. In local-browsing
 * mode it hands the path to GetLocalFilesTask. Otherwise it builds a URL from the active server
 * URL and FileUtils' command for viewType and pathIndex, and runs an HttpRequestTask with itself
 * as listener. onResult scans the response text for authentication-failure markers. On the first
 * one it relogs the current account through LoginController, and onLoginResult then repeats
 * getFileList for the remembered path. Otherwise it parses the body into fileList and calls the
 * callback.
 */
package ch.penta.securebox;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.net.HttpRequestTask;
import ch.penta.securebox.offline.GetLocalFilesTask;
import ch.penta.securebox.rmc.LoginController;
import ch.penta.securebox.util.FileUtils;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import timber.log.Timber;

public class FileListLoader implements HttpRequestTask.ResultListener, LoginController.LoginListener {
    public AccountList fileList;
    public FileListCallback callback;
    private ViewType viewType;
    private int pathIndex;
    private Context context;
    /**
     * Only ever set to true, so each loader tries at most one relogin in its lifetime.
     */
    private boolean retried;
    private LoginController reloginTask;
    /**
     * Remembered so that onLoginResult can repeat the same request after a relogin.
     */
    private String currentPath;
    /**
     * onResult reads the response from this field, not from its result parameter, so only one
     * request per loader should be in flight.
     */
    private HttpRequestTask request;
    public FileListLoader(Context context, AccountList list) {
        this.context = context;
        this.fileList = list;
    }


    /**
     * The login result comes back through onLoginResult, because this loader is set as the
     * controller's listener.
     */
    private void startRelogin() {
        reloginTask = new LoginController(context);
        reloginTask.listener = this;
        reloginTask.login(AppState.getInstance().currentAccount);
    }

    @Override
    public void onLoginResult(boolean success, LoginController controller, boolean isOnline) {
        if (success) {
            // After switching off the alternate server the retry goes to hostName, since
            // getActiveServerUrl reads useAltServer. The separate local login has no listener, so
            // its outcome is not awaited.
            if (AppState.getInstance().useAltServer) {
                AppState.getInstance().useAltServer = false;
                LoginController loginTask = new LoginController(context);
                loginTask.localLogin(AppState.getInstance().currentAccount);
            }
            // retried is still true, so a second authentication failure on this retry ends with
            // onFileListComplete(false).
            getFileList(currentPath);
        } else {
            Snackbar thisSnackbar;
            View container;
            Timber.e("Relogin Failed");
            // Requires callback to be an android.app.Fragment attached to an activity. Both
            // branches look up the activity's root content view to anchor the snackbar.
            if (((Fragment) callback).getActivity() instanceof ServerActivity) {
                container = ((Fragment) callback).getActivity().findViewById(android.R.id.content);
            } else {
                container = ((Fragment) callback).getActivity().getWindow().findViewById(android.R.id.content);
            }
            thisSnackbar = Snackbar.make(container, ((Fragment) callback).getActivity().getString(R.string.login_failure), Snackbar.LENGTH_LONG);
            // The OK action has an empty handler; tapping it only dismisses the snackbar.
            thisSnackbar.setAction("OK", view -> {
            });
            thisSnackbar.setActionTextColor(Color.RED);
            thisSnackbar.show();
        }
    }

    public boolean getFileList(String path) {
        // While localBrowsing is set, the listing is read locally, no request is made and currentPath
        // stays unchanged.
        if (AppState.getInstance().localBrowsing) {  //app is offline
            // The callback goes straight to the local task, so local results skip onResult and its
            // relogin logic.
            new GetLocalFilesTask(new WeakReference<Context>(context), callback).execute(path);
            return true;
        }
        String serverUrl = AppState.getInstance().getActiveServerUrl();
        currentPath = path;
        try {
            // A fixed request: up to 100 audio songs from index 1, ordered by modification date,
            // newest first.
            if (path != null && path.equalsIgnoreCase("AUTO_PLAYLIST_TYPE_RECENTLY_ADDED")) {
                String recentUrl = serverUrl + "/app/indexer/getindexeddata?group=audio&type=song&orderby=mdate&sort=desc&start=1&count=100";
                Timber.e(serverUrl);
                this.request = new HttpRequestTask(recentUrl, HttpMethod.GET, this);
            } else if (FileUtils.isListingView(viewType, pathIndex)) {
                String getFileListingUrl = serverUrl + FileUtils.getFileListCommand(viewType, pathIndex);
                this.request = new HttpRequestTask(getFileListingUrl, HttpMethod.POST, this);
                this.request.addParam("path", Uri.encode(path));
                this.request.addParam("sendcommentinfo", "1");
            } else {
                String getFileListingUrl = serverUrl + FileUtils.getFileListCommand(viewType, pathIndex) + path;
                Timber.e("getFileList: %s", getFileListingUrl);
                this.request = new HttpRequestTask(getFileListingUrl, HttpMethod.GET, this);
            }
            request.execute();

        } catch (Exception e) {
            Timber.e("getFileList Exception %s", e.toString());
            return false;
        }
        return true;
    }

    @Override
    public void onResult(boolean success, HttpRequestTask result) {
        boolean fileListSuccess = false;
        if (success) {
            ResponseParser parser = new ResponseParser();
            try {
                // The body is checked as text for both spellings of the failure type before any
                // parsing.
                if (request.responseBody.toString().contains("<type>AuthenticationFailed</type>") || request.responseBody.toString().contains("<type>Authentication Failed</type>")) {
                    if (!retried) {
                        Timber.e("FileList::onNetworkCallComplete Auth failure detected. Relogging");
                        retried = true;
                        startRelogin();
                        return;
                    } else {
                        Timber.e("FileList::onNetworkCallComplete Auth failure detected and Retry failed as well. Returning error");
                        if (callback != null) {
                            callback.onFileListComplete(false, this);
                        }
                        return;
                    }
                } else if (request.responseBody.toString().contains("filelistfail")) {
                    if (!retried) {
                        Timber.e("FileList::onNetworkCallComplete Auth failure detected. Relogging");
                        retried = true;
                        startRelogin();
                        return;

                    } else {
                        Timber.e("FileList::onNetworkCallComplete Auth failure detected and Retry failed as well. Returning error");
                        if (callback != null) {
                            callback.onFileListComplete(false, this);
                        }
                        return;
                    }
                } else {
                    // fileList is replaced by the parser's list, not filled, so the list given to
                    // the constructor is dropped here.
                    parser.parse(new ByteArrayInputStream(request.responseBody.toByteArray()), FileUtils.getViewListName(viewType, pathIndex));
                    fileList = parser.resultList;
                    fileListSuccess = true;
                }
            } catch (Exception e) {
                Timber.e("FileList::onNetworkCallComplete Unknown response. Exception " + e.toString());
            }
        } else {
            fileListSuccess = false;
            Timber.e("FileList::onNetworkCallComplete Server connection failed");
        }
        // With no callback set, the result, success or failure, goes unreported.
        if (callback != null) {
            callback.onFileListComplete(fileListSuccess, this);
        }
    }

    public interface FileListCallback {
        void onFileListComplete(boolean success, FileListLoader loader);
    }
}
