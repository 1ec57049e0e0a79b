/*
 * Declares the pay_record Room database at schema version 1, with payRecord as its one entity and
 * Date fields converted through DateConverter. It keeps a single instance for the whole process.
 */
package com.smart.pay.payRecord;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

/*数据库初始化*/
@Database(entities = {PayRecordEntity.class},version = 1,exportSchema = false)
@TypeConverters({DateConverter.class})
public abstract class PayRecordDatabase extends RoomDatabase {
        private static PayRecordDatabase recordDatabase;

        // Builds the database on the first call only. The application context keeps the singleton
        // from holding the caller's own context, and allowMainThreadQueries lets DAO calls run on
        // the UI thread without Room throwing.
        public static PayRecordDatabase getInstance(Context context){
            if (recordDatabase == null){
                synchronized (PayRecordDatabase.class){
                    if (recordDatabase == null){
                        //创建对应的数据库对象，数据库名字为pay_record
                        recordDatabase = Room.databaseBuilder(context.getApplicationContext(), PayRecordDatabase.class, "pay_record").allowMainThreadQueries().build();
                    }
                }
            }
            return recordDatabase;
        }

        /*返回支付记录表的操作对象*/

        public abstract PayRecordDAO getRecordDAO();
}
