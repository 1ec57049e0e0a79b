/*
 * Implements RecordDAO against the RoomDatabase it is built with. Writes use a prepared insertion
 * adapter or shared update statements, and each runs in its own transaction. Reads take a pooled
 * RoomSQLiteQuery, run it, map the first cursor row, and release the cursor and query in finally.
 * Statements are prepared in the constructor and reused on every call, so each acquire must be
 * matched by a release.
 */
package com.smart.loadmoney.record;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

public class RecordDAO_Impl implements RecordDAO {
  /**
   * The database that BankBizDatabase_Impl passes in when it creates this DAO.
   */
  private final RoomDatabase __db;

  /**
   * Prepared insert for LoadRecordEntity; bind fills its parameters on each call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLoadRecordEntity;

  /**
   * SharedSQLiteStatement hands out one compiled statement; each call that acquires it releases it
   * in finally.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetRecordFlagByFlowNum;

  private final SharedSQLiteStatement __preparedStmtOfSetRecordUploaded;

  public RecordDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLoadRecordEntity = new EntityInsertionAdapter<LoadRecordEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a flowNum of 0 into NULL so SQLite picks the next autoincrement key.
        // A non-zero flowNum is inserted as given, and a duplicate aborts the insert.
        return "INSERT OR ABORT INTO `loadRecord`(`flowNum`,`macID`,`personID`,`personNum`,`bankAccount`,`amountInYuan`,`tradeTime`,`tradeFlag`,`upFlag`,`bizTypeCode`,`tradeTypeCode`,`tradeMedium`,`deviceFlowNum`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LoadRecordEntity value) {
        // Parameter indexes follow the column list above, 1 for flowNum through 13 for
        // deviceFlowNum; string fields are bound as NULL when absent.
        stmt.bindLong(1, value.getFlowNum());
        if (value.getMacID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMacID());
        }
        if (value.getPersonID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPersonID());
        }
        if (value.getPersonNum() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPersonNum());
        }
        if (value.getBankAccount() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBankAccount());
        }
        stmt.bindDouble(6, value.getAmountInYuan());
        if (value.getTradeTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTradeTime());
        }
        stmt.bindLong(8, value.getTradeFlag());
        stmt.bindLong(9, value.getUpFlag());
        if (value.getBizTypeCode() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getBizTypeCode());
        }
        if (value.getTradeTypeCode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTradeTypeCode());
        }
        stmt.bindLong(12, value.getTradeMedium());
        stmt.bindLong(13, value.getDeviceFlowNum());
      }
    };
    this.__preparedStmtOfSetRecordFlagByFlowNum = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE loadRecord SET tradeFlag = ? WHERE flowNum = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetRecordUploaded = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE loadRecord SET upFlag = 1 WHERE flowNum = ?";
        return _query;
      }
    };
  }

  @Override
  public long saveRecord(LoadRecordEntity record) {
    // Insert and id lookup share one transaction; if an exception is thrown,
    // setTransactionSuccessful is never reached and endTransaction rolls back.
    __db.beginTransaction();
    try {
      // Returns the row id of the new row, which is its flowNum; the first record in a table that
      // has never held a row gets 1.
      long _result = __insertionAdapterOfLoadRecordEntity.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setRecordFlagByFlowNum(long flowNum, int flag) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetRecordFlagByFlowNum.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Bind order follows the SQL: flag fills the first placeholder and flowNum the second.
      _stmt.bindLong(_argIndex, flag);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, flowNum);
      // The count of affected rows is ignored, so an unknown flowNum is a silent no-op.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends so the next call can reuse the statement.
      __preparedStmtOfSetRecordFlagByFlowNum.release(_stmt);
    }
  }

  @Override
  public void setRecordUploaded(long flowNum) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetRecordUploaded.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, flowNum);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetRecordUploaded.release(_stmt);
    }
  }

  @Override
  public long getTotalCount() {
    final String _sql = "SELECT COUNT(*) FROM loadRecord";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      // COUNT(*) returns one row; the fallback of 0 covers a cursor with no row.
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

  @Override
  public int getNotUploadRecordCount() {
    final String _sql = "SELECT COUNT(*) FROM loadRecord WHERE upFlag = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // Read as an int, while getTotalCount reads the same kind of count as a long.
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

  @Override
  public LoadRecordEntity getLastNotUploadRecord() {
    final String _sql = "SELECT * FROM loadRecord WHERE upFlag = 0 ORDER BY flowNum DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final LoadRecordEntity _result;
        // Column indexes are looked up by name before the cursor moves, so a missing column throws
        // even when no row matches.
        final int _cursorIndexOfFlowNum = _cursor.getColumnIndexOrThrow("flowNum");
        final int _cursorIndexOfMacID = _cursor.getColumnIndexOrThrow("macID");
        final int _cursorIndexOfPersonID = _cursor.getColumnIndexOrThrow("personID");
        final int _cursorIndexOfPersonNum = _cursor.getColumnIndexOrThrow("personNum");
        final int _cursorIndexOfBankAccount = _cursor.getColumnIndexOrThrow("bankAccount");
        final int _cursorIndexOfAmountInYuan = _cursor.getColumnIndexOrThrow("amountInYuan");
        final int _cursorIndexOfTradeTime = _cursor.getColumnIndexOrThrow("tradeTime");
        final int _cursorIndexOfTradeFlag = _cursor.getColumnIndexOrThrow("tradeFlag");
        final int _cursorIndexOfUpFlag = _cursor.getColumnIndexOrThrow("upFlag");
        final int _cursorIndexOfBizTypeCode = _cursor.getColumnIndexOrThrow("bizTypeCode");
        final int _cursorIndexOfTradeTypeCode = _cursor.getColumnIndexOrThrow("tradeTypeCode");
        final int _cursorIndexOfTradeMedium = _cursor.getColumnIndexOrThrow("tradeMedium");
        final int _cursorIndexOfDeviceFlowNum = _cursor.getColumnIndexOrThrow("deviceFlowNum");
        // No row means no record has upFlag 0, and null is returned.
        if(_cursor.moveToFirst()) {
          _result = new LoadRecordEntity();
          // String columns come back as null when NULL; numeric columns are NOT NULL, so the
          // primitive getters read stored values.
          _result.setFlowNum(_cursor.getLong(_cursorIndexOfFlowNum));
          _result.setMacID(_cursor.getString(_cursorIndexOfMacID));
          _result.setPersonID(_cursor.getString(_cursorIndexOfPersonID));
          _result.setPersonNum(_cursor.getString(_cursorIndexOfPersonNum));
          _result.setBankAccount(_cursor.getString(_cursorIndexOfBankAccount));
          _result.setAmountInYuan(_cursor.getDouble(_cursorIndexOfAmountInYuan));
          _result.setTradeTime(_cursor.getString(_cursorIndexOfTradeTime));
          _result.setTradeFlag(_cursor.getInt(_cursorIndexOfTradeFlag));
          _result.setUpFlag(_cursor.getInt(_cursorIndexOfUpFlag));
          _result.setBizTypeCode(_cursor.getString(_cursorIndexOfBizTypeCode));
          _result.setTradeTypeCode(_cursor.getString(_cursorIndexOfTradeTypeCode));
          _result.setTradeMedium(_cursor.getInt(_cursorIndexOfTradeMedium));
          _result.setDeviceFlowNum(_cursor.getLong(_cursorIndexOfDeviceFlowNum));
        } else {
          _result = null;
        }
      return _result;
    } finally {
      // The cursor and pooled query are released on every path, including a failure while mapping.
      _cursor.close();
      _statement.release();
    }
  }
}
