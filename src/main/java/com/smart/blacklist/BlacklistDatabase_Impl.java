/*
 * The Room-side implementation of BlacklistDatabase. It supplies the open helper whose delegate
 * creates the blacklist table and Room's master table, drops the table, checks the table schema
 * after a migration, and runs the registered callbacks. The open helper is built from the
 * DatabaseConfiguration handed in by the builder. It also tracks changes on the blacklist table,
 * clears the table on request, and hands out one lazily created DAO per database instance, shared
 * across threads.
 */
package com.smart.blacklist;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class BlacklistDatabase_Impl extends BlacklistDatabase {
  /**
   * volatile lets the unsynchronized null check in getBlacklistDAO see a DAO that another thread
   * has fully built.
   */
  private volatile BlacklistDAO _blacklistDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version passed here is 1, matching @Database. RoomOpenHelper uses it to decide between
    // creating the schema and migrating.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column types and the primary key here must match what validateMigration expects
        // below, or opening after a migration fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `blacklist` (`cardId` INTEGER NOT NULL, `operationCode` INTEGER NOT NULL, PRIMARY KEY(`cardId`))");
        // Room's master table stores the schema's identity hash. RoomOpenHelper compares it on
        // open against the identity hash passed after this delegate.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f45c8465178d29e1424e38c46606e6a9\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the app table and does not recreate it.
        _db.execSQL("DROP TABLE IF EXISTS `blacklist`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks added through the builder get onCreate once, when the file is first created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before the invalidation tracker is set up on it, so the
        // tracker works on this connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Builds the expected table description and compares it with what is in the file. In Column,
      // the last argument is the primary-key position: 1 for cardId and 0 for operationCode.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsBlacklist = new HashMap<String, TableInfo.Column>(2);
        _columnsBlacklist.put("cardId", new TableInfo.Column("cardId", "INTEGER", true, 1));
        _columnsBlacklist.put("operationCode", new TableInfo.Column("operationCode", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlacklist = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlacklist = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlacklist = new TableInfo("blacklist", _columnsBlacklist, _foreignKeysBlacklist, _indicesBlacklist);
        final TableInfo _existingBlacklist = TableInfo.read(_db, "blacklist");
        // A mismatch throws with both descriptions, so a migration that leaves a different
        // blacklist table stops the database from opening.
        if (! _infoBlacklist.equals(_existingBlacklist)) {
          throw new IllegalStateException("Migration didn't properly handle blacklist(com.smart.blacklist.BlacklistBean).\n"
                  + " Expected:\n" + _infoBlacklist + "\n"
                  + " Found:\n" + _existingBlacklist);
        }
      }
    }, "f45c8465178d29e1424e38c46606e6a9", "550172ea8f885835140fa0b7be7ce955");
    // The open helper gets the database file name from the builder configuration and uses the
    // RoomOpenHelper above as its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the SQLite implementation is whatever the
    // builder set.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to the blacklist table are reported to observers through this tracker.
    return new InvalidationTracker(this, "blacklist");
  }

  @Override
  public void clearAllTables() {
    // Clearing is refused on the main thread by Room's check.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // The delete runs inside Room's transaction, so observers are notified once when it ends.
      _db.execSQL("DELETE FROM `blacklist`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, so the deleted pages can be checkpointed out of the WAL
      // before VACUUM.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so the step is skipped if one is still open on
      // this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BlacklistDAO getBlacklistDAO() {
    // The fast path reads the volatile field without locking. The synchronized block creates the
    // DAO at most once per database.
    if (_blacklistDAO != null) {
      return _blacklistDAO;
    } else {
      synchronized(this) {
        if(_blacklistDAO == null) {
          _blacklistDAO = new BlacklistDAO_Impl(this);
        }
        return _blacklistDAO;
      }
    }
  }
}
