/*
 * A process-wide singleton of public, directly read and written fields that activities, loaders
 * and tasks share for the current session. The holder class builds the instance on the first
 * getInstance() call, and the constructor ends by calling reset(). reset() restores the
 * per-session fields: server, account, file operation, remote-command and media-sync progress,
 * sort settings and the HTTP client. Caller-owned lists and flags are left as they are.
 * getActiveServerUrl() and its two aliases choose between localServerUrl and hostName according to
 * useAltServer.
 */
package ch.penta.securebox;

import android.content.ContentResolver;

import ch.penta.securebox.activity.MainActivity;
import ch.penta.securebox.components.SyncStatusSnackbar;
import ch.penta.securebox.keyvalue.KeyValue;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.offline.DownloadFileTask;

import com.google.firebase.analytics.FirebaseAnalytics;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class AppState {
    public MediaSync mediaSync;
    public MainActivity mainActivity;
    public String mediaSyncStorePath;
    public String serverNeedsUpdate;
    public String teamFolderAccount;
    public String appVersionCode;
    public AccountProperties currentAccount;
    public String basePath;
    public String screenDensity;
    public String screenWidth;
    public String packageName;
    public String mediaSyncExceptionShort;
    public String mediaSyncExceptionLong;
    public boolean busy;
    public boolean disableEdit;
    public String remoteClientId;
    public boolean rmcEnabled = false;
    public SortMode sortMode;
    public SortOrder sortOrder;
    public boolean selectionMode;
    public boolean disableFavorites;
    /**
     * Created once and only cleared by reset(), so any reference held elsewhere sees the same
     * emptied list.
     */
    public ArrayList<OfflineFolder> offlineFolders = new ArrayList<>();
    public ArrayList<String> selectedFiles;
    public boolean disableOpenWith;
    public AccountList remoteCommands;
    public AccountList viewerImages;
    public LayoutType layoutType;
    public boolean localBrowsing;
    public boolean expectedPause;
    public String screenHeight;
    public boolean autoSync = false;
    public FileAction fileOperation;
    public long mediaSyncPercent;
    public int mediaSyncFilesLeft;
    public String teamFolderName;
    public boolean syncStatusHidden = false;
    public String hostName;
    public String accountName;
    public String serverUrl2;
    /**
     * Never touched by reset(), so paths added here outlive a session change.
     */
    public ArrayList<String> syncingPaths = new ArrayList<>();
    public boolean disableShare;
    public String enforceAuthentication;
    public FirebaseAnalytics analytics;
    public boolean useAltServer;
    public boolean pendingSync;
    public boolean mediaSyncRunning;
    public String mediaSyncFileName;
    public ContentResolver contentResolver;
    public boolean enforceLock;
    public Queue<DownloadFileTask> requestQueue;
    public SyncStatusSnackbar syncSnackbar;
    public ArrayList<KeyValue> syncingAccounts;
    public String filesDir;
    public String cacheDir;
    public String localServerUrl;
    /**
     * Not reset by reset(); it keeps counting across sessions.
     */
    public int runningDownloads = 0;
    public boolean lockCheckPending = false;
    /**
     * Replaced on every reset() with a client that has one-minute read and connect timeouts.
     */
    public OkHttpClient httpClient;
    /**
     * reset() swaps in a new empty list rather than clearing it, so a list already returned by
     * getSelectedEntries keeps its entries.
     */
    public ArrayList<AccountProperties> fileEntries;
    public String currentServerUrl;
    public boolean disableDownload;
    public boolean locked;
    public String serverAppVersion;
    public String networkFolderName;
    /**
     * Runs once, from AppStateHolder's initializer. syncingAccounts, requestQueue and layoutType
     * are set only here and survive reset().
     */
    private AppState() {
        syncingAccounts = new ArrayList<>();
        requestQueue = new LinkedList<>();
        // This default client lasts only until reset() at the end of the constructor replaces it.
        httpClient = new OkHttpClient();
        // Prevent form the reflection api.
        if (AppStateHolder.instance != null) {
            throw new IllegalStateException("Already instantiated");
        }

        layoutType = LayoutType.TABLET_LAYOUT;
        // Runs last so the session fields get their defaults and httpClient gets the timeout
        // configuration.
        reset();
    }

    /**
     * Returns "" after reset() until hostName or localServerUrl is assigned.
     */
    public String getActiveServerUrl() {
        // FileListLoader clears useAltServer after a successful relogin, so later calls return
        // hostName.
        if (useAltServer) {
            return localServerUrl;
        } else {
            return hostName;
        }
    }

    /**
     * getServerUrl and getUrl are plain aliases of getActiveServerUrl.
     */
    public String getServerUrl() { return getActiveServerUrl(); }
    public String getUrl() { return getActiveServerUrl(); }
    /**
     * Returns the live fileEntries list itself, so changes made by the caller change AppState.
     */
    public ArrayList<AccountProperties> getSelectedEntries() { return fileEntries; }

    /**
     * Leaves layoutType, syncingAccounts, requestQueue, syncingPaths, disableFavorites and similar
     * flags unchanged.
     */
    public void reset() {
        useAltServer = false;
        currentServerUrl = "";
        hostName = "";
        currentAccount = null;
        fileOperation = FileAction.NORMAL;
        localBrowsing = false;
        fileEntries = new ArrayList<>();
        selectedFiles = null;
        expectedPause = false;
        serverNeedsUpdate = null;
        remoteClientId = null;
        remoteCommands = null;
        rmcEnabled = false;
        mediaSyncFilesLeft = 0;
        mediaSyncRunning = false;
        mediaSyncFileName = null;
        mediaSyncStorePath = null;
        mediaSyncPercent = 0;
        mediaSyncExceptionShort = null;
        mediaSyncExceptionLong = null;
        // Cleared in place, not reassigned, so the list object created with the field stays the
        // one in use.
        offlineFolders.clear();
        viewerImages = null;
        sortMode = SortMode.SORT_ALPHA;
        sortOrder = SortOrder.ASCENDING;
        // Builds a fresh client on each reset, with one-minute read and connect timeouts and retry
        // on connection failure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(1, TimeUnit.MINUTES);
        builder.connectTimeout(1, TimeUnit.MINUTES);
        builder.retryOnConnectionFailure(true);
        httpClient = builder.build();
    }

    /**
     * Static singleton instance
     */
    private static class AppStateHolder {
        /**
         * Static singleton instance of AppState.
         */
        private static final AppState instance = new AppState();
    }

    /**
     * Returns the singleton instance
     */
    public static AppState getInstance() {
        // Java class initialization runs AppStateHolder's initializer exactly once, on this first
        // call, and across threads.
        return AppStateHolder.instance;
    }
}
