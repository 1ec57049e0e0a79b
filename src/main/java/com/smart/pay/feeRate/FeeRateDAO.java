/*
 * Room data-access contract for the feeRate table: bulk insert of rate rows, lookup of rows by
 * card type, and a total row count.
 */
package com.smart.pay.feeRate;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface FeeRateDAO {

    @Insert
    void insertFeeRateInfo(List<FeeRateEntity> feeRateEntityList);

    @Query("SELECT * FROM feeRate WHERE cardType = :cardType")
    List<FeeRateEntity> queryFeeRateByCardType(int cardType);

    /**
     * 获取费率表中的费率总数
     */
    @Query("SELECT COUNT(*) AS totalCount FROM feeRate")
    int getTotalCount();
}
