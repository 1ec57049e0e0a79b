/*
 * Concrete Room database behind BankBizDatabase. createOpenHelper sets up a RoomOpenHelper
 * delegate that creates, drops and checks the single loadRecord table at schema version 1, and
 * that forwards create and open events to registered callbacks. The invalidation tracker watches
 * the same table. clearAllTables empties it inside a transaction, then checkpoints and vacuums the
 * file. getRecordDAO builds one RecordDAO_Impl per database instance on first use.
 */
package com.smart.loadmoney.record;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class BankBizDatabase_Impl extends BankBizDatabase {
  /**
   * volatile, so the unlocked first read in getRecordDAO sees a fully built DAO.
   */
  private volatile RecordDAO _recordDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 here must agree with the version in the @Database annotation on BankBizDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Columns follow LoadRecordEntity: primitive fields are NOT NULL, object fields may be
        // null, and flowNum auto-increments.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `loadRecord` (`flowNum` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `macID` TEXT, `personID` TEXT, `personNum` TEXT, `bankAccount` TEXT, `amountInYuan` REAL NOT NULL, `tradeTime` TEXT, `tradeFlag` INTEGER NOT NULL, `upFlag` INTEGER NOT NULL, `bizTypeCode` TEXT, `tradeTypeCode` TEXT, `tradeMedium` INTEGER NOT NULL, `deviceFlowNum` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This is the same string passed to RoomOpenHelper below as the first hash; RoomOpenHelper
        // compares it with the stored value when it opens an existing file.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7960437cd64184066a2019ea40ddd502\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the entity table.
        _db.execSQL("DROP TABLE IF EXISTS `loadRecord`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open connection is stored and change tracking is set up before any registered
        // callback sees the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected layout of loadRecord; the last Column argument is the position in the primary
        // key, 1 for flowNum and 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsLoadRecord = new HashMap<String, TableInfo.Column>(13);
        _columnsLoadRecord.put("flowNum", new TableInfo.Column("flowNum", "INTEGER", true, 1));
        _columnsLoadRecord.put("macID", new TableInfo.Column("macID", "TEXT", false, 0));
        _columnsLoadRecord.put("personID", new TableInfo.Column("personID", "TEXT", false, 0));
        _columnsLoadRecord.put("personNum", new TableInfo.Column("personNum", "TEXT", false, 0));
        _columnsLoadRecord.put("bankAccount", new TableInfo.Column("bankAccount", "TEXT", false, 0));
        _columnsLoadRecord.put("amountInYuan", new TableInfo.Column("amountInYuan", "REAL", true, 0));
        _columnsLoadRecord.put("tradeTime", new TableInfo.Column("tradeTime", "TEXT", false, 0));
        _columnsLoadRecord.put("tradeFlag", new TableInfo.Column("tradeFlag", "INTEGER", true, 0));
        _columnsLoadRecord.put("upFlag", new TableInfo.Column("upFlag", "INTEGER", true, 0));
        _columnsLoadRecord.put("bizTypeCode", new TableInfo.Column("bizTypeCode", "TEXT", false, 0));
        _columnsLoadRecord.put("tradeTypeCode", new TableInfo.Column("tradeTypeCode", "TEXT", false, 0));
        _columnsLoadRecord.put("tradeMedium", new TableInfo.Column("tradeMedium", "INTEGER", true, 0));
        _columnsLoadRecord.put("deviceFlowNum", new TableInfo.Column("deviceFlowNum", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLoadRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLoadRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLoadRecord = new TableInfo("loadRecord", _columnsLoadRecord, _foreignKeysLoadRecord, _indicesLoadRecord);
        final TableInfo _existingLoadRecord = TableInfo.read(_db, "loadRecord");
        // Any difference in columns, types, nullability, foreign keys or indices between the
        // expected and the on-disk table stops the open, with both descriptions in the message.
        if (! _infoLoadRecord.equals(_existingLoadRecord)) {
          throw new IllegalStateException("Migration didn't properly handle loadRecord(com.smart.loadmoney.record.LoadRecordEntity).\n"
                  + " Expected:\n" + _infoLoadRecord + "\n"
                  + " Found:\n" + _existingLoadRecord);
        }
      }
    }, "7960437cd64184066a2019ea40ddd502", "d78c8a4de0bfc928db0a14b14960668d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Change notifications are raised only for writes to loadRecord.
    return new InvalidationTracker(this, "loadRecord");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, even though the builder allows DAO queries there.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `loadRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether or not the delete succeeded; the checkpoint
      // writes the WAL back into the main file before space is reclaimed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM can't run inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RecordDAO getRecordDAO() {
    // Returns without locking once the DAO exists; the second check inside the lock stops two
    // threads from each creating one.
    if (_recordDAO != null) {
      return _recordDAO;
    } else {
      synchronized(this) {
        if(_recordDAO == null) {
          _recordDAO = new RecordDAO_Impl(this);
        }
        return _recordDAO;
      }
    }
  }
}
