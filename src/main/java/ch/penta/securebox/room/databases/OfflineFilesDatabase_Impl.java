/*
 * Supplies the concrete OfflineFilesDatabase, where createOpenHelper wraps the schema for
 * OfflineRecord and OfflineFolder, the per-connection setup and a post-migration table check in a
 * RoomOpenHelper. createInvalidationTracker names the tables that observers watch. clearAllTables
 * empties both tables in one transaction and must run off the main thread. Each DAO getter builds
 * its implementation once from this database object and then keeps returning that same instance.
 */
package ch.penta.securebox.room.databases;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import ch.penta.securebox.dao.OfflineFolderDao;
import ch.penta.securebox.dao.OfflineFolderDaoImpl;
import ch.penta.securebox.dao.OfflineRecordDao;
import ch.penta.securebox.dao.OfflineRecordDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class OfflineFilesDatabase_Impl extends OfflineFilesDatabase {
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1 here matches the version in the @Database annotation.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // SQLite accepts this foreign key even though OfflineFolder is created two
                // statements later, because references are resolved only when rows change; ON
                // DELETE CASCADE removes a folder's records along with the folder.
                db.execSQL("CREATE TABLE IF NOT EXISTS `OfflineRecord` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `userFriendlyPath` TEXT, `offlineFolderId` INTEGER NOT NULL, `size` INTEGER NOT NULL, FOREIGN KEY(`offlineFolderId`) REFERENCES `OfflineFolder`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Indexing offlineFolderId lets lookups of a folder's records, the cascade delete
                // included, avoid a scan of the whole table.
                db.execSQL("CREATE  INDEX `index_OfflineRecord_offlineFolderId` ON `OfflineRecord` (`offlineFolderId`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `OfflineFolder` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `userFriendlyPath` TEXT, `server` TEXT, `account` TEXT, `syncType` INTEGER, `lastUpdated` INTEGER, `syncEnabled` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash stored here is the same literal passed to RoomOpenHelper below, so a
                // later open can compare the two; the two copies must stay identical.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a0e836b0d6e225d5af86a5af9a9e61f2\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `OfflineRecord`");
                db.execSQL("DROP TABLE IF EXISTS `OfflineFolder`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                mDatabase = db;
                db.execSQL("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            // Rebuilds the expected shape of each table and compares it with what TableInfo.read
            // finds on disk, throwing IllegalStateException with both shapes on any mismatch.
            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columnsOfflineRecord = new HashMap<String, TableInfo.Column>(5);
                // Column arguments are name, type, notNull and primary key position: id is
                // non-null at position 1, while path is nullable and its 0 means it is not part of
                // the key.
                _columnsOfflineRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsOfflineRecord.put("path", new TableInfo.Column("path", "TEXT", false, 0));
                _columnsOfflineRecord.put("userFriendlyPath", new TableInfo.Column("userFriendlyPath", "TEXT", false, 0));
                _columnsOfflineRecord.put("offlineFolderId", new TableInfo.Column("offlineFolderId", "INTEGER", true, 0));
                _columnsOfflineRecord.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineRecord = new HashSet<TableInfo.ForeignKey>(1);
                // Arguments are the referenced table, the on-delete action, the on-update action,
                // then the local and referenced columns, mirroring the FOREIGN KEY clause in
                // createAllTables.
                _foreignKeysOfflineRecord.add(new TableInfo.ForeignKey("OfflineFolder", "CASCADE", "NO ACTION", Arrays.asList("offlineFolderId"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesOfflineRecord = new HashSet<TableInfo.Index>(1);
                _indicesOfflineRecord.add(new TableInfo.Index("index_OfflineRecord_offlineFolderId", false, Arrays.asList("offlineFolderId")));
                final TableInfo _infoOfflineRecord = new TableInfo("OfflineRecord", _columnsOfflineRecord, _foreignKeysOfflineRecord, _indicesOfflineRecord);
                final TableInfo _existingOfflineRecord = TableInfo.read(db, "OfflineRecord");
                // A column, type, nullability or foreign key that differs from the CREATE
                // statement makes equals fail and stops the open here.
                if (!_infoOfflineRecord.equals(_existingOfflineRecord)) {
                    throw new IllegalStateException("Migration didn't properly handle OfflineRecord(ch.penta.securebox.room.entities.OfflineRecord).\n"
                            + " Expected:\n" + _infoOfflineRecord + "\n"
                            + " Found:\n" + _existingOfflineRecord);
                }
                final HashMap<String, TableInfo.Column> _columnsOfflineFolder = new HashMap<String, TableInfo.Column>(8);
                _columnsOfflineFolder.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsOfflineFolder.put("path", new TableInfo.Column("path", "TEXT", false, 0));
                _columnsOfflineFolder.put("userFriendlyPath", new TableInfo.Column("userFriendlyPath", "TEXT", false, 0));
                _columnsOfflineFolder.put("server", new TableInfo.Column("server", "TEXT", false, 0));
                _columnsOfflineFolder.put("account", new TableInfo.Column("account", "TEXT", false, 0));
                _columnsOfflineFolder.put("syncType", new TableInfo.Column("syncType", "INTEGER", false, 0));
                _columnsOfflineFolder.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", false, 0));
                _columnsOfflineFolder.put("syncEnabled", new TableInfo.Column("syncEnabled", "INTEGER", true, 0));
                // OfflineFolder declares no foreign keys or indices, so both expected sets start
                // empty.
                final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineFolder = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesOfflineFolder = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoOfflineFolder = new TableInfo("OfflineFolder", _columnsOfflineFolder, _foreignKeysOfflineFolder, _indicesOfflineFolder);
                final TableInfo _existingOfflineFolder = TableInfo.read(db, "OfflineFolder");
                if (!_infoOfflineFolder.equals(_existingOfflineFolder)) {
                    throw new IllegalStateException("Migration didn't properly handle OfflineFolder(ch.penta.securebox.room.entities.OfflineFolder).\n"
                            + " Expected:\n" + _infoOfflineFolder + "\n"
                            + " Found:\n" + _existingOfflineFolder);
                }
            }
        }, "a0e836b0d6e225d5af86a5af9a9e61f2", "6e8b0405c145bf3073a20378e60bf464");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Lists both tables so that observers of queries on them are told when either table is
        // written.
        return new InvalidationTracker(this, "OfflineRecord", "OfflineFolder");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // Deferring foreign key checks inside a transaction needs API 21; older versions switch them off instead
        boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (_supportsDeferForeignKeys) {
                // Deferral lasts only until this transaction ends, so the keys are checked once at
                // commit rather than after each delete.
                _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // Each DELETE removes every row but keeps the table, so the schema and the
            // room_master_table entry survive.
            _db.execSQL("DELETE FROM `OfflineRecord`");
            _db.execSQL("DELETE FROM `OfflineFolder`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction rolls the deletes back if setTransactionSuccessful was not reached,
            // and foreign keys are switched back on in either case.
            super.endTransaction();
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM fails inside a transaction, so it is skipped when the caller still holds an
            // outer one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Built on the first request by offlineFolderDao; volatile makes a fully constructed DAO
     * visible to other threads on the unlocked fast path.
     */
    private volatile OfflineFolderDao folderDao;

    @Override
    public OfflineFolderDao offlineFolderDao() {
        if (folderDao != null) {
            return folderDao;
        } else {
            // The second null check under the lock stops two racing threads from each creating a
            // DAO, so one instance serves every caller.
            synchronized (this) {
                if (folderDao == null) {
                    folderDao = new OfflineFolderDaoImpl(this);
                }
                return folderDao;
            }
        }
    }

    /**
     * Follows the same lazy, double-checked pattern as folderDao and creates OfflineRecordDaoImpl
     * on first use.
     */
    private volatile OfflineRecordDao recordDao;

    @Override
    public OfflineRecordDao offlineRecordDao() {
        if (recordDao != null) {
            return recordDao;
        } else {
            synchronized (this) {
                if (recordDao == null) {
                    recordDao = new OfflineRecordDaoImpl(this);
                }
                return recordDao;
            }
        }
    }
}
