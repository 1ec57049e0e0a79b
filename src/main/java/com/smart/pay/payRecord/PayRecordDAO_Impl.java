/*
 * Implements PayRecordDAO on a RoomDatabase. An insertion adapter built once in the constructor
 * writes a PayRecordEntity inside a transaction, and getLatestFlowNum runs a counting query and
 * reads its single value.
 */
package com.smart.pay.payRecord;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

public class PayRecordDAO_Impl implements PayRecordDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPayRecordEntity;

  public PayRecordDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Bind positions 1 to 9 follow the column list in createQuery, so reordering only one side
    // writes values into the wrong columns.
    this.__insertionAdapterOfPayRecordEntity = new EntityInsertionAdapter<PayRecordEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a flowNum of 0 into NULL so SQLite assigns the next AUTOINCREMENT
        // key; a nonzero flowNum is kept and, with OR REPLACE, overwrites the row holding it.
        // Example: after keys 1 to 4 were used, a new entity with flowNum 0 gets key 5.
        return "INSERT OR REPLACE INTO `payRecord`(`flowNum`,`inMoney`,`outMoney`,`tradeMoneyInName`,`tradeMoneyActual`,`upFlag`,`tradeStatus`,`tradeMedium`,`tradeTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PayRecordEntity value) {
        stmt.bindLong(1, value.getFlowNum());
        stmt.bindDouble(2, value.getInMoney());
        stmt.bindDouble(3, value.getOutMoney());
        stmt.bindDouble(4, value.getTradeMoneyInName());
        stmt.bindDouble(5, value.getTradeMoneyActual());
        stmt.bindLong(6, value.getUpFlag());
        stmt.bindLong(7, value.getTradeStatus());
        stmt.bindLong(8, value.getTradeMedium());
        final Long _tmp;
        // If the converter returns null, position 9 gets SQL NULL, which the nullable tradeTime
        // column accepts.
        _tmp = DateConverter.dateToTimestamp(value.getTradeTime());
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp);
        }
      }
    };
  }

  @Override
  public long insertPayRecord(PayRecordEntity payRecord) {
    __db.beginTransaction();
    try {
      // The returned row id equals the flowNum, because flowNum is the INTEGER PRIMARY KEY; if the
      // insert throws, endTransaction in finally rolls it back.
      long _result = __insertionAdapterOfPayRecordEntity.insertAndReturnId(payRecord);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long getLatestFlowNum() {
    final String _sql = "SELECT COUNT(*) AS totalCount FROM payRecord";
    // The query takes no arguments, hence 0 bind slots; the pooled statement is released in
    // finally after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      // COUNT(*) always yields one row, 0 for an empty table, so the 0L branch is only a fallback;
      // after three inserts and no deletes the result is 3.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
