/*
 * Declares the payRecord operations that PayRecordDAO_Impl carries out: an insert that returns the
 * new row id, and a row count.
 */
package com.smart.pay.payRecord;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

@Dao
public interface PayRecordDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertPayRecord(PayRecordEntity payRecord);//插入一条支付记录，返回其行号


    @Query("SELECT COUNT(*) AS totalCount FROM payRecord")
    long getLatestFlowNum();

}
