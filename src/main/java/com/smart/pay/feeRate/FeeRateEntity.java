/*
 * Holds one fee-rate row of the feeRate table: a meal period given by a category name and start
 * and end time strings, four double rates, two amounts in fen and a card-type flag. Room maps each
 * private field to a column of the same name through the getters and setters. Renaming a field or
 * changing its type must therefore be matched in the table definition and the schema check in
 * FeeRateDatabase_Impl.
 */
package com.smart.pay.feeRate;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "feeRate")
public class FeeRateEntity {
    /**
     * With autoGenerate, Room treats 0 as no key yet, so an entity inserted with itemNum 0 gets
     * the next number from SQLite.
     */
    @PrimaryKey(autoGenerate = true)
    private long itemNum;
    /**
     * The three String fields map to the only nullable columns of feeRate; every number column is
     * NOT NULL, and a number left unset on a new entity is stored as 0.
     */
    private String mealCategoryName;
    private String startTime;  //餐类開始時間
    private String endTime;//餐類結束時間

    private double manageFeeRate;// 管理费率
    private double boardFeeRate;                   //伙食费率
    private double discountRate;            //折扣率
    private double transportFeeRate;   //传输费率

    /**
     * An int amount in fen, unlike the double rates above; its column is INTEGER NOT NULL.
     */
    private int transportFeeInFen;
    private int cardType;              //允许交易卡类型标志
    private int  fixedAChargeAmountInFen;// 固定A卡充值金额 ,单位，分

    public long getItemNum() {
        return itemNum;
    }

    public void setItemNum(long itemNum) {
        this.itemNum = itemNum;
    }

    public String getMealCategoryName() {
        return mealCategoryName;
    }

    public void setMealCategoryName(String mealCategoryName) {
        this.mealCategoryName = mealCategoryName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public double getManageFeeRate() {
        return manageFeeRate;
    }

    public void setManageFeeRate(double manageFeeRate) {
        this.manageFeeRate = manageFeeRate;
    }

    public double getBoardFeeRate() {
        return boardFeeRate;
    }

    public void setBoardFeeRate(double boardFeeRate) {
        this.boardFeeRate = boardFeeRate;
    }

    public double getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(double discountRate) {
        this.discountRate = discountRate;
    }

    public double getTransportFeeRate() {
        return transportFeeRate;
    }

    public void setTransportFeeRate(double transportFeeRate) {
        this.transportFeeRate = transportFeeRate;
    }

    public int getTransportFeeInFen() {
        return transportFeeInFen;
    }

    public void setTransportFeeInFen(int transportFeeInFen) {
        this.transportFeeInFen = transportFeeInFen;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public int getFixedAChargeAmountInFen() {
        return fixedAChargeAmountInFen;
    }

    public void setFixedAChargeAmountInFen(int fixedAChargeAmountInFen) {
        this.fixedAChargeAmountInFen = fixedAChargeAmountInFen;
    }
}
