/*
 * Implements BlacklistDAO on a RoomDatabase. Inserts and deletes go through prebuilt statement
 * adapters inside a transaction. The two COUNT queries share queryInt, which runs a pooled
 * statement, reads the first column of the first row, and then gives the cursor and statement
 * back. The adapters are built once in the constructor and reused for every call.
 */
package com.smart.blacklist;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.List;

public class BlacklistDAO_Impl implements BlacklistDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfBlacklistBean;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfBlacklistBean;

  public BlacklistDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // One prepared INSERT OR REPLACE statement, reused for each bean in the list.
    this.__insertionAdapterOfBlacklistBean = new EntityInsertionAdapter<BlacklistBean>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `blacklist`(`cardId`,`operationCode`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BlacklistBean value) {
        // Parameter indexes start at 1. cardId and the byte operation code are both widened to
        // long.
        stmt.bindLong(1, value.getCardId());
        stmt.bindLong(2, value.getOperationCode());
      }
    };
    // The delete binds only the key, so the operationCode in the passed bean is ignored.
    this.__deletionAdapterOfBlacklistBean = new EntityDeletionOrUpdateAdapter<BlacklistBean>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `blacklist` WHERE `cardId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BlacklistBean value) {
        stmt.bindLong(1, value.getCardId());
      }
    };
  }

  @Override
  public void insertBlackList(List<BlacklistBean> list) {
    // The transaction makes the bulk insert all-or-nothing. If one row throws, endTransaction
    // rolls back the rows already inserted.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBlacklistBean.insert(list);
      // Without this mark, endTransaction would roll back even a fully successful insert.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delBlacklist(List<BlacklistBean> list) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per bean within the same transaction.
      __deletionAdapterOfBlacklistBean.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int queryBlackListCount() {
    final String _sql = "SELECT COUNT(*) FROM blacklist";
    // acquire takes a statement from Room's pool sized for 0 arguments. queryInt releases it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return queryInt(_statement);
  }

  @Override
  public int getBlacklistCountByCardId(int cardId) {
    final String _sql = "SELECT COUNT(*) FROM blacklist WHERE cardId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The single ? placeholder is argument 1.
    _statement.bindLong(_argIndex, cardId);
    return queryInt(_statement);
  }

  /**
   * Closes the cursor and releases the pooled statement in finally, so both are freed even when
   * reading throws.
   */
  private int queryInt(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always yields one row. The empty-cursor branch still falls back to 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
