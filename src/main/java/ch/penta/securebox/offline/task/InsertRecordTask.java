/*
 * Inserts one OfflineRecord through the record DAO on a background thread and logs its path.
 * AddOfflineFolderTask starts one of these for each file it finds.
 */
package ch.penta.securebox.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.model.OfflineRecord;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class InsertRecordTask extends AsyncTask<OfflineRecord, Void, String> {

    private WeakReference<Context> contextRef;

    public InsertRecordTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected String doInBackground(OfflineRecord... records) {
        // Only the first record is used. With id 0 the database assigns a new row id, and
        // offlineFolderId must name an existing folder row to satisfy the foreign key.
        OfflineRecord record = records[0];
        OfflineFilesDatabase.getInstance(contextRef.get()).offlineRecordDao().insert(record);
        // The path is returned only so onPostExecute can log it.
        return record.getPath();
    }

    @Override
    protected void onPostExecute(String result) {
        Timber.e("Inserted offline record with path %s", result);
    }
}
