/*
 * Implements the fee-rate DAO over a RoomDatabase with fixed SQL and manual cursor mapping.
 * Inserts go through an insertion adapter that binds each entity's eleven fields to one prepared
 * INSERT, with the whole list in a single transaction. Queries acquire a pooled RoomSQLiteQuery,
 * bind their arguments, run it on the database and copy the cursor into new FeeRateEntity objects
 * or a single count. Each query closes its cursor and releases its statement in a finally block,
 * so the pooled statement goes back even when mapping throws.
 */
package com.smart.pay.feeRate;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class FeeRateDAO_Impl implements FeeRateDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfFeeRateEntity;

  public FeeRateDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFeeRateEntity = new EntityInsertionAdapter<FeeRateEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an itemNum of 0 as NULL; OR ABORT makes a constraint violation fail
        // the statement with an exception.
        return "INSERT OR ABORT INTO `feeRate`(`itemNum`,`mealCategoryName`,`startTime`,`endTime`,`manageFeeRate`,`boardFeeRate`,`discountRate`,`transportFeeRate`,`transportFeeInFen`,`cardType`,`fixedAChargeAmountInFen`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FeeRateEntity value) {
        // Bind indexes follow the column order in createQuery, from 1 for itemNum to 11 for
        // fixedAChargeAmountInFen; reordering one side without the other misplaces values.
        stmt.bindLong(1, value.getItemNum());
        // A null text field is bound as SQL NULL instead of being passed to bindString.
        if (value.getMealCategoryName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMealCategoryName());
        }
        if (value.getStartTime() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStartTime());
        }
        if (value.getEndTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEndTime());
        }
        // Rates bind as REAL values; the fen amounts and the card type bind as INTEGER values.
        stmt.bindDouble(5, value.getManageFeeRate());
        stmt.bindDouble(6, value.getBoardFeeRate());
        stmt.bindDouble(7, value.getDiscountRate());
        stmt.bindDouble(8, value.getTransportFeeRate());
        stmt.bindLong(9, value.getTransportFeeInFen());
        stmt.bindLong(10, value.getCardType());
        stmt.bindLong(11, value.getFixedAChargeAmountInFen());
      }
    };
  }

  @Override
  public void insertFeeRateInfo(final List<FeeRateEntity> feeRateEntityList) {
    // One transaction covers the whole list: if any row's insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back every row in the batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFeeRateEntity.insert(feeRateEntityList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<FeeRateEntity> queryFeeRateByCardType(int cardType) {
    final String _sql = "SELECT * FROM feeRate WHERE cardType = ?";
    // Takes a pooled query with one argument slot, which must be released after use; the finally
    // block does this.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, cardType);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the row loop; getColumnIndexOrThrow
      // throws if a column is missing from the result.
      final int _cursorIndexOfItemNum = _cursor.getColumnIndexOrThrow("itemNum");
      final int _cursorIndexOfMealCategoryName = _cursor.getColumnIndexOrThrow("mealCategoryName");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
      final int _cursorIndexOfManageFeeRate = _cursor.getColumnIndexOrThrow("manageFeeRate");
      final int _cursorIndexOfBoardFeeRate = _cursor.getColumnIndexOrThrow("boardFeeRate");
      final int _cursorIndexOfDiscountRate = _cursor.getColumnIndexOrThrow("discountRate");
      final int _cursorIndexOfTransportFeeRate = _cursor.getColumnIndexOrThrow("transportFeeRate");
      final int _cursorIndexOfTransportFeeInFen = _cursor.getColumnIndexOrThrow("transportFeeInFen");
      final int _cursorIndexOfCardType = _cursor.getColumnIndexOrThrow("cardType");
      final int _cursorIndexOfFixedAChargeAmountInFen = _cursor.getColumnIndexOrThrow("fixedAChargeAmountInFen");
      // Sized to the row count; a card type with no rows yields an empty list, never null.
      final List<FeeRateEntity> _result = new ArrayList<FeeRateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FeeRateEntity _item;
        final long _tmpItemNum;
        _tmpItemNum = _cursor.getLong(_cursorIndexOfItemNum);
        _item = new FeeRateEntity();
        _item.setItemNum(_tmpItemNum);
        final String _tmpMealCategoryName;
        // getString returns null for a NULL column, mirroring how insert stores null text.
        _tmpMealCategoryName = _cursor.getString(_cursorIndexOfMealCategoryName);
        _item.setMealCategoryName(_tmpMealCategoryName);
        final String _tmpStartTime;
        _tmpStartTime = _cursor.getString(_cursorIndexOfStartTime);
        _item.setStartTime(_tmpStartTime);
        final String _tmpEndTime;
        _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
        _item.setEndTime(_tmpEndTime);
        final double _tmpManageFeeRate;
        _tmpManageFeeRate = _cursor.getDouble(_cursorIndexOfManageFeeRate);
        _item.setManageFeeRate(_tmpManageFeeRate);
        final double _tmpBoardFeeRate;
        _tmpBoardFeeRate = _cursor.getDouble(_cursorIndexOfBoardFeeRate);
        _item.setBoardFeeRate(_tmpBoardFeeRate);
        final double _tmpDiscountRate;
        _tmpDiscountRate = _cursor.getDouble(_cursorIndexOfDiscountRate);
        _item.setDiscountRate(_tmpDiscountRate);
        final double _tmpTransportFeeRate;
        _tmpTransportFeeRate = _cursor.getDouble(_cursorIndexOfTransportFeeRate);
        _item.setTransportFeeRate(_tmpTransportFeeRate);
        final int _tmpTransportFeeInFen;
        _tmpTransportFeeInFen = _cursor.getInt(_cursorIndexOfTransportFeeInFen);
        _item.setTransportFeeInFen(_tmpTransportFeeInFen);
        final int _tmpCardType;
        _tmpCardType = _cursor.getInt(_cursorIndexOfCardType);
        _item.setCardType(_tmpCardType);
        final int _tmpFixedAChargeAmountInFen;
        _tmpFixedAChargeAmountInFen = _cursor.getInt(_cursorIndexOfFixedAChargeAmountInFen);
        _item.setFixedAChargeAmountInFen(_tmpFixedAChargeAmountInFen);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getTotalCount() {
    final String _sql = "SELECT COUNT(*) AS totalCount FROM feeRate";
    // Zero argument slots, since the count query has no parameters.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) yields one row; the fallback to 0 covers only an empty cursor.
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
