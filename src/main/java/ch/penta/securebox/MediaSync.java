/*
 * Uploads files from the device's camera folders to a configured server, one file at a time and in
 * chunks. startSync checks the preconditions, scans the local folders into localFiles, then starts
 * a chain of asynchronous HTTP requests whose replies all arrive in onResult, which reads each
 * request's message tag to pick the next request: system status, store folder check or create,
 * device folder check or create, then file list pages. After the remote listing, local files whose
 * names already appear remotely are dropped, and uploadNextFile hands each remaining path to a
 * FileUploadTask whose completion calls uploadNextFile again. Progress, file name and error text
 * are shared through AppState fields, and its mediaSyncRunning flag keeps two runs from
 * overlapping. A Timer calls startSync again after refusals, request failures and an emptied
 * upload list, and stopSync blocks both further checks and retries.
 */
package ch.penta.securebox;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;
import ch.penta.securebox.net.HttpRequestTask;
import ch.penta.securebox.util.AnalyticsEvents;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.PathUtils;

public class MediaSync implements HttpRequestTask.ResultListener {


    /**
     * Absolute paths of local files. After the diff it holds only the paths still to upload, and
     * uploads take paths from its front.
     */
    private Vector<String> localFiles;
    /**
     * Remote entries gathered across every file list page; the diff compares each entry's "name"
     * value with local file names.
     */
    private AccountList remoteFiles;
    /**
     * Base folder on the server, taken from the "mediasyncstorepath" value of the system status
     * reply.
     */
    private String storePath;
    /**
     * "OS" value from the system status reply; checkDeviceFolderExists uses it to pick the path
     * separator.
     */
    private String serverOs;
    private String pathSeparator; /* FOR Win32/Linux path separator */
    /**
     * The most recent request. Each request method replaces it before executing.
     */
    private HttpRequestTask currentRequest;
    /**
     * storePath plus separator plus owner name. It is the folder that is listed and the
     * destination of every upload.
     */
    private String devicePath;
    /**
     * Count of remote entries received so far, sent as the "start" of the next page. startSync
     * resets it to 0.
     */
    private int fileListOffset;
    /**
     * Set by stopSync and cleared only by startSync. While set, canSync refuses and scheduleSync
     * does nothing.
     */
    private boolean stopRequested;
    /**
     * Retry timer. scheduleSync replaces it, and cancelSyncTimer cancels it and sets it to null.
     */
    Timer syncTimer;

    /**
     * Built once, when the class loads, from the external storage root.
     */
    public static final String DCIM_CAMERA_PATH = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";

    static {

        hashKey(DCIM_CAMERA_PATH);
    }

    /**
     * The Timer made here has no task until scheduleSync replaces it.
     */
    public MediaSync() {

        syncTimer = new Timer();
        // mediaSyncRunning serves as the sync-in-progress flag that isSyncInProgress reports.
        AppState.getInstance().mediaSyncRunning = false;
    }

    /**
     * Asks for up to 5000 entries under devicePath, starting at fileListOffset. The reply returns
     * under MEDIA_SYNC_GET_FILE_LIST_TAG, which calls this again while more remain. For example,
     * 12000 remote files take pages starting at 0, 5000 and 10000.
     */
    private void requestFileList() {

        ServerAccount account = new ServerAccount(FileUtils.getMediaSyncTarget(AppState.getInstance().mainActivity));
        String url = account.getServer() + "/core/getfilelist";
        Timber.e(url);
        currentRequest = new HttpRequestTask(url, HttpMethod.POST, this);
        currentRequest.addParam("path", devicePath);
        currentRequest.addParam("start", Integer.toString(fileListOffset));
        currentRequest.addParam("limit", "5000");
        currentRequest.message = "MEDIA_SYNC_GET_FILE_LIST_TAG";
        currentRequest.execute();
    }

    /**
     * Lower-cases before hashing, so "DCIM/A.jpg" and "dcim/a.JPG" give the same key. The int hash
     * can be negative and is returned as decimal text, minus sign included.
     */
    public static String hashKey(String str) {
        int hash = str.toLowerCase().hashCode();
        return String.valueOf(hash);
    }

    /**
     * Checks run in order: stop request, sync enabled, sync target set, then Wi-Fi when Wi-Fi-only
     * is on. Each check after the first runs only if the earlier ones passed, so the exception
     * text comes from the first failing check. A stop request sets no exception text.
     */
    private boolean canSync() {
        boolean canSync = true;
        if (stopRequested) {
            // The stop request holds for every check until the next startSync clears it, so the
            // running upload chain ends at its next check.
            canSync = false;
            Timber.e("SYNC Stop REQUESTED");
        }

        if (canSync && !FileUtils.isMediaSyncEnabled(AppState.getInstance().mainActivity)) {
            canSync = false;
            Timber.e("SYNC is DISABLED");
            AppState.getInstance().mediaSyncExceptionShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_short);
            AppState.getInstance().mediaSyncExceptionLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_long);
        }

        if (canSync) {
            String syncTarget = FileUtils.getMediaSyncTarget(AppState.getInstance().mainActivity);
            if (syncTarget == null) {
                canSync = false;
                AppState.getInstance().mediaSyncExceptionShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_noserver_short);
                AppState.getInstance().mediaSyncExceptionLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_noserver_long);
            }
        }

        // The Wi-Fi-only setting is read even when an earlier check already failed, though it is
        // used only when canSync is still true.
        boolean wifiOnly = FileUtils.isMediaSyncWifiOnly(AppState.getInstance().mainActivity);
        if (canSync && wifiOnly) {
            if (!FileUtils.isWifiConnected(AppState.getInstance().mainActivity)) {
                canSync = false;
                Timber.e("SYNC - Not in WIFI");
                AppState.getInstance().mediaSyncExceptionShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_network_short);
                AppState.getInstance().mediaSyncExceptionLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_network_long);

            }
        }
        // Any refusal reschedules a retry (unless stopped) and resets the progress fields, so
        // callers only need to clear mediaSyncRunning themselves.
        if (!canSync) {
            scheduleSync();

            AppState.getInstance().mediaSyncFilesLeft = 0;
            AppState.getInstance().mediaSyncRunning = false;
            AppState.getInstance().mediaSyncFileName = "";
            AppState.getInstance().mediaSyncPercent = 0;
        }
        return canSync;
    }

    /**
     * Rebuilds localFiles on every call. A saved camera folder replaces the defaults completely.
     * Otherwise DCIM and Pictures/Screenshots are scanned, each only if it exists.
     */
    private void collectLocalMedia() {
        localFiles = new Vector<String>();
        SharedPreferences prefs = AppState.getInstance().mainActivity.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE);
        String folder = prefs.getString("MEDIA_SYNC_CAMERA_FOLDER", "");
        if (!PathUtils.isNullOrEmpty(folder)) {
            File cameraFolder = new File(folder);
            addFilesFrom(cameraFolder);
        } else {
            File dcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (dcimFolder.exists())
                addFilesFrom(dcimFolder);

            // Screenshots are looked up as a child folder of the public Pictures directory.
            File screenshotFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + "Screenshots");
            if (screenshotFolder.exists())
                addFilesFrom(screenshotFolder);
        }
    }

    /**
     * Adds the files directly inside folder, and the files one level down, to localFiles. The
     * .thumbnails child is skipped.
     */
    private void addFilesFrom(File folder) {
        // The leading slash still resolves to a child of folder, so this is folder/.thumbnails.
        File ignoreFolder = new File(folder, "/.thumbnails");
        File[] files = folder.listFiles();
        if (folder.isDirectory()) {
            for (int index = 0; index < files.length; index++) {
                if (!files[index].getAbsolutePath().equals(ignoreFolder.getAbsolutePath())) {
                    if (files[index].isDirectory()) {
                        // Only one directory level deep is scanned
                        File[] leftFiles = files[index].listFiles();
                        for (int i = 0; i < leftFiles.length; i++) {
                            if (leftFiles[i].isFile())
                                localFiles.add(leftFiles[i].getAbsolutePath());
                        }
                    } else if (files[index].isFile())
                        localFiles.add(files[index].getAbsolutePath());
                }
            }
        }
    }

    /**
     * The first run comes after 30 seconds, then again every 600000 ms (10 minutes). Each run
     * calls startSync, which returns at once while mediaSyncRunning is true.
     */
    private void scheduleSync() {
        // A stopped sync schedules no retry until startSync runs again.
        if (stopRequested)
            return;
        // Cancelling first leaves at most one retry timer live at a time.
        if (syncTimer != null)
            cancelSyncTimer();

        syncTimer = new Timer();
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                startSync();
            }
        }, 1000 * 30, 600000L);
    }

    /**
     * Setting the field to null lets scheduleSync and later calls tell that no timer is active.
     */
    private void cancelSyncTimer() {
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
    }

    /**
     * The reply returns under DOES_MEDIASYNC_STORE_FOLDER_EXIST_TAG. A result of "1" leads to the
     * device folder check, and any other result leads to createStoreFolder.
     */
    void checkStoreFolderExists() {

        ServerAccount account = new ServerAccount(FileUtils.getMediaSyncTarget(AppState.getInstance().mainActivity));
        String url = account.getServer() + "/app/explorer/fileexists";
        Timber.e(url);
        currentRequest = new HttpRequestTask(url, HttpMethod.POST, this);
        currentRequest.addParam("file", storePath);
        currentRequest.message = "DOES_MEDIASYNC_STORE_FOLDER_EXIST_TAG";
        currentRequest.execute();
    }

    /**
     * Sets devicePath before sending, and requestFileList, createDeviceFolder's follow-up and
     * streamFile all rely on it. With storePath "/sync" and the fallback name, devicePath becomes
     * "/sync/Android-B-M".
     */
    void checkDeviceFolderExists() {

        ServerAccount account = new ServerAccount(FileUtils.getMediaSyncTarget(AppState.getInstance().mainActivity));
        String url = account.getServer() + "/app/explorer/fileexists";
        String path_owner_name = getOwnerName();
        pathSeparator = "/";

        // The comparison ignores case, so "tonido_win32" also selects the backslash.
        if (serverOs.equalsIgnoreCase("TONIDO_WIN32"))
            pathSeparator = "\\";


        devicePath = storePath + pathSeparator + path_owner_name;
        Timber.e("Store Path check =  " + devicePath);

        currentRequest = new HttpRequestTask(url, HttpMethod.POST, this);
        currentRequest.addParam("file", devicePath);
        currentRequest.message = "DOES_MEDIASYNC_DEVICE_FOLDER_EXIST_TAG";
        currentRequest.execute();
    }

    /**
     * Creates the owner-name folder inside storePath. On success onResult goes straight to
     * uploadNextFile without a file list, so every collected local file is uploaded.
     */
    void createDeviceFolder() {

        ServerAccount account = new ServerAccount(FileUtils.getMediaSyncTarget(AppState.getInstance().mainActivity));
        String url = account.getServer() + "/app/explorer/createfolder";
        Timber.e(url);
        currentRequest = new HttpRequestTask(url, HttpMethod.POST, this);
        // Both path and name are URI-encoded before being added as parameters.
        String path = Uri.encode(storePath);
        currentRequest.addParam("path", path);
        currentRequest.addParam("name", Uri.encode(getOwnerName()));
        currentRequest.message = "CREATE_DEVICE_STORE_FOLDER_TAG";
        currentRequest.execute();
    }

    /**
     * Splits storePath into its parent and its last part. For "/srv/media/phone" that sends path
     * "/srv/media" (encoded) and name "phone". On success the device folder check follows.
     */
    void createStoreFolder() {
        ServerAccount account = new ServerAccount(FileUtils.getMediaSyncTarget(AppState.getInstance().mainActivity));
        String url = account.getServer() + "/app/explorer/createfolder";
        Timber.e(url);
        currentRequest = new HttpRequestTask(url, HttpMethod.POST, this);
        File storeFile = new File(storePath);
        String folderName = storeFile.getName();
        String destParent = storeFile.getParent();

        destParent = Uri.encode(destParent);
        currentRequest.addParam("path", destParent);
        currentRequest.addParam("name", Uri.encode(folderName));
        currentRequest.message = "CREATE_MEDIASYNC_STORE_FOLDER_TAG";
        currentRequest.execute();
    }

    /**
     * Entry point for both callers and the retry timer. mediaSyncRunning is set before the checks,
     * so a timer firing during a run skips.
     */
    public void startSync() {

        if (AppState.getInstance().mediaSyncRunning) {
            Timber.e("Sync already in progress. Skip");
            return;
        }
        // Clearing the stop request here is the only way to re-enable checks and retries after
        // stopSync.
        stopRequested = false;
        AppState.getInstance().mediaSyncRunning = true;
        if (!canSync()) {

            AppState.getInstance().mediaSyncRunning = false;
            return;
        }

        // If the scan finds nothing, the run ends here and no retry is scheduled from this path.
        collectLocalMedia();
        if (localFiles.size() == 0) {
            Timber.e("No local media found! Nothing to sync");
            AppState.getInstance().mediaSyncRunning = false;
            return;
        }

        // The conditions are checked again after the scan, and a refusal here schedules a retry as
        // the first one does.
        if (!canSync()) {

            AppState.getInstance().mediaSyncRunning = false;
            return;
        }
        AnalyticsEvents.logEvent("do_media_sync");
        // Paging state and the remote list are reset before the chain starts, so pages from an
        // earlier run are not reused.
        fileListOffset = 0;
        remoteFiles = new AccountList();
        requestSystemStatus();

    }

    /**
     * Returns "<profile display name> - <model>" when the device profile has a non-empty display
     * name, and "Android-<brand>-<model>" otherwise. Any exception during the profile query, such
     * as a null or empty cursor, falls back to the brand and model form.
     */
    String getOwnerName() {
        String ownerName = "Android" + "-" + Build.BRAND + "-" + Build.MODEL;
        try {
            String[] PROJECTION = new String[]{
                    ContactsContract.Profile._ID,
                    ContactsContract.Profile.DISPLAY_NAME,
            };

            ContentResolver cr = AppState.getInstance().mainActivity.getContentResolver();
            Cursor profile = cr.query(ContactsContract.Profile.CONTENT_URI, PROJECTION, null, null, null);
            profile.moveToFirst();
            String display_name = profile.getString(1);
            if (display_name != null && !display_name.isEmpty())
                ownerName = display_name + " - " + Build.MODEL;

        } catch (Exception e) {
            Timber.e("Exception: " + e.toString() + " Unable to get owner info. Using brand and model");
            ownerName = "Android" + "-" + Build.BRAND + "-" + Build.MODEL;
        }
        return ownerName;
    }

    /**
     * The reply returns under GET_SYSTEM_STATUS_TAG and gives serverOs, the server-side enable
     * flag and storePath.
     */
    void requestSystemStatus() {

        ServerAccount account = new ServerAccount(FileUtils.getMediaSyncTarget(AppState.getInstance().mainActivity));
        String url = account.getServer() + "/core/getsystemstatus";
        Timber.e(url);
        currentRequest = new HttpRequestTask(url, HttpMethod.GET, this);
        currentRequest.message = "GET_SYSTEM_STATUS_TAG";
        currentRequest.execute();
    }

    public boolean isSyncInProgress() {
        return AppState.getInstance().mediaSyncRunning;
    }

    /**
     * Every server reply comes back here, and the request's message tag picks the next step. The
     * chain runs: system status, store folder check or create, device folder check or create, file
     * list pages, diff, then one upload at a time. Only successful results are handled; a failed
     * request ends the chain here and schedules a retry.
     */
    @Override
    public void onResult(boolean resultOk, HttpRequestTask requestTask) {
        // Branches reached without a return fall through to the reset of mediaSyncRunning, which
        // ends the chain.
        if (resultOk) {
            String tag = requestTask.message;

            if (tag.equalsIgnoreCase("MEDIA_SYNC_GET_FILE_LIST_TAG")) {
                ResponseParser responseParser = new ResponseParser();
                int totalFiles = 0;
                try {
                    // The body is parsed for "entry" elements plus a meta record that carries the
                    // "total" count.
                    responseParser.parse(new ByteArrayInputStream(requestTask.responseBody.toByteArray()), "entry");
                    AccountProperties meta = responseParser.meta;
                    if (meta != null) {
                        totalFiles = Integer.parseInt(meta.get("total"));

                        if (totalFiles > 0) {
                            // Entries from every page add up in remoteFiles, and the offset
                            // advances by this page's size.
                            remoteFiles.addAll(responseParser.entries);
                            fileListOffset += responseParser.entries.size();
                            Timber.e("Start = " + fileListOffset + " Total = " + totalFiles);

                            // With total 12000 and 5000 entries per page, the offset reaches 5000
                            // and then 10000 and a further page is requested, and at 12000 the
                            // diff runs.
                            if (totalFiles > fileListOffset) {// More pages to parse
                                requestFileList();
                                // The chain goes on, so mediaSyncRunning stays true.
                                return;
                            } else { // Diff the list and upload diff files
                                // A local file is dropped if any remote name matches its file
                                // name, ignoring case. Folder and content are not compared, so two
                                // local files with the same name in different folders are both
                                // dropped by one remote match.
                                Vector<String> deltaList = new Vector<String>();
                                boolean fileFound;
                                for (int index = 0; index < localFiles.size(); index++) {
                                    // Android absolute paths use "/", so the text after the last
                                    // slash is the bare file name.
                                    int lastIndex = localFiles.get(index).lastIndexOf("/");
                                    String filename = localFiles.get(index).substring(lastIndex + 1);
                                    fileFound = false;
                                    for (int j = 0; j < remoteFiles.size(); j++) {
                                        if (remoteFiles.get(j).get("name").equalsIgnoreCase(filename)) {
                                            fileFound = true;

                                            break;
                                        }
                                    }
                                    if (!fileFound)
                                        deltaList.add(localFiles.get(index));
                                }
                                localFiles = deltaList;
                                uploadNextFile();
                                return;
                            }
                        } else {
                            Timber.e("REMOTE SIDE IS EMPTY. UPLOADING ALL LOCAL FILES");
                            uploadNextFile();
                            return;
                        }

                    } else {
                        Timber.e("Meta record not found!");
                        AppState.getInstance().mediaSyncRunning = false;
                    }

                } catch (Exception e) {
                    Timber.e(": onNetworkCallComplete: Tag= " + tag + ": Exception " + e.toString());
                }
                // Reached after a missing meta record or a parse exception. The chain ends here
                // with mediaSyncRunning cleared.
                AppState.getInstance().mediaSyncRunning = false;
            } else if (tag.equalsIgnoreCase("GET_SYSTEM_STATUS_TAG")) {
                ResponseParser responseParser = new ResponseParser();
                try {
                    responseParser.parse(new ByteArrayInputStream(requestTask.responseBody.toByteArray()), "status");
                    // The first "status" element carries the server settings.
                    AccountProperties status = responseParser.entries.get(0);
                    serverOs = status.get("OS");
                    String syncEnabled = status.get("mediasync");
                    // A missing "mediasync" value is handled the same as a disabled one: the run
                    // ends with the server-disabled message and a retry is scheduled.
                    if (syncEnabled == null) {
                        scheduleSync();

                        AppState.getInstance().mediaSyncFilesLeft = 0;
                        AppState.getInstance().mediaSyncRunning = false;
                        AppState.getInstance().mediaSyncFileName = "";
                        AppState.getInstance().mediaSyncPercent = 0;
                        AppState.getInstance().mediaSyncExceptionShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_short);
                        AppState.getInstance().mediaSyncExceptionLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_long);

                    } else if (Integer.parseInt(syncEnabled) > 0) {
                        String syncStorePath = status.get("mediasyncstorepath");
                        // An empty store path skips the return and falls through to clearing
                        // mediaSyncRunning.
                        if (syncStorePath.length() > 0) {
                            Timber.e(syncStorePath);
                            storePath = syncStorePath;
                            AppState.getInstance().mediaSyncStorePath = storePath;
                            checkStoreFolderExists();
                            // Returning here skips the reset below, so mediaSyncRunning stays true
                            // while the folder checks continue.
                            return;
                        }
                    } else {
                        scheduleSync();

                        AppState.getInstance().mediaSyncFilesLeft = 0;
                        AppState.getInstance().mediaSyncRunning = false;
                        AppState.getInstance().mediaSyncFileName = "";
                        AppState.getInstance().mediaSyncPercent = 0;
                        AppState.getInstance().mediaSyncExceptionShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_short);
                        AppState.getInstance().mediaSyncExceptionLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_long);
                    }
                } catch (Exception e) {
                    Timber.e(": onNetworkCallComplete: Tag= " + tag + ": Exception " + e.toString());
                }
                AppState.getInstance().mediaSyncRunning = false;
            } else if (tag.equalsIgnoreCase("DOES_MEDIASYNC_STORE_FOLDER_EXIST_TAG")) {
                // "1" in the result message means the folder exists.
                String result = FileUtils.parseResultMessage(requestTask);
                if (result.equalsIgnoreCase("1")) {
                    Timber.e("Media sync base folder " + storePath + " EXISTS");
                    checkDeviceFolderExists();
                } else {
                    Timber.e("Media sync base folder " + storePath + " does NOT EXIST");
                    createStoreFolder();
                }
            } else if (tag.equalsIgnoreCase("DOES_MEDIASYNC_DEVICE_FOLDER_EXIST_TAG")) {
                String result = FileUtils.parseResultMessage(requestTask);
                if (result.equalsIgnoreCase("1")) { //Exists
                    requestFileList();
                } else {  // Doesn't exist. Create the device folder
                    createDeviceFolder();
                }
            } else if (tag.equalsIgnoreCase("DOES_FILE_EXIST_TAG")) {
                boolean success = FileUtils.parseResultOk(requestTask);
                if (success) {
                    if (localFiles.size() > 0) {
                        String filepath = localFiles.remove(0);
                        String result = FileUtils.parseResultMessage(requestTask);
                        if (result.equalsIgnoreCase("1")) {
                            uploadNextFile();
                        } else {
                            new FileUploadTask().execute(filepath);
                        }
                    }
                }
            } else if (tag.equalsIgnoreCase("CREATE_MEDIASYNC_STORE_FOLDER_TAG")) {
                // A failed create ends the run with the folder-create error, prefixed by
                // storePath, and schedules a retry.
                boolean success = FileUtils.parseResultOk(requestTask);
                if (success) {
                    checkDeviceFolderExists();
                } else {
                    Timber.e("ERROR: Failed creating base store folder " + storePath);
                    Timber.e(requestTask.responseBody.toString());
                    scheduleSync();

                    AppState.getInstance().mediaSyncFilesLeft = 0;
                    AppState.getInstance().mediaSyncRunning = false;
                    AppState.getInstance().mediaSyncFileName = "";
                    AppState.getInstance().mediaSyncPercent = 0;
                    AppState.getInstance().mediaSyncExceptionShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_short);
                    AppState.getInstance().mediaSyncExceptionLong = storePath + " : " + AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_long);

                }
            } else if (tag.equalsIgnoreCase("CREATE_DEVICE_STORE_FOLDER_TAG")) {
                // A new device folder is empty, so uploading starts at once with the full local
                // list.
                boolean success = FileUtils.parseResultOk(requestTask);
                if (success) {
                    uploadNextFile();
                } else {
                    Timber.e(requestTask.responseBody.toString());
                    Timber.e("ERROR: Failed creating device store path " + getOwnerName());
                    scheduleSync();

                    AppState.getInstance().mediaSyncFilesLeft = 0;
                    AppState.getInstance().mediaSyncRunning = false;
                    AppState.getInstance().mediaSyncFileName = "";
                    AppState.getInstance().mediaSyncPercent = 0;
                    AppState.getInstance().mediaSyncExceptionShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_short);
                    AppState.getInstance().mediaSyncExceptionLong = getOwnerName() + " : " + AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_long);
                }
            }
        } else {
            // Any request that reports failure ends the chain and schedules a retry, whatever its
            // tag.
            AppState.getInstance().mediaSyncRunning = false;
            scheduleSync();
        }
    }

    /**
     * Cancels the retry timer so no timer restart overlaps the upload. canSync is checked before
     * each file, so a stop request or a lost Wi-Fi connection halts the run between files. An
     * empty list ends the run and schedules the next check.
     */
    void uploadNextFile() {
        cancelSyncTimer();
        Timber.e("Remaining files to process  =  " + localFiles.size());
        // mediaSyncFilesLeft shows the count of files still to process. "--" stands in until streamFile
        // sets the current file name.
        AppState.getInstance().mediaSyncFilesLeft = localFiles.size();
        AppState.getInstance().mediaSyncFileName = "--";

        if (!localFiles.isEmpty()) {
            if (canSync()) {
                AppState.getInstance().mediaSyncExceptionShort = null;
                AppState.getInstance().mediaSyncExceptionLong = null;

                // The path leaves the list before its upload, so a file whose upload fails is not
                // retried in this run.
                String filepath = localFiles.remove(0);
                AppState.getInstance().mediaSyncRunning = true;
                new FileUploadTask().execute(filepath);
            } else {
                AppState.getInstance().mediaSyncRunning = false;
                scheduleSync();
            }


        } else {
            AppState.getInstance().mediaSyncRunning = false;
            scheduleSync();
        }
    }

    /**
     * Streams one file on a background thread. onPostExecute then runs on the main thread and
     * continues the chain.
     */
    private class FileUploadTask extends AsyncTask<String, Void, Void> {
        String currentFile;


        /**
         * Sends one chunk as a multipart POST, with offset and completion passed in the query
         * string. It returns true for HTTP 200 with a message that is empty, "OK" or "Upload
         * Succeeded", and false for any other reply, an exception or a refused canSync.
         */
        private boolean sendChunk(String filename, String destPath, String completed, long offset, byte[] chunkPayload, int size) {
            if (!canSync()) return false;
            Timber.e("Sending chunk for file " + filename + " Offset =" + offset + " Size = " + size + " complete=" + completed);
            final String HYPHENS = "--";
            final String BOUNDARY = "TONIDO_ANDROID_BOUNDARY_12";
            final String CRLF = "\r\n";
            DataOutputStream request;
            ServerAccount account = new ServerAccount(FileUtils.getMediaSyncTarget(AppState.getInstance().mainActivity));
            // The server receives the destination folder URI-encoded, and zip expansion is turned
            // off.
            String fullPath = account.getServer() + "/upload?appname=explorer&path=" + Uri.encode(destPath) + "&expandzip=0";
            HttpURLConnection conn = null;
            StringBuffer dataSend = new StringBuffer();

            fullPath += "&offset=" + offset + "&complete=" + completed;

            try {
                // dataSend holds the closing boundary, CRLF "--" BOUNDARY "--" CRLF, which is
                // written after the payload.
                dataSend.append(CRLF)
                        .append(HYPHENS)
                        .append(BOUNDARY)
                        .append(HYPHENS)
                        .append(CRLF);

                URL url = new URL(fullPath);
                if (url.getProtocol().toLowerCase().equals("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
                // A connect timeout of 60 s and a read timeout of 120 s.
                conn.setConnectTimeout(1000 * 60 * 1);
                conn.setReadTimeout(1000 * 60 * 2);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + BOUNDARY);
                request = new DataOutputStream(conn.getOutputStream());
                request.writeBytes("--" + BOUNDARY);
                request.writeBytes("\r\n");
                // The file name is written as UTF-8 bytes, so names that are not ASCII reach the
                // server intact, unlike text passed to writeBytes.
                request.writeBytes("Content-Disposition: form-data;" + " name=\"androidupload\";" + " filename=\"");
                request.write(filename.getBytes("UTF-8"));
                request.writeBytes("\"");
                request.writeBytes(CRLF);
                request.writeBytes(CRLF);

                try {
                    // Only the first size bytes of the shared buffer are sent, because the last
                    // read may fill the buffer only partly.
                    request.write(chunkPayload, 0, size);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                request.writeBytes(dataSend.toString());
                request.flush();
                request.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {
                    String message = conn.getResponseMessage();
                    if (message.isEmpty()) {
                        Timber.e("Error uploading " + filename);
                        return true;
                    } else if (message.equalsIgnoreCase("OK")) {
                        return true;
                    } else if (message.equalsIgnoreCase("Upload Succeeded")) {
                        return true;
                    } else {
                        Timber.e("UPLOAD FAILED");
                        return false;
                    }


                } else {
                    return false;
                }
            } catch (Exception e) {
                Timber.e(" EXCEPTION Uploading File : " + e.toString());
                e.printStackTrace();
                return false;
            } finally {
                // The connection is released on every path, including the early returns.
                if (conn != null)
                    conn.disconnect();
            }

        }

        /**
         * Reads the file in 512 KB blocks and sends each one with the offset where it starts. For
         * a 1,200,000-byte file, chunks start at 0, 524288 and 1048576; the last holds 151424
         * bytes with complete "1", and the percent goes 43, 87, 100. A zero-length file sends no
         * chunk at all.
         */
        private void streamFile(String filePath) {
            File openFile = new File(filePath);
            final int MAX_BLOCK_LEN = 1024 * 512;
            // Setting the name here replaces the "--" placeholder from uploadNextFile.
            AppState.getInstance().mediaSyncRunning = true;
            AppState.getInstance().mediaSyncFileName = openFile.getName();

            String destPath = devicePath;
            Timber.e("MediaSync : " + filePath + "  ---> " + destPath);
            long totalFileLen = openFile.length();
            long offset = 0;
            FileInputStream inFile = null;
            try {
                inFile = new FileInputStream(openFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (inFile == null)
                return;
            try {
                byte[] buf = new byte[MAX_BLOCK_LEN];
                int len = 0;
                String completed = "0";
                while ((len = inFile.read(buf)) != -1) {
                    offset += len;
                    // Completion is flagged only when the running total reaches exactly the length
                    // measured before reading.
                    if (offset == totalFileLen) completed = "1";
                    if (!sendChunk(openFile.getName(), destPath, completed, offset - len, buf, len)) {
                        Timber.e("Failed streaming file!");
                        // The first refused chunk stops this file, and the rest of it is not sent.
                        break;
                    } else {
                        // Integer division on longs, so the percentage rounds down.
                        AppState.getInstance().mediaSyncPercent = (100 * offset) / totalFileLen;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                inFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        @Override
        protected Void doInBackground(String... params) {
            // Records the start time of the upload under MEDIA_SYNC_LAST_UPLOAD before streaming.
            // commit writes synchronously, which is acceptable on this background thread.
            currentFile = params[0];

            SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String time = s.format(new Date());
            SharedPreferences prefs = AppState.getInstance().mainActivity.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE);
            prefs.edit().putString("MEDIA_SYNC_LAST_UPLOAD", time).commit();

            streamFile(currentFile);
            return null;
        }




        /**
         * Runs whether or not every chunk was accepted, and moves the chain on to the next file.
         */
        @Override
        protected void onPostExecute(final Void result) {
            Timber.e("File " + currentFile + " uploaded succesfully");
            uploadNextFile();
        }

    }

    /**
     * Does not cancel a request or upload already in flight. sendChunk checks canSync before each
     * chunk, so streaming stops at the next chunk.
     */
    public void stopSync() {
        stopRequested = true;
        // The flag stays set, so the running chain ends at its next canSync; no retry is scheduled.
        cancelSyncTimer();
    }


}
