/*
 * Checks, for every offline folder of one server and account pair, whether the server still allows
 * syncing it. It starts the file listing once all folders have answered. doInBackground sends one
 * access-details request per folder and stores each call in pendingFolders, and Retrofit then
 * calls onResponse or onFailure for each call. onResponse saves the reported sync permission on
 * the folder, warns when it is zero, and starts GetFileListTask when it removes the last call. All
 * three methods synchronize on the task, so they never touch pendingFolders at the same time.
 */
package ch.penta.securebox.offline;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.offline.task.UpdateFolderTask;
import ch.penta.securebox.keyvalue.KeyValue;
import ch.penta.securebox.retrofit.response.GetAccessDetailsResponse;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;
import ch.penta.securebox.util.ServiceRequests;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import timber.log.Timber;

public class AccessDetailsTask extends AsyncTask<Void, Void, Void> implements Callback<GetAccessDetailsResponse>
{
    private KeyValue account;
    private WeakReference<Context> contextRef;
    /**
     * Maps each outstanding call to its folder. Callbacks look the folder up by call, and an empty
     * map means all folders are done. The calls are stored and answered under the task's lock, so
     * no answer is handled before its call is stored.
     */
    private HashMap<Call, OfflineFolder> pendingFolders = new HashMap<>();

    /**
     * The key of account is the server and its value the account name, as used by the database
     * query and the requests below.
     */
    AccessDetailsTask(WeakReference<Context> contextRef, KeyValue account)
    {
        this.contextRef = contextRef;
        this.account = account;
    }

    private void showPermissionStatus()
    {
        AppState.getInstance().syncSnackbar.showMessage(contextRef.get().getString(R.string.offline_files_status_permission));
    }

    /**
     * Shows an error for the folder tied to this call. t is null when a successful reply carried
     * no permission, and then the built message is logged in its place.
     */
    @Override public synchronized void onFailure(Call<GetAccessDetailsResponse> call, Throwable t)
    {
        String errorMessage = contextRef.get().getString(R.string.offline_files_status_access_details_failed, pendingFolders.get(call).getUserFriendlyPath());
        Timber.e("GET Request GetAccessDetails FAILED : %s", t == null ? errorMessage : t.getMessage());

        ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showErrorMessage(errorMessage));

        AppState.getInstance().syncSnackbar.dismiss();
    }

    /**
     * Holding the lock while every request is queued keeps each callback waiting until all calls
     * are in the map, so the map cannot empty after the first reply.
     */
    @Override protected synchronized Void doInBackground(Void... args)
    {
        ((Activity) contextRef.get()).runOnUiThread(() -> showPermissionStatus());

        for (OfflineFolder offlineFolder : OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getFolders(account.getKey(), account.getValue()))
        {
            pendingFolders.put(ServiceRequests.getAccessDetails2(account.getKey(), offlineFolder.getPath(), this), offlineFolder);
        }

        return null;
    }

    @Override public synchronized void onResponse(Call<GetAccessDetailsResponse> call, Response<GetAccessDetailsResponse> response)
    {
        if (!response.isSuccessful())
        {
            try
            {
                // An unsuccessful reply is routed to onFailure exactly like a failed call.
                this.onFailure(call, new Throwable(response.errorBody().string()));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return;
        }

        OfflineFolder folderRecord = pendingFolders.get(call);

        if (response.body().getPermission() == null)
        {
            onFailure(call, null);
            return;
        }

        // The folder's record count field holds the server's sync-enabled value, and a changed
        // value is saved through UpdateFolderTask.
        if (response.body().getPermission().getSyncEnabled() != folderRecord.getRecordCount())
        {
            folderRecord.setRecordCount(response.body().getPermission().getSyncEnabled());

            UpdateFolderTask task = new UpdateFolderTask(contextRef);
            task.execute(folderRecord);
        }

        Timber.e("Offline folder %1s is syncable : %2s", folderRecord.getUserFriendlyPath(), folderRecord.getRecordCount());

        // A zero value is shown to the user as a missing permission, and the folder still counts
        // as answered below.
        if (folderRecord.getRecordCount() == 0)
        {
            String errorMessage = contextRef.get().getString(R.string.offline_files_status_failed_permission, folderRecord.getUserFriendlyPath());

            ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showErrorMessage(errorMessage));
        }

        // Only this path removes a call. Example: with two folders, the first reply leaves one
        // entry, and the second empties the map and starts GetFileListTask once for the account.
        pendingFolders.remove(call);

        if (pendingFolders.size() == 0)
        {
            GetFileListTask accountTask = new GetFileListTask(contextRef);
            accountTask.execute(account);
        }
    }

}
