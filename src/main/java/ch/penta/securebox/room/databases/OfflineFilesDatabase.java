/*
 * Declares the Room database that holds OfflineRecord and OfflineFolder rows and exposes one DAO
 * for each. It caches a single instance built on the first call to getInstance, and later calls
 * return that instance and ignore their context.
 */
package ch.penta.securebox.room.databases;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import ch.penta.securebox.converters.DateConverters;
import ch.penta.securebox.converters.SyncTypeConverters;
import ch.penta.securebox.dao.OfflineFolderDao;
import ch.penta.securebox.dao.OfflineRecordDao;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.model.OfflineRecord;

@Database(
        entities = {
                OfflineRecord.class,
                OfflineFolder.class
        },
        exportSchema = false,
        version = 1
)
@TypeConverters({DateConverters.class, SyncTypeConverters.class})
public abstract class OfflineFilesDatabase extends RoomDatabase {
    public abstract OfflineFolderDao offlineFolderDao();

    public abstract OfflineRecordDao offlineRecordDao();

    private static OfflineFilesDatabase instance;

    public static OfflineFilesDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the cached database from holding on to a shorter-lived
            // component, and TRUNCATE selects SQLite's rollback journal instead of write-ahead
            // logging.
            instance = Room.databaseBuilder(context.getApplicationContext(),
                    OfflineFilesDatabase.class, "offline_files")
                    .setJournalMode(JournalMode.TRUNCATE)
                    .build();
        }

        return instance;
    }

}
