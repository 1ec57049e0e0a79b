/*
 * Holds one process-wide Room database file named bank_biz, which contains the loadRecord table,
 * and hands out its record DAO.
 */
package com.smart.loadmoney.record;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/*圈存记录数据库*/
@Database(entities = {LoadRecordEntity.class}, version = 1, exportSchema = false)
public abstract class BankBizDatabase extends RoomDatabase {
    private static BankBizDatabase bankBizDatabase;

    public static BankBizDatabase getInstance(Context context) {
        // Double-checked creation builds the database only once. The application context means a
        // passed-in activity is not held, and allowMainThreadQueries lets DAO calls run on the UI
        // thread.
        if (bankBizDatabase == null) {
            synchronized (BankBizDatabase.class) {
                if (bankBizDatabase == null) {
                    bankBizDatabase = Room.databaseBuilder(context.getApplicationContext(), BankBizDatabase.class, "bank_biz").allowMainThreadQueries().build();
                }
            }
        }
        return bankBizDatabase;
    }

    public abstract RecordDAO getRecordDAO();
}
