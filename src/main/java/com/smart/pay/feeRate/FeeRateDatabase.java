/*
 * Room database that holds the feeRate table at version 1 and hands out its DAO through one lazily
 * built instance per process.
 */
package com.smart.pay.feeRate;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

@Database(entities = {FeeRateEntity.class}, version = 1, exportSchema = false)
public abstract class FeeRateDatabase extends RoomDatabase {

    private static volatile FeeRateDatabase recordDatabase;

    public abstract FeeRateDAO getFeeRateDAO();

    // Double-checked locking on a volatile field keeps to one instance per process.
    public static FeeRateDatabase getInstance(Context context) {
        if (recordDatabase == null) {
            synchronized (FeeRateDatabase.class) {
                if (recordDatabase == null) {
                    // Uses the application context so the instance does not hold on to an
                    // activity; allowMainThreadQueries lets DAO calls run on the UI thread instead
                    // of throwing.
                    recordDatabase = Room.databaseBuilder(context.getApplicationContext(), FeeRateDatabase.class, "fee_rate").allowMainThreadQueries().build();
                }
            }
        }
        return recordDatabase;
    }
}
