/*
 * Maps one row of the loadRecord table as a plain bean. Room reads and writes every field through
 * its getter and setter, and each column is named after its field. flowNum is the generated key,
 * so a record saved with flowNum 0 gets the next row id, which saveRecord returns. After insert,
 * RecordDAO updates only tradeFlag and upFlag.
 */
package com.smart.loadmoney.record;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * 银行圈存（充值）记录
 */
@Entity(tableName = "loadRecord")
public class LoadRecordEntity {
    /**
     * Leave this at 0 for new records; the insert statement turns 0 into NULL so SQLite assigns
     * the key.
     */
    @PrimaryKey(autoGenerate = true)
    private long flowNum;             //记录流水号
    private String macID;             //终端号
    private String personID;          //人员ID
    private String personNum;         //人员编号
    private String bankAccount;       //银行账号
    /**
     * Stored in a REAL column that is NOT NULL, because the field is a primitive.
     */
    private double amountInYuan;      //充值金额（元）
    private String tradeTime;         //交易时间
    /**
     * Changed after insert by setRecordFlagByFlowNum.
     */
    private int tradeFlag;            //交易状态
    /**
     * getNotUploadRecordCount and getLastNotUploadRecord select rows where this is 0, and
     * setRecordUploaded sets it to 1.
     */
    private int upFlag;               //上传标志：0未上传，1已上传
    private String bizTypeCode;       //业务类型代码
    private String tradeTypeCode;     //交易类型代码
    private int tradeMedium;          //交易介质
    /**
     * Stored exactly as given, separate from flowNum, which is the key in this database.
     */
    private long deviceFlowNum;       //终端流水号

    /**
     * Room maps each private field through its public getter and setter; removing either one
     * breaks the mapping of that column.
     */
    public long getFlowNum() {
        return flowNum;
    }

    public void setFlowNum(long flowNum) {
        this.flowNum = flowNum;
    }

    public String getMacID() {
        return macID;
    }

    public void setMacID(String macID) {
        this.macID = macID;
    }

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String personID) {
        this.personID = personID;
    }

    public String getPersonNum() {
        return personNum;
    }

    public void setPersonNum(String personNum) {
        this.personNum = personNum;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public double getAmountInYuan() {
        return amountInYuan;
    }

    public void setAmountInYuan(double amountInYuan) {
        this.amountInYuan = amountInYuan;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }

    public int getTradeFlag() {
        return tradeFlag;
    }

    public void setTradeFlag(int tradeFlag) {
        this.tradeFlag = tradeFlag;
    }

    public int getUpFlag() {
        return upFlag;
    }

    public void setUpFlag(int upFlag) {
        this.upFlag = upFlag;
    }

    public String getBizTypeCode() {
        return bizTypeCode;
    }

    public void setBizTypeCode(String bizTypeCode) {
        this.bizTypeCode = bizTypeCode;
    }

    public String getTradeTypeCode() {
        return tradeTypeCode;
    }

    public void setTradeTypeCode(String tradeTypeCode) {
        this.tradeTypeCode = tradeTypeCode;
    }

    public int getTradeMedium() {
        return tradeMedium;
    }

    public void setTradeMedium(int tradeMedium) {
        this.tradeMedium = tradeMedium;
    }

    public long getDeviceFlowNum() {
        return deviceFlowNum;
    }

    public void setDeviceFlowNum(long deviceFlowNum) {
        this.deviceFlowNum = deviceFlowNum;
    }
}
