/*
 * Adds an offline folder and fills it with file records. On a background thread it inserts the
 * folder row and keeps the returned id. When started from a ServerActivity it shows the sync
 * snackbar, then asks the server for the folder's file list with itself as the callback. Each
 * response queues subdirectories and starts one InsertRecordTask per file, then requests the next
 * queued directory, so the tree is listed breadth first with one request at a time. Once the queue
 * is empty, whether after a response or a failure, sync starts. folderId, account, pendingDirs and
 * fileCount carry over across all callbacks, so one instance serves one folder.
 */
package ch.penta.securebox.offline.task;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.ViewGroup;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.model.OfflineRecord;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.retrofit.response.GetFileListResponse;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;
import ch.penta.securebox.util.OfflineSyncManager;
import ch.penta.securebox.util.PathUtils;
import ch.penta.securebox.util.ServiceRequests;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

public class AddOfflineFolderTask extends AsyncTask<OfflineFolder, Void, String> implements Callback<GetFileListResponse> {

    /**
     * get() returns null once the Context is collected; showProgress returns early in that case.
     */
    private final WeakReference<Context> contextRef;
    private AccountProperties account;
    /**
     * The row id returned by the folder insert. Every record inserted during the walk uses it as
     * its foreign key.
     */
    private long folderId;
    /**
     * A FIFO of (server URL, remote path) pairs still to list. offer appends and poll takes from
     * the head, which gives breadth-first order.
     */
    private Queue<Pair<String, String>> pendingDirs = new LinkedList<>();

    /**
     * Running total of files seen across all responses, never reset between directories. It picks
     * the plural progress message.
     */
    private int fileCount;


    public AddOfflineFolderTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    private void showRecordsStatus() {
        AppState.getInstance().syncSnackbar.setStatus(contextRef.get().getString(R.string.offline_files_status_records));
    }

    /**
     * Example: after responses with 3 and then 2 files, fileCount is 5, and the plural string is
     * chosen and formatted with 5. The cast assumes the Context is an Activity so the update can
     * be posted with runOnUiThread.
     */
    private void showProgress() {
        if (contextRef.get() == null)
            return;
        Resources res = contextRef.get().getResources();
        String msg = res.getQuantityString(R.plurals.offline_files_status_progress_getfiles, fileCount, fileCount);
        ((Activity) contextRef.get()).runOnUiThread(() -> {
            AppState.getInstance().syncSnackbar.setProgress(msg, null);
        });
    }

    @Override
    protected String doInBackground(OfflineFolder... folders) {
        // Only the first folder argument is used.
        OfflineFolder folder = folders[0];
        // The insert must come first, because onResponse reads folderId when building each record.
        folderId = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().insert(folder);
        Timber.e("Inserted new offline folder with path %1s. Adding records...", folder.getPath());

        // The autoSync flag and the snackbar are set only when the Context is a ServerActivity.
        if (contextRef.get() instanceof ServerActivity) {
            //Show snack bar for file synchronization
            AppState.getInstance().autoSync = true;
            OfflineSyncManager.showSyncStatus(((ViewGroup) ((ServerActivity) contextRef.get()).findViewById(android.R.id.content)));
            ((Activity) contextRef.get()).runOnUiThread(() -> {
                showRecordsStatus();
            });
        }

        //Make a request to get the list
        //of children file entries
        account = AppState.getInstance().currentAccount;
        // The request is asynchronous. doInBackground returns the path at once, while the walk
        // goes on in onResponse and onFailure.
        ServiceRequests.getFileList2(AppState.getInstance().getActiveServerUrl(), folder.getPath(), this);
        return folder.getPath();
    }


    @Override
    public void onResponse(Call<GetFileListResponse> call, Response<GetFileListResponse> response) {
        // Entries whose type equals "dir" are queued, and every other entry counts as a file. An
        // unsuccessful response or a null entry list adds nothing, but the walk still moves on to
        // the queue below.
        if (response.isSuccessful() && response.body().getEntries() != null) {
            for (Entry e : response.body().getEntries()) {
                if (e.getType().equals("dir")) {
                    // A subdirectory is queued with whichever server URL is active when its
                    // parent's response arrives.
                    pendingDirs.offer(new Pair<>(AppState.getInstance().getActiveServerUrl(), e.getPath()));
                } else {
                    fileCount++;
                    // Each file gets its own InsertRecordTask. The id of 0 lets the database
                    // assign the row id.
                    new InsertRecordTask(contextRef).execute(new OfflineRecord(0, e.getPath(),
                            PathUtils.getDisplayPath(e.getPath(), false, account),
                            folderId, e.getFullsize()));
                }
            }
            showProgress();
        }
        //request next pending directory if exists
        if (pendingDirs.size() > 0) {
            Pair<String, String> p = pendingDirs.poll();
            ServiceRequests.getFileList2(p.first, p.second, this);
        } else {
            //Creation of the offline directory is completed
            //start the sync process
            OfflineSyncManager.startSync(contextRef.get());

            if (contextRef.get() instanceof ServerActivity) {
                //Show snack bar for file synchronization
                OfflineSyncManager.showSyncStatus(((ViewGroup) ((ServerActivity) contextRef.get()).findViewById(android.R.id.content)));
            }
        }
    }

    @Override
    public void onFailure(Call<GetFileListResponse> call, Throwable t) {
        //request next pending directory if exists
        if (pendingDirs.size() > 0) {
            Pair<String, String> p = pendingDirs.poll();
            ServiceRequests.getFileList2(p.first, p.second, this);
        } else {
            //Creation of the offline directory is completed
            //start the sync process
            OfflineSyncManager.startSync(contextRef.get());

            if (contextRef.get() instanceof ServerActivity) {
                //Show snack bar for file synchronization
                OfflineSyncManager.showSyncStatus(((ViewGroup) ((ServerActivity) contextRef.get()).findViewById(android.R.id.content)));
            }
        }
        Timber.e("POST Request GetFileList FAILED : %s", t.getMessage());
    }
}
