/*
 * Deletes every offline folder row through the folder DAO on a background thread, then logs that
 * it finished. Because of the cascading foreign key on OfflineRecord, the records of those folders
 * are removed with them.
 */
package ch.penta.securebox.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class DeleteAllFoldersTask extends AsyncTask<Void, Void, Void> {

    /**
     * The Context is used only to reach the database singleton in doInBackground.
     */
    private final WeakReference<Context> contextRef;

    public DeleteAllFoldersTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().deleteAll();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Timber.e("Deleted all offline folders");
    }
}
