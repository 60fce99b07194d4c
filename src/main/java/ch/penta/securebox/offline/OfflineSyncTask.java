/*
 * Starts an offline sync run across the accounts that have offline folders. doInBackground loads
 * their server and account pairs from the database. onPostExecute, on the UI thread, marks each
 * pair in AppState.syncingAccounts and starts an AccountLoginSyncTask for it.
 */
package ch.penta.securebox.offline;

import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.AppState;
import ch.penta.securebox.keyvalue.KeyValue;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;
import ch.penta.securebox.util.OfflineSyncManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import timber.log.Timber;

public class OfflineSyncTask extends AsyncTask<String, Void, List<KeyValue>>
{
    private WeakReference<Context> contextRef;


    public OfflineSyncTask(WeakReference<Context> contextRef)
    {
        this.contextRef = contextRef;
    }

    @Override protected List<KeyValue> doInBackground(String... args)
    {
        KeyValue[] keyValuePairs = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getAccounts();

        return new ArrayList<>(Arrays.asList(keyValuePairs));
    }

    @Override protected void onPostExecute(List<KeyValue> keyValuePairs)
    {
        Timber.e("Starting Offline Sync...");

        // With no accounts the run is reported finished right away, because no later task is
        // started that would do it.
        if (keyValuePairs.isEmpty())
        {
            OfflineSyncManager.onSyncItemFinished(contextRef.get(), null, null);
        }
        else
        {
            for (KeyValue account : keyValuePairs)
            {
                // FolderSyncTask removes the pair again once it starts syncing the pair's files.
                AppState.getInstance().syncingAccounts.add(account);
                new AccountLoginSyncTask(contextRef).execute(account);
            }
        }
    }


}
