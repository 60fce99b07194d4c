/*
 * Writes the passed folder's fields back through the folder DAO on a background thread and logs
 * its path.
 */
package ch.penta.securebox.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class UpdateFolderTask extends AsyncTask<OfflineFolder, Void, String> {
    private WeakReference<Context> contextRef;

    public UpdateFolderTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected String doInBackground(OfflineFolder... folders) {
        OfflineFolder folder = folders[0];
        // Only the first folder argument is written. Its path is returned for the log line.
        OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().update(folder);
        return folder.getPath();
    }

    @Override
    protected void onPostExecute(String result) {
        Timber.e("Update offline folder with path : %s", result);
    }

}
