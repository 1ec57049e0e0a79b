/*
 * A Room entity that is one row of the blacklist table. BlacklistDAO_Impl binds both fields as
 * integers. Because cardId is the key, the table holds at most one row per card.
 */
package com.smart.blacklist;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * 黑名单卡：卡号与变更操作码（1增加，2删除）
 */
@Entity(tableName = "blacklist")
public class BlacklistBean {
    /**
     * This is the only key column. Inserts replace by it, and deletes match on it alone.
     */
    @PrimaryKey
    private int cardId;
    private byte operationCode;

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public byte getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(byte operationCode) {
        this.operationCode = operationCode;
    }
}
