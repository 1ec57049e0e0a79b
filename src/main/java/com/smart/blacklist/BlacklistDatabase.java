/*
 * Room database holding only the blacklist table, at schema version 1, with no exported schema.
 * One process-wide instance is built on first use and shared through getInstance, and callers
 * reach the table through getBlacklistDAO.
 */
package com.smart.blacklist;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/*黑名单数据库*/
@Database(entities = {BlacklistBean.class}, version = 1, exportSchema = false)
public abstract class BlacklistDatabase extends RoomDatabase {
    private static BlacklistDatabase blacklistDatabase;

    // Double-checked locking, so only the first callers contend for the lock. Later calls return
    // the stored instance without synchronizing.
    public static BlacklistDatabase getInstance(Context context) {
        if (blacklistDatabase == null) {
            synchronized (BlacklistDatabase.class) {
                if (blacklistDatabase == null) {
                    // The application context keeps the database from holding a shorter-lived
                    // context. allowMainThreadQueries lets the DAO be called on the UI thread.
                    // "blacklist" is the database file name.
                    blacklistDatabase = Room.databaseBuilder(context.getApplicationContext(), BlacklistDatabase.class, "blacklist").allowMainThreadQueries().build();
                }
            }
        }
        return blacklistDatabase;
    }

    public abstract BlacklistDAO getBlacklistDAO();
}
