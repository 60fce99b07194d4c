package ch.penta.securebox.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import ch.penta.securebox.converters.DateConverters;
import ch.penta.securebox.converters.SyncTypeConverters;
import ch.penta.securebox.keyvalue.KeyValue;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.model.OfflineRecord;
import ch.penta.securebox.util.OfflineSyncManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Room DAO for OfflineFolder rows, plus the record reads and writes the sync tasks make through it.
 * Columns map to the entity as server = name, account = remotePath, syncType = type, lastUpdated =
 * addedDate and syncEnabled = recordCount. Each write runs in its own transaction.
 */
public final class OfflineFolderDaoImpl implements OfflineFolderDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OfflineFolder> __insertionAdapterOfOfflineFolder;

  private final EntityDeletionOrUpdateAdapter<OfflineFolder> __deletionAdapterOfOfflineFolder;

  private final EntityDeletionOrUpdateAdapter<OfflineFolder> __updateAdapterOfOfflineFolder;

  private final EntityDeletionOrUpdateAdapter<OfflineRecord> __deletionAdapterOfOfflineRecord;

  private final EntityDeletionOrUpdateAdapter<OfflineRecord> __updateAdapterOfOfflineRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public OfflineFolderDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineFolder = new EntityInsertionAdapter<OfflineFolder>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets SQLite assign the key for a folder built with id 0.
        return "INSERT OR ABORT INTO `OfflineFolder`(`id`,`path`,`userFriendlyPath`,`server`,`account`,`syncType`,`lastUpdated`,`syncEnabled`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineFolder value) {
        bindOfflineFolder(stmt, value);
      }
    };
    this.__deletionAdapterOfOfflineFolder = new EntityDeletionOrUpdateAdapter<OfflineFolder>(__db) {
      @Override
      public String createQuery() {
        // The foreign key on OfflineRecord deletes the folder's records with it.
        return "DELETE FROM `OfflineFolder` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineFolder value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfOfflineFolder = new EntityDeletionOrUpdateAdapter<OfflineFolder>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `OfflineFolder` SET `id` = ?,`path` = ?,`userFriendlyPath` = ?,`server` = ?,`account` = ?,`syncType` = ?,`lastUpdated` = ?,`syncEnabled` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineFolder value) {
        bindOfflineFolder(stmt, value);
        stmt.bindLong(9, value.getId());
      }
    };
    this.__deletionAdapterOfOfflineRecord = new EntityDeletionOrUpdateAdapter<OfflineRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `OfflineRecord` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineRecord value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfOfflineRecord = new EntityDeletionOrUpdateAdapter<OfflineRecord>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `OfflineRecord` SET `id` = ?,`path` = ?,`userFriendlyPath` = ?,`offlineFolderId` = ?,`size` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineRecord value) {
        stmt.bindLong(1, value.getId());
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        if (value.getUserFriendlyPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserFriendlyPath());
        }
        stmt.bindLong(4, value.getOfflineFolderId());
        stmt.bindLong(5, value.getSize());
        stmt.bindLong(6, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM OfflineFolder";
      }
    };
  }

  /**
   * Binds the eight OfflineFolder columns at indexes 1 to 8, in table order.
   */
  private static void bindOfflineFolder(SupportSQLiteStatement stmt, OfflineFolder value) {
    stmt.bindLong(1, value.getId());
    bindString(stmt, 2, value.getPath());
    bindString(stmt, 3, value.getUserFriendlyPath());
    bindString(stmt, 4, value.getName());
    bindString(stmt, 5, value.getRemotePath());
    final Integer _tmpSyncType = SyncTypeConverters.fromSyncMode(value.getType());
    if (_tmpSyncType == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindLong(6, _tmpSyncType);
    }
    final Long _tmpLastUpdated = DateConverters.dateToTimestamp(value.getAddedDate());
    if (_tmpLastUpdated == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindLong(7, _tmpLastUpdated);
    }
    stmt.bindLong(8, value.getRecordCount());
  }

  private static void bindString(SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public long insert(OfflineFolder offlineFolder) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfOfflineFolder.insertAndReturnId(offlineFolder);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(OfflineFolder offlineFolder) {
    __db.beginTransaction();
    try {
      __updateAdapterOfOfflineFolder.handle(offlineFolder);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(OfflineFolder offlineFolder) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfOfflineFolder.handle(offlineFolder);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRecord(OfflineRecord offlineRecord) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfOfflineRecord.handle(offlineRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRecord(OfflineRecord offlineRecord) {
    __db.beginTransaction();
    try {
      __updateAdapterOfOfflineRecord.handle(offlineRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public OfflineFolder[] getAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM OfflineFolder", 0);
    return queryFolders(_statement).toArray(new OfflineFolder[0]);
  }

  @Override
  public long getIdByPath(String path, String name, String remotePath) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM OfflineFolder WHERE path = ? AND server = ? AND account = ?", 3);
    bindString(_statement, 1, path);
    bindString(_statement, 2, name);
    bindString(_statement, 3, remotePath);
    final Cursor _cursor = __db.query(_statement);
    try {
      // No matching folder gives 0, which no stored row has.
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OfflineFolder[] getByServerAccount(String server, String account) {
    return queryFolders(serverAccountQuery("SELECT * FROM OfflineFolder WHERE server = ? AND account = ?", server, account)).toArray(new OfflineFolder[0]);
  }

  @Override
  public OfflineFolder[] getFolders(String server, String account) {
    return queryFolders(serverAccountQuery("SELECT * FROM OfflineFolder WHERE server = ? AND account = ?", server, account)).toArray(new OfflineFolder[0]);
  }

  @Override
  public List<OfflineFolder> getOfflineFolders(String server, String account) {
    return queryFolders(serverAccountQuery("SELECT * FROM OfflineFolder WHERE server = ? AND account = ?", server, account));
  }

  @Override
  public long[] getFolderIds(String server, String account) {
    final RoomSQLiteQuery _statement = serverAccountQuery("SELECT id FROM OfflineFolder WHERE server = ? AND account = ?", server, account);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        _result[_index] = _cursor.getLong(0);
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public KeyValue[] getAccounts() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT DISTINCT server AS `key`, account AS `value` FROM OfflineFolder", 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      // One pair per distinct server and account, key = server, value = account.
      final KeyValue[] _result = new KeyValue[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final KeyValue _item = new KeyValue();
        _item.setKey(_cursor.getString(_cursorIndexOfKey));
        _item.setValue(_cursor.getString(_cursorIndexOfValue));
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Date findLastSyncDate(long folderId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT lastUpdated FROM OfflineFolder WHERE id = ?", 1);
    _statement.bindLong(1, folderId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // A folder never synced, or no folder with this id, gives null.
      final Date _result;
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = DateConverters.fromTimestamp(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OfflineSyncManager.SyncMode findSyncMode(long folderId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT syncType FROM OfflineFolder WHERE id = ?", 1);
    _statement.bindLong(1, folderId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final OfflineSyncManager.SyncMode _result;
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = SyncTypeConverters.toSyncMode(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateLastSync(long[] folderIds, Date date) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The date is bound at index 1 and the ids after it, one placeholder each.
    _stringBuilder.append("UPDATE OfflineFolder SET lastUpdated = ? WHERE id IN (");
    final int _inputSize = folderIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    final Long _tmp = DateConverters.dateToTimestamp(date);
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, _tmp);
    }
    int _argIndex = 2;
    for (long _item : folderIds) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public OfflineRecord[] getRecordsByIds(long[] folderIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM OfflineRecord WHERE offlineFolderId IN (");
    final int _inputSize = folderIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    for (long _item : folderIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
      final int _cursorIndexOfUserFriendlyPath = _cursor.getColumnIndexOrThrow("userFriendlyPath");
      final int _cursorIndexOfOfflineFolderId = _cursor.getColumnIndexOrThrow("offlineFolderId");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final OfflineRecord[] _result = new OfflineRecord[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final OfflineRecord _item_1 = new OfflineRecord();
        _item_1.setId(_cursor.getLong(_cursorIndexOfId));
        _item_1.setPath(_cursor.getString(_cursorIndexOfPath));
        _item_1.setUserFriendlyPath(_cursor.getString(_cursorIndexOfUserFriendlyPath));
        _item_1.setOfflineFolderId(_cursor.getLong(_cursorIndexOfOfflineFolderId));
        _item_1.setSize(_cursor.getLong(_cursorIndexOfSize));
        _result[_index] = _item_1;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private static RoomSQLiteQuery serverAccountQuery(String _sql, String server, String account) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    bindString(_statement, 1, server);
    bindString(_statement, 2, account);
    return _statement;
  }

  /**
   * Runs a SELECT * on OfflineFolder and reads every row into an OfflineFolder, in cursor order.
   * The statement is released afterwards.
   */
  private List<OfflineFolder> queryFolders(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
      final int _cursorIndexOfUserFriendlyPath = _cursor.getColumnIndexOrThrow("userFriendlyPath");
      final int _cursorIndexOfServer = _cursor.getColumnIndexOrThrow("server");
      final int _cursorIndexOfAccount = _cursor.getColumnIndexOrThrow("account");
      final int _cursorIndexOfSyncType = _cursor.getColumnIndexOrThrow("syncType");
      final int _cursorIndexOfLastUpdated = _cursor.getColumnIndexOrThrow("lastUpdated");
      final int _cursorIndexOfSyncEnabled = _cursor.getColumnIndexOrThrow("syncEnabled");
      final List<OfflineFolder> _result = new ArrayList<OfflineFolder>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OfflineFolder _item = new OfflineFolder();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setPath(_cursor.getString(_cursorIndexOfPath));
        _item.setUserFriendlyPath(_cursor.getString(_cursorIndexOfUserFriendlyPath));
        _item.setName(_cursor.getString(_cursorIndexOfServer));
        _item.setRemotePath(_cursor.getString(_cursorIndexOfAccount));
        final Integer _tmpSyncType;
        if (_cursor.isNull(_cursorIndexOfSyncType)) {
          _tmpSyncType = null;
        } else {
          _tmpSyncType = _cursor.getInt(_cursorIndexOfSyncType);
        }
        _item.setType(SyncTypeConverters.toSyncMode(_tmpSyncType));
        final Long _tmpLastUpdated;
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _tmpLastUpdated = null;
        } else {
          _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
        _item.setAddedDate(DateConverters.fromTimestamp(_tmpLastUpdated));
        _item.setRecordCount(_cursor.getInt(_cursorIndexOfSyncEnabled));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
