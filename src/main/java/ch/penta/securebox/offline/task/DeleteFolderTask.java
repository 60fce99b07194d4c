/*
 * Deletes one offline folder on a background thread. It looks up the stored row id from the
 * folder's path, name and remote path, writes that id into the passed object, deletes the folder,
 * and logs the path.
 */
package ch.penta.securebox.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class DeleteFolderTask extends AsyncTask<OfflineFolder, Void, String> {

    private WeakReference<Context> contextRef;

    public DeleteFolderTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected String doInBackground(OfflineFolder... folders) {
        OfflineFolder folder = folders[0];
        // The id is resolved from three fields rather than taken from the argument. The passed
        // folder is changed in place: its id is overwritten before the delete.
        long id = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getIdByPath(folder.getPath(),
                folder.getName(), folder.getRemotePath());
        folder.setId(id);
        OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().delete(folder);
        return folder.getPath();
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs after doInBackground with the returned path.
        Timber.e("Deleted offline folder with path %1s", result);
    }

}
