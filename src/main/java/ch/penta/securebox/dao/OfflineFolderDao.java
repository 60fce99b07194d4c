package ch.penta.securebox.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import ch.penta.securebox.keyvalue.KeyValue;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.model.OfflineRecord;
import ch.penta.securebox.util.OfflineSyncManager;

import java.util.Date;
import java.util.List;

/**
 * Queries on offline folders and the records that belong to them. The OfflineFolder table keeps the
 * folder's name in server, its remote path in account, its type in syncType, its added date in
 * lastUpdated and its record count (the sync-enabled flag) in syncEnabled.
 */
@Dao
public interface OfflineFolderDao {
    @Insert
    long insert(OfflineFolder offlineFolder);

    @Update
    void update(OfflineFolder offlineFolder);

    @Delete
    void delete(OfflineFolder offlineFolder);

    @Query("DELETE FROM OfflineFolder")
    void deleteAll();

    @Query("SELECT * FROM OfflineFolder")
    OfflineFolder[] getAll();

    @Query("SELECT id FROM OfflineFolder WHERE path = :path AND server = :name AND account = :remotePath")
    long getIdByPath(String path, String name, String remotePath);

    @Query("SELECT * FROM OfflineFolder WHERE server = :server AND account = :account")
    OfflineFolder[] getByServerAccount(String server, String account);

    @Query("SELECT * FROM OfflineFolder WHERE server = :server AND account = :account")
    OfflineFolder[] getFolders(String server, String account);

    @Query("SELECT * FROM OfflineFolder WHERE server = :server AND account = :account")
    List<OfflineFolder> getOfflineFolders(String server, String account);

    @Query("SELECT id FROM OfflineFolder WHERE server = :server AND account = :account")
    long[] getFolderIds(String server, String account);

    @Query("SELECT DISTINCT server AS `key`, account AS `value` FROM OfflineFolder")
    KeyValue[] getAccounts();

    @Query("SELECT lastUpdated FROM OfflineFolder WHERE id = :folderId")
    Date findLastSyncDate(long folderId);

    @Query("SELECT syncType FROM OfflineFolder WHERE id = :folderId")
    OfflineSyncManager.SyncMode findSyncMode(long folderId);

    @Query("UPDATE OfflineFolder SET lastUpdated = :date WHERE id IN (:folderIds)")
    void updateLastSync(long[] folderIds, Date date);

    @Query("SELECT * FROM OfflineRecord WHERE offlineFolderId IN (:folderIds)")
    OfflineRecord[] getRecordsByIds(long[] folderIds);

    @Delete
    void deleteRecord(OfflineRecord offlineRecord);

    @Update
    void updateRecord(OfflineRecord offlineRecord);
}
