/*
 * Reads every offline folder from the database on a background thread and replaces AppState's
 * shared offlineFolders list with a new ArrayList of them. It passes the count on for logging.
 */
package ch.penta.securebox.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.AppState;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import timber.log.Timber;

public class LoadAllFoldersTask extends AsyncTask<Void, Void, Integer> {

    private WeakReference<Context> contextRef;

    public LoadAllFoldersTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        OfflineFolder[] folders = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getAll();
        // A new list is assigned rather than the old one being changed, so code holding the
        // previous list keeps it. Copying Arrays.asList into an ArrayList makes the new list
        // resizable.
        AppState.getInstance().offlineFolders = new ArrayList<>(Arrays.asList(folders));
        return folders.length;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Example: with three stored folders this logs "Found 3 offline directories".
        Timber.e("Found %1s offline directories", result);
    }
}
