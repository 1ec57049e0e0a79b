/*
 * Room DAO for the loadRecord table. Rows are addressed by flowNum, and upload progress is tracked
 * through upFlag, where 0 marks rows that have not yet been uploaded.
 */
package com.smart.loadmoney.record;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

@Dao
public interface RecordDAO {
    @Insert
    long saveRecord(LoadRecordEntity record);//保存一条充值记录，返回其流水号

    @Query("UPDATE loadRecord SET tradeFlag = :flag WHERE flowNum = :flowNum")
    void setRecordFlagByFlowNum(long flowNum, int flag);

    /**
     * An unknown flowNum matches no row, so nothing changes and no error is raised.
     */
    @Query("UPDATE loadRecord SET upFlag = 1 WHERE flowNum = :flowNum")
    void setRecordUploaded(long flowNum);

    @Query("SELECT COUNT(*) FROM loadRecord")
    long getTotalCount();

    @Query("SELECT COUNT(*) FROM loadRecord WHERE upFlag = 0")
    int getNotUploadRecordCount();

    /**
     * The newest row is the one with the highest flowNum; the result is null when every row is
     * uploaded or the table is empty.
     */
    @Query("SELECT * FROM loadRecord WHERE upFlag = 0 ORDER BY flowNum DESC LIMIT 1")
    LoadRecordEntity getLastNotUploadRecord();
}
