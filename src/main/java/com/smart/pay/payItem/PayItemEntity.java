/*
 * Room entity for the payItem table, one row per item keyed by its code, with a title and a price
 * in yuan reached through getters and setters.
 */
package com.smart.pay.payItem;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * 缴费项目：代码、名称、单价（元）
 */
@Entity(tableName = "payItem")
public class PayItemEntity {
    @PrimaryKey
    @NonNull
    private String itemCode = "";
    private String itemTitle;
    private double itemPrice;

    @NonNull
    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(@NonNull String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(double itemPrice) {
        this.itemPrice = itemPrice;
    }
}
