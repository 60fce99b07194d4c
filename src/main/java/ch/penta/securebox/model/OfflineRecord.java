package ch.penta.securebox.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * With CASCADE, deleting an OfflineFolder row removes every record whose offlineFolderId matches
 * it. When foreign keys are enforced, inserting a record whose folder id has no row fails.
 */
@Entity(foreignKeys = @ForeignKey(entity = OfflineFolder.class,
        parentColumns = "id",
        childColumns = "offlineFolderId",
        onDelete = ForeignKey.CASCADE),
        indices = {@Index(value = "offlineFolderId")})
public class OfflineRecord {

    // An id of 0 means not yet stored: the insert statement maps 0 to NULL so SQLite picks the
    // key.
    @NonNull
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String path;
    private String userFriendlyPath;
    private long offlineFolderId;
    private long size;

    // AddOfflineFolderTask calls this with id 0 for each newly found file.
    public OfflineRecord(@NonNull long id, String path, String userFriendlyPath, long offlineFolderId, long size) {
        this.id = id;
        this.path = path;
        this.userFriendlyPath = userFriendlyPath;
        this.offlineFolderId = offlineFolderId;
        this.size = size;
    }

    public OfflineRecord() {
    }

    @NonNull
    public long getId() {
        return id;
    }

    public long getOfflineFolderId() {
        return offlineFolderId;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getUserFriendlyPath() {
        return userFriendlyPath;
    }

    public void setId(@NonNull long id) {
        this.id = id;
    }

    public void setOfflineFolderId(long offlineFolderId) {
        this.offlineFolderId = offlineFolderId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUserFriendlyPath(String userFriendlyPath) {
        this.userFriendlyPath = userFriendlyPath;
    }
}
