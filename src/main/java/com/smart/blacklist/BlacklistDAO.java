/*
 * Room interface for the blacklist table: bulk insert and delete of card rows, the total row
 * count, and a per-card count used as an existence check.
 */
package com.smart.blacklist;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface BlacklistDAO {
    /**
     * When a card is already present, its row is overwritten, so the latest operation code wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertBlackList(List<BlacklistBean> list);

    /**
     * Rows are matched by cardId only, and cards that are not in the table are skipped.
     */
    @Delete
    void delBlacklist(List<BlacklistBean> list);

    @Query("SELECT COUNT(*) FROM blacklist")
    int queryBlackListCount();

    /**
     * Because cardId is the primary key, the result is 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM blacklist WHERE cardId = :cardId")
    int getBlacklistCountByCardId(int cardId);
}
