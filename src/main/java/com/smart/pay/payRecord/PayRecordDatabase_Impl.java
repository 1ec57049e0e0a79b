/*
 * Creates and checks the SQLite schema behind PayRecordDatabase and supplies its one PayRecordDAO.
 * The RoomOpenHelper delegate built in createOpenHelper creates the payRecord table on first open
 * and passes create and open events to registered callbacks. After a migration, it checks that the
 * table still has the expected columns. The invalidation tracker watches payRecord, clearAllTables
 * deletes every record, and getRecordDAO creates the DAO once and returns it from then on.
 */
package com.smart.pay.payRecord;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class PayRecordDatabase_Impl extends PayRecordDatabase {
  private volatile PayRecordDAO _payRecordDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 must equal the version on PayRecordDatabase; with the two hash strings after the
    // delegate it decides whether an existing file matches or needs migrating.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // tradeTime is the only nullable column, because the converted Date may be null; the money
        // fields are REAL NOT NULL and the flags INTEGER NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `payRecord` (`flowNum` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `inMoney` REAL NOT NULL, `outMoney` REAL NOT NULL, `tradeMoneyInName` REAL NOT NULL, `tradeMoneyActual` REAL NOT NULL, `upFlag` INTEGER NOT NULL, `tradeStatus` INTEGER NOT NULL, `tradeMedium` INTEGER NOT NULL, `tradeTime` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores this schema's identity hash in row 42; each later open compares it with the hash
        // given to RoomOpenHelper and fails if they differ.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"cffb4a89ec8033fbe50c2aa8a56ec9c2\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only payRecord is dropped; room_master_table is kept and rewritten when the tables are
        // created again.
        _db.execSQL("DROP TABLE IF EXISTS `payRecord`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callback was added to the builder.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Setting mDatabase first lets the tracker and onOpen callbacks that go through this
        // RoomDatabase use the open file.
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
        // Nine expected columns; the boolean marks NOT NULL, so only tradeTime has false, and the
        // last number marks flowNum as primary-key column 1.
        final HashMap<String, TableInfo.Column> _columnsPayRecord = new HashMap<String, TableInfo.Column>(9);
        _columnsPayRecord.put("flowNum", new TableInfo.Column("flowNum", "INTEGER", true, 1));
        _columnsPayRecord.put("inMoney", new TableInfo.Column("inMoney", "REAL", true, 0));
        _columnsPayRecord.put("outMoney", new TableInfo.Column("outMoney", "REAL", true, 0));
        _columnsPayRecord.put("tradeMoneyInName", new TableInfo.Column("tradeMoneyInName", "REAL", true, 0));
        _columnsPayRecord.put("tradeMoneyActual", new TableInfo.Column("tradeMoneyActual", "REAL", true, 0));
        _columnsPayRecord.put("upFlag", new TableInfo.Column("upFlag", "INTEGER", true, 0));
        _columnsPayRecord.put("tradeStatus", new TableInfo.Column("tradeStatus", "INTEGER", true, 0));
        _columnsPayRecord.put("tradeMedium", new TableInfo.Column("tradeMedium", "INTEGER", true, 0));
        _columnsPayRecord.put("tradeTime", new TableInfo.Column("tradeTime", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPayRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPayRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPayRecord = new TableInfo("payRecord", _columnsPayRecord, _foreignKeysPayRecord, _indicesPayRecord);
        final TableInfo _existingPayRecord = TableInfo.read(_db, "payRecord");
        // Any difference between the declared and found layout stops the open, and the message
        // shows both.
        if (! _infoPayRecord.equals(_existingPayRecord)) {
          throw new IllegalStateException("Migration didn't properly handle payRecord(com.smart.pay.payRecord.PayRecordEntity).\n"
                  + " Expected:\n" + _infoPayRecord + "\n"
                  + " Found:\n" + _existingPayRecord);
        }
      }
    }, "cffb4a89ec8033fbe50c2aa8a56ec9c2", "e83eff47f258d9c750cb85032434e8c6");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only payRecord is tracked, so observers are notified after writes to that table alone.
    return new InvalidationTracker(this, "payRecord");
  }

  @Override
  public void clearAllTables() {
    // PayRecordDatabase is built with allowMainThreadQueries, so this check lets main-thread calls
    // through instead of throwing.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `payRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full checkpoint copies write-ahead-log pages into the main file before VACUUM compacts
      // it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction; when the caller still holds an outer one,
      // endTransaction leaves it open and compaction is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PayRecordDAO getRecordDAO() {
    // Double-checked locking on a volatile field: the lock is taken only until the DAO exists, and
    // the inner check stops a second instance.
    if (_payRecordDAO != null) {
      return _payRecordDAO;
    } else {
      synchronized(this) {
        if(_payRecordDAO == null) {
          _payRecordDAO = new PayRecordDAO_Impl(this);
        }
        return _payRecordDAO;
      }
    }
  }
}
