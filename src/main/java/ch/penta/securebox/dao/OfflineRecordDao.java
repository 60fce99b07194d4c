/*
 * Wraps Room access to OfflineRecord rows: insert, delete and update one record at a time, plus a
 * lookup of every record whose offlineFolderId is in a given set.
 */
package ch.penta.securebox.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import ch.penta.securebox.model.OfflineRecord;

@Dao
public interface OfflineRecordDao {
    @Insert
    void insert(OfflineRecord offlineRecord);

    @Delete
    void delete(OfflineRecord offlineRecord);

    @Update
    void update(OfflineRecord offlineRecord);

    @Query("SELECT * FROM OfflineRecord WHERE offlineFolderId IN (:folderIds)")
    OfflineRecord[] getByFolderIds(long[] folderIds);
}
