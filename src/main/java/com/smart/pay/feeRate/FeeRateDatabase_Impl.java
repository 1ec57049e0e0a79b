/*
 * Creates and checks the SQLite schema behind FeeRateDatabase and hands out its one FeeRateDAO.
 * Room calls createOpenHelper when the database is built. The RoomOpenHelper delegate it installs
 * creates the feeRate table on first open and forwards create and open events to any registered
 * callbacks. After a migration, it also compares the live table layout with the expected one. The
 * invalidation tracker watches feeRate, clearAllTables empties it, and getFeeRateDAO lazily builds
 * one DAO that all callers of this database instance share.
 */
package com.smart.pay.feeRate;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class FeeRateDatabase_Impl extends FeeRateDatabase {
  private volatile FeeRateDAO _feeRateDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 given to Delegate is the schema version; RoomOpenHelper uses it with the two hash
    // strings after the delegate to decide whether an existing file matches this schema or must be
    // migrated.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types must agree with validateMigration below: String fields become nullable
        // TEXT, doubles REAL NOT NULL, ints INTEGER NOT NULL, and itemNum is an AUTOINCREMENT key,
        // so a row inserted without a key gets a rising number.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `feeRate` (`itemNum` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mealCategoryName` TEXT, `startTime` TEXT, `endTime` TEXT, `manageFeeRate` REAL NOT NULL, `boardFeeRate` REAL NOT NULL, `discountRate` REAL NOT NULL, `transportFeeRate` REAL NOT NULL, `transportFeeInFen` INTEGER NOT NULL, `cardType` INTEGER NOT NULL, `fixedAChargeAmountInFen` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 keeps this schema's identity hash; later opens read it back and compare it with
        // the hash passed to RoomOpenHelper, so the table cannot change without both values
        // changing, or opening fails.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"2dddc81ddb6368f83998da6fd8701b11\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only feeRate is dropped; room_master_table stays, and a rebuild overwrites its row
        // through INSERT OR REPLACE.
        _db.execSQL("DROP TABLE IF EXISTS `feeRate`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when the builder got no callbacks, hence the check before forwarding.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored first so the invalidation tracker and any onOpen callback
        // working through this RoomDatabase can reach it.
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
        // Builds the expected layout of feeRate; in each Column the boolean is NOT NULL and the
        // last number is the primary-key position, 1 only for itemNum.
        final HashMap<String, TableInfo.Column> _columnsFeeRate = new HashMap<String, TableInfo.Column>(11);
        _columnsFeeRate.put("itemNum", new TableInfo.Column("itemNum", "INTEGER", true, 1));
        _columnsFeeRate.put("mealCategoryName", new TableInfo.Column("mealCategoryName", "TEXT", false, 0));
        _columnsFeeRate.put("startTime", new TableInfo.Column("startTime", "TEXT", false, 0));
        _columnsFeeRate.put("endTime", new TableInfo.Column("endTime", "TEXT", false, 0));
        _columnsFeeRate.put("manageFeeRate", new TableInfo.Column("manageFeeRate", "REAL", true, 0));
        _columnsFeeRate.put("boardFeeRate", new TableInfo.Column("boardFeeRate", "REAL", true, 0));
        _columnsFeeRate.put("discountRate", new TableInfo.Column("discountRate", "REAL", true, 0));
        _columnsFeeRate.put("transportFeeRate", new TableInfo.Column("transportFeeRate", "REAL", true, 0));
        _columnsFeeRate.put("transportFeeInFen", new TableInfo.Column("transportFeeInFen", "INTEGER", true, 0));
        _columnsFeeRate.put("cardType", new TableInfo.Column("cardType", "INTEGER", true, 0));
        _columnsFeeRate.put("fixedAChargeAmountInFen", new TableInfo.Column("fixedAChargeAmountInFen", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeeRate = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeeRate = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeeRate = new TableInfo("feeRate", _columnsFeeRate, _foreignKeysFeeRate, _indicesFeeRate);
        final TableInfo _existingFeeRate = TableInfo.read(_db, "feeRate");
        // Any difference, such as a REAL column left nullable by a migration, stops the open and
        // prints both layouts.
        if (! _infoFeeRate.equals(_existingFeeRate)) {
          throw new IllegalStateException("Migration didn't properly handle feeRate(com.smart.pay.feeRate.FeeRateEntity).\n"
                  + " Expected:\n" + _infoFeeRate + "\n"
                  + " Found:\n" + _existingFeeRate);
        }
      }
    }, "2dddc81ddb6368f83998da6fd8701b11", "972193f93353c77a4191834c3b865eee");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers of feeRate are told after writes to it; no other table is tracked.
    return new InvalidationTracker(this, "feeRate");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `feeRate`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full checkpoint moves write-ahead-log pages into the main file so that VACUUM can
      // shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction; if the caller holds an outer transaction,
      // endTransaction above leaves it open and this step is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public FeeRateDAO getFeeRateDAO() {
    // Double-checked locking on a volatile field: the lock is taken only while no DAO exists, and
    // the second check stops two threads from each creating one.
    if (_feeRateDAO != null) {
      return _feeRateDAO;
    } else {
      synchronized(this) {
        if(_feeRateDAO == null) {
          _feeRateDAO = new FeeRateDAO_Impl(this);
        }
        return _feeRateDAO;
      }
    }
  }
}
