/*
 * Collects the remote and local entries of every offline folder that the database holds for one
 * account, then starts FolderSyncTask with both lists. Each folder starts one remote listing
 * request and one local listing through GetLocalFilesTask. Local subdirectories start further
 * local listings, while remote subdirectories are queued and requested one after another.
 * checkDone tests three records of outstanding work after completions, so whichever side finishes
 * last starts the sync. Directory entries are dropped from both result lists, leaving only files.
 */
package ch.penta.securebox.offline;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import ch.penta.securebox.R;
import ch.penta.securebox.AccountList;
import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.FileListLoader;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.offline.task.DeleteFolderTask;
import ch.penta.securebox.keyvalue.KeyValue;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.retrofit.response.GetFileListResponse;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;
import ch.penta.securebox.util.OfflineSyncManager;
import ch.penta.securebox.util.ServiceRequests;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import timber.log.Timber;

/**
 * For one account (key is the server url, value the username), this lists every offline folder
 * both remotely and locally and walks into subdirectories. When all work has finished, it hands
 * the remote entries and the local entries to FolderSyncTask.
 */
public class GetFileListTask extends AsyncTask<KeyValue, Void, Void> implements Callback<GetFileListResponse>, FileListLoader.FileListCallback {
    private WeakReference<Context> contextRef;
    private KeyValue keyValue;
    /**
     * Maps each outstanding remote call to the offline folder it lists, or to null for a queued
     * subdirectory; its size counts remote calls still awaited.
     */
    private HashMap<Call, OfflineFolder> pendingRequests = new HashMap<>();
    /**
     * Remote subdirectories not yet requested, as pairs of server url and remote path.
     */
    private Queue<Pair<String, String>> pendingDirs = new LinkedList<>();
    /**
     * Local listings started but not yet delivered to onFileListComplete.
     */
    private int pendingCount = 0;
    private List<Entry> entries = new ArrayList<>();
    private AccountList localEntries = new AccountList();

    GetFileListTask(WeakReference<Context> context) {
        contextRef = context;
    }

    /**
     * FolderSyncTask starts only when no local listing, remote call or queued subdirectory is
     * left.
     */
    private void checkDone() {
        if (pendingCount == 0 && pendingRequests.size() == 0 && pendingDirs.size() == 0) {
            new FolderSyncTask(contextRef, entries, localEntries).execute(keyValue);
        }
    }

    private void listDirectory(String path, boolean isFullPath) {
        GetLocalFilesTask glfTask = new GetLocalFilesTask(contextRef, this);
        if (isFullPath) {
            glfTask.execute(path);
        } else {
            String url = this.keyValue.getKey();
            url = url.replace("http://","").replace("https://","");
            url = contextRef.get().getFilesDir().getPath() + "/" + url + " (" + this.keyValue.getValue() + ")";
            File f = new File(url);
            String pathGet = f.getPath() + "/" + path;

            glfTask.execute(pathGet);
        }
    }

    private void showRecordsStatus() {
        AppState.getInstance().syncSnackbar.showStatus(contextRef.get().getString(R.string.offline_files_status_records));
    }

    private void showListFailed() {
        AppState.getInstance().syncSnackbar.showError(contextRef.get().getString(R.string.offline_files_status_failed_list));
    }

    private void updateProgress() {
        if (contextRef.get() == null) {
            return;
        }

        // The number of remote file entries collected so far picks the plural form and fills the
        // message.
        String message = contextRef.get().getResources().getQuantityString(R.plurals.offline_files_status_progress_getfiles, entries.size(), entries.size());
        ((Activity)contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showProgress(message, null));
    }

    @Override
    public void onFailure(Call<GetFileListResponse> call, Throwable throwable) {
        Timber.e("POST Request GetFileList FAILED : %s", throwable.getMessage());

        ((Activity)contextRef.get()).runOnUiThread(() -> showListFailed());
        // The call stays pending, so no sync runs on an incomplete list (it would delete local
        // copies); the pair is reported finished instead, so the run does not wait on it.
        OfflineSyncManager.onSyncItemFinished(contextRef.get(), null, keyValue);
    }

    @Override
    protected Void doInBackground(KeyValue... keyValues) {
        ((Activity)contextRef.get()).runOnUiThread(() -> showRecordsStatus());
        // Stored first, because listDirectory and onResponse read the account from it.
        keyValue = keyValues[0];

        String url = keyValues[0].getKey();
        String username = keyValues[0].getValue();

        List<OfflineFolder> folders = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getOfflineFolders(url, username);
        for (OfflineFolder folder : folders) {
            Call call = ServiceRequests.getFileList2(url, folder.getPath(), this);
            pendingRequests.put(call, folder);
            // Counted before the local listing starts, so pending local work is never
            // under-counted when it completes.
            pendingCount++;

            // The user-friendly path is passed as the path, relative to the account folder.
            listDirectory(folder.getUserFriendlyPath(), false);
        }

        return null;
    }

    /**
     * Called once per finished local listing. Worked case: a listing with two subdirectories and
     * three files raises pendingCount from 1 to 3 in the loop and lowers it to 2 at the end, and
     * the three files join localEntries.
     */
    @Override
    public void onFileListComplete(boolean success, FileListLoader fileListLoader) {
        if (fileListLoader != null && fileListLoader.fileList.size() > 0) {
            Iterator<AccountProperties> itr = fileListLoader.fileList.iterator();

            while (itr.hasNext()) {
                HashMap<String, String> fileInfo = itr.next();
                String entryType = fileInfo.get("type");
                if (entryType.equals("dir")) {
                    // Removed so only files reach localEntries; the subdirectory is listed by its
                    // own task with its full path.
                    itr.remove();
                    pendingCount++;
                    listDirectory(fileInfo.get("path"), true);
                }
            }

            localEntries.addAll(fileListLoader.fileList);
            updateProgress();
        }

        pendingCount--;
        checkDone();
    }

    /**
     * For a configured folder, an empty result removes it from offline sync and deletes its local
     * copy; for a subdirectory request, whose map value is null, an empty result changes nothing.
     */
    @Override
    public void onResponse(Call<GetFileListResponse> call, Response<GetFileListResponse> response) {
        if (!response.isSuccessful()) {
            try {
                onFailure(call, new Throwable(response.errorBody().string()));
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (response.body().getEntries() == null || response.body().getEntries().size() <= 0) {
            if (pendingRequests.get(call) != null) {
                String message = pendingRequests.get(call).getUserFriendlyPath() + " is empty, removing from offline folders";
                Timber.e(message);
                ((Activity)contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showError(message));

                OfflineFolder unsyncFolder = pendingRequests.get(call);

                // DeleteFolderTask runs even when offlineFolders is null.
                if (AppState.getInstance().offlineFolders != null) {
                    OfflineSyncManager.removeEntry(unsyncFolder.getPath(), unsyncFolder.getName(), unsyncFolder.getRemotePath());
                }

                new DeleteFolderTask(contextRef).execute(pendingRequests.get(call));
            }
        } else {
            Iterator<Entry> itr = response.body().getEntries().iterator();

            while (itr.hasNext()) {
                Entry entry = itr.next();
                String entryType = entry.getType();
                if (entryType.equals("dir")) {
                    pendingDirs.offer(new Pair<>(keyValue.getKey(), entry.getPath()));
                    // Directories are queued and taken out of the response list, so entries holds
                    // files only.
                    itr.remove();
                }
            }

            entries.addAll(response.body().getEntries());
            updateProgress();
        }

        pendingRequests.remove(call);

        // One queued subdirectory is requested per response. Worked case: a folder with
        // subdirectories A and B queues both and requests A; A's response requests B; B's
        // response, with the queue empty, calls checkDone.
        if (pendingDirs.size() > 0) {
            Pair<String, String> requestInfo = pendingDirs.poll();
            Call newCall = ServiceRequests.getFileList2(requestInfo.first, requestInfo.second, this);
            // Stored with a null folder, so the call counts as pending and an empty result never
            // deletes anything.
            pendingRequests.put(newCall, null);
        } else {
            checkDone();
        }
    }
}
