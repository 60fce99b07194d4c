/*
 * Stores and reads OfflineRecord rows in the OfflineRecord table through one RoomDatabase. The
 * constructor builds three statement adapters: one inserts a row, one deletes by id, and one
 * rewrites a whole row by id. insert, delete and update each run their adapter inside a
 * transaction on that database. getByFolderIds builds a SELECT with one placeholder per folder id,
 * binds the ids in order, and turns every cursor row into a new OfflineRecord, also inside a
 * transaction.
 */
package ch.penta.securebox.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import ch.penta.securebox.model.OfflineRecord;

public final class OfflineRecordDaoImpl implements OfflineRecordDao {
  /**
   * Every adapter is built against this database, and every public method opens and ends its
   * transaction on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OfflineRecord> __insertionAdapterOfOfflineRecord;

  private final EntityDeletionOrUpdateAdapter<OfflineRecord> __deletionAdapterOfOfflineRecord;

  private final EntityDeletionOrUpdateAdapter<OfflineRecord> __updateAdapterOfOfflineRecord;

  public OfflineRecordDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineRecord = new EntityInsertionAdapter<OfflineRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh key for the
        // autoGenerate column; a record built with id 0 gets a new row id, while a nonzero id is
        // stored as given and ABORT fails the statement if that id already exists.
        return "INSERT OR ABORT INTO `OfflineRecord`(`id`,`path`,`userFriendlyPath`,`offlineFolderId`,`size`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineRecord value) {
        // Bind slots follow the column list in the query: 1 id, 2 path, 3 userFriendlyPath, 4
        // offlineFolderId, 5 size.
        stmt.bindLong(1, value.getId());
        // A null path is stored as SQL NULL rather than bound as a string; userFriendlyPath below
        // gets the same treatment.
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
      }
    };
    this.__deletionAdapterOfOfflineRecord = new EntityDeletionOrUpdateAdapter<OfflineRecord>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched, so the other fields of the passed record play no part in the
        // delete.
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
        // id appears both in SET and in WHERE with the same value, so the row keeps its key; if no
        // row has that id, nothing changes.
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
        // Slot 6 is the WHERE id, bound from the same getter as slot 1.
        stmt.bindLong(6, value.getId());
      }
    };
  }

  @Override
  public void insert(OfflineRecord offlineRecord) {
    // If the adapter throws, setTransactionSuccessful is skipped, and endTransaction in the
    // finally block rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOfflineRecord.insert(offlineRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(OfflineRecord offlineRecord) {
    __db.beginTransaction();
    try {
      // handle binds the record's id into the DELETE.
      __deletionAdapterOfOfflineRecord.handle(offlineRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(OfflineRecord offlineRecord) {
    __db.beginTransaction();
    try {
      __updateAdapterOfOfflineRecord.handle(offlineRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public OfflineRecord[] getByFolderIds(long[] folderIds) {
    // Example: folderIds {4, 9} gives "...IN (?,?)", with 4 bound at index 1 and 9 at index 2. An
    // empty array gives "IN ()" with no bound arguments.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM OfflineRecord WHERE offlineFolderId IN (");
    final int _inputSize = folderIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Only the IN list adds arguments, so the count equals the number of ids.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (long _item : folderIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // setTransactionSuccessful is reached only after every row has been mapped. Any exception
    // skips it, and the outer finally still ends the transaction.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // Column positions are looked up once by name. getColumnIndexOrThrow throws
        // IllegalArgumentException if a column is absent.
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
        final int _cursorIndexOfUserFriendlyPath = _cursor.getColumnIndexOrThrow("userFriendlyPath");
        final int _cursorIndexOfOfflineFolderId = _cursor.getColumnIndexOrThrow("offlineFolderId");
        final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
        // The array is sized from getCount, so each row fills one slot in cursor order, with
        // _index advancing once per row.
        final OfflineRecord[] _result = new OfflineRecord[_cursor.getCount()];
        int _index = 0;
        while(_cursor.moveToNext()) {
          final OfflineRecord _item_1;
          _item_1 = new OfflineRecord();
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          _item_1.setId(_tmpId);
          final String _tmpPath;
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
          _item_1.setPath(_tmpPath);
          final String _tmpUserFriendlyPath;
          _tmpUserFriendlyPath = _cursor.getString(_cursorIndexOfUserFriendlyPath);
          _item_1.setUserFriendlyPath(_tmpUserFriendlyPath);
          final long _tmpOfflineFolderId;
          _tmpOfflineFolderId = _cursor.getLong(_cursorIndexOfOfflineFolderId);
          _item_1.setOfflineFolderId(_tmpOfflineFolderId);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          _item_1.setSize(_tmpSize);
          _result[_index] = _item_1;
          _index ++;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the query released back to RoomSQLiteQuery's pool even when
        // mapping throws.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }
}
