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

import j.b_2;
import j.d_2;
import j.r;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Checks the sync permission of every offline folder of one account, issuing one request per
 * folder. GetFileListTask starts only after every folder has been answered successfully.
 */
public class AccessDetailsTask extends AsyncTask<Void, Void, Void> implements d_2<GetAccessDetailsResponse>
{
    private KeyValue account;
    private WeakReference<Context> contextRef;
    /**
     * Maps each outstanding call to its folder. Callbacks look the folder up by call, and an empty
     * map means all folders are done.
     */
    private HashMap<b_2, OfflineFolder> pendingFolders = new HashMap<>();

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
     * The call stays in pendingFolders on this path. So once any folder fails, this task never
     * starts GetFileListTask.
     */
    @Override public void F(b_2<GetAccessDetailsResponse> call, Throwable t)
    {
        String errorMessage = contextRef.get().getString(R.string.offline_files_status_access_details_failed, pendingFolders.get(call).getUserFriendlyPath());
        k.a.a.b("GET Request GetAccessDetails FAILED : %s", t == null ? errorMessage : t.getMessage());

        ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showErrorMessage(errorMessage));

        AppState.getInstance().syncSnackbar.dismiss();
    }

    @Override protected Void doInBackground(Void... args)
    {
        ((Activity) contextRef.get()).runOnUiThread(() -> showPermissionStatus());

        // An account with no offline folders sends no request. In that case GetFileListTask is
        // never started from here.
        for (OfflineFolder offlineFolder : OfflineFilesDatabase.getInstance(contextRef.get()).offlineRecordDao().getFolders(account.getKey(), account.getValue()))
        {
            pendingFolders.put(ServiceRequests.getAccessDetails2(account.getKey(), offlineFolder.getPath(), this), offlineFolder);
        }

        return null;
    }

    @Override public void y(b_2<GetAccessDetailsResponse> call, r<GetAccessDetailsResponse> response)
    {
        if (!response.f())
        {
            try
            {
                // An unsuccessful reply is routed to F exactly like a failed call.
                this.F(call, new Throwable(response.d().N()));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return;
        }

        OfflineFolder folderRecord = pendingFolders.get(call);

        // A reply without permission data is also handled as a failure.
        if (response.a().getPermission() == null)
        {
            F(call, null);
            return;
        }

        // The folder's record count mirrors the server's sync-enabled value. The database row is
        // only rewritten when that value changed.
        if (response.a().getPermission().getSyncEnabled() != folderRecord.getRecordCount())
        {
            folderRecord.setRecordCount(response.a().getPermission().getSyncEnabled());

            UpdateFolderTask task = new UpdateFolderTask(contextRef);
            task.execute(folderRecord);
        }

        k.a.a.b("Offline folder %1s is syncable : %2s", folderRecord.getUserFriendlyPath(), folderRecord.getRecordCount());

        // A value of 0 means sync is off for the folder. The user is told, but the folder still
        // counts as answered below.
        if (folderRecord.getRecordCount() == 0)
        {
            String errorMessage = contextRef.get().getString(R.string.offline_files_status_failed_permission, folderRecord.getUserFriendlyPath());

            ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showErrorMessage(errorMessage));
        }

        // Removing the call marks this folder done. The last answer to arrive starts the file
        // listing for the account.
        pendingFolders.remove(call);

        if (pendingFolders.size() == 0)
        {
            GetFileListTask accountTask = new GetFileListTask(contextRef);
            accountTask.execute(account);
        }
    }

}
