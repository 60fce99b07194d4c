package ch.penta.securebox.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import ch.penta.securebox.util.OfflineSyncManager;

import java.util.Date;

@Entity
public class OfflineFolder {

    /**
     * With autoGenerate on a long, an id of 0 counts as unset when inserted, and the database
     * assigns the next row id. A primitive long can never be null whatever the annotation says.
     */
    @NonNull
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String path;
    private String userFriendlyPath;
    private String name;
    private String remotePath;
    private OfflineSyncManager.SyncMode type;

    private Date addedDate;
    /**
     * recordCount is an ordinary stored field; nothing in this class keeps it equal to the number
     * of OfflineRecord rows pointing at the folder.
     */
    private int recordCount;

    public OfflineFolder(@NonNull long id, String path, String userFriendlyPath, String name, String remotePath, OfflineSyncManager.SyncMode type, Date addedDate, int recordCount) {
        this.id = id;
        this.path = path;
        this.userFriendlyPath = userFriendlyPath;
        this.name = name;
        this.remotePath = remotePath;
        this.type = type;
        this.addedDate = addedDate;
        this.recordCount = recordCount;
    }

    /**
     * Lets a folder be built empty and filled through setters.
     */
    public OfflineFolder() {
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    @NonNull
    public long getId() {
        return id;
    }

    public Date getAddedDate() {
        return addedDate;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public OfflineSyncManager.SyncMode getType() {
        return type;
    }

    public String getUserFriendlyPath() {
        return userFriendlyPath;
    }

    public void setId(@NonNull long id) {
        this.id = id;
    }

    public void setAddedDate(Date addedDate) {
        this.addedDate = addedDate;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public void setType(OfflineSyncManager.SyncMode type) {
        this.type = type;
    }

    public void setUserFriendlyPath(String userFriendlyPath) {
        this.userFriendlyPath = userFriendlyPath;
    }
}
