/*
 * Loads the offline folders belonging to one server and account on a background thread. It
 * replaces AppState's shared offlineFolders list with them and logs the count. Unlike
 * LoadAllFoldersTask, it filters the folders with the key and value of the KeyValue it is given.
 */
package ch.penta.securebox.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.AppState;
import ch.penta.securebox.keyvalue.KeyValue;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import timber.log.Timber;

public class LoadFoldersTask extends AsyncTask<KeyValue, Void, Integer> {

    private WeakReference<Context> contextRef;

    public LoadFoldersTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected Integer doInBackground(KeyValue... keyValues) {
        // Only the first KeyValue is read. Its key is passed to the query as the server id and its
        // value as the account.
        String serverId = keyValues[0].getKey();
        String account = keyValues[0].getValue();
        OfflineFolder[] folders = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getByServerAccount(serverId, account);
        // The shared list is replaced even when no folder matches, which leaves it empty rather
        // than unchanged.
        AppState.getInstance().offlineFolders = new ArrayList<>(Arrays.asList(folders));
        return folders.length;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Timber.e("Found %1s offline directories", result);
    }
}
