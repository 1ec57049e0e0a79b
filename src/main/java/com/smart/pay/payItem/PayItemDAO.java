/*
 * Room access interface for the payItem table: one batch insert that replaces rows whose key
 * already exists, and one query returning every row, or an empty list when the table has none.
 */
package com.smart.pay.payItem;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface PayItemDAO {
    //Insert：插入数据，如果待插入的数据在表中已经存在，就替换掉旧数据（“OnConflictStrategy.REPLACE”表示替换策略）
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrUpdateAllItem(List<PayItemEntity> list);//一次性插入全部记录


    //Query：查询全部支付项
    @Query("SELECT * FROM payItem")
    List<PayItemEntity> queryAllPayItems();

}
