/*
 * Writes one OfflineRecord back through the record DAO on a background thread and logs its path.
 */
package ch.penta.securebox.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.model.OfflineRecord;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class UpdateRecordTask extends AsyncTask<OfflineRecord, Void, String> {
    private WeakReference<Context> contextRef;

    public UpdateRecordTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected String doInBackground(OfflineRecord... records) {
        OfflineRecord record = records[0];
        // The update in OfflineRecordDaoImpl rewrites all five columns where id equals the
        // record's own id. A record whose id matches no row changes nothing.
        OfflineFilesDatabase.getInstance(contextRef.get()).offlineRecordDao().update(record);
        return record.getPath();
    }

    @Override
    protected void onPostExecute(String result) {
        Timber.e("Update offline record with path : %s", result);
    }
}
