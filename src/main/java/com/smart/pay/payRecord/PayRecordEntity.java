/*
 * Holds one payment flow of the payRecord table: its key, deposit and spend amounts, two further
 * trade amounts, an upload flag, a status, the medium used and the trade time. Room reads and
 * writes it through the getters and setters, and PayRecordDAO_Impl binds tradeTime through
 * DateConverter.
 */
package com.smart.pay.payRecord;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "payRecord")
public class PayRecordEntity {
    /**
     * A flowNum of 0 means unset: the insert turns it into NULL so the database assigns the key,
     * which insertPayRecord returns; that call does not write the key back into this field.
     */
    @PrimaryKey(autoGenerate = true)
    private long flowNum;

    private double inMoney;                      //当前流水的充值金额
    private double  outMoney;             // 单笔消费金额
    private double tradeMoneyInName;
    private double  tradeMoneyActual;
    private int upFlag;                        //是否已经上传完毕
    private int tradeStatus;                   //当前流水状态 1 开始申请支付  2、申请支付成功 ，保存到数据库 3：申请支付失败
    private int tradeMedium;          //当前流水是消费或充值时采用的介质 2(银联) 1（指纹） 0（虚拟货币）
    /**
     * May be null; when the converter yields null, the column stores SQL NULL.
     */
    private Date tradeTime;           //本次交易时间，经DateConverter转换后存储

    /**
     * These are the values for tradeStatus, but the field accepts any int, and a new entity starts
     * at 0, which matches none of them.
     */
    public static final int TRADE_START_APPLY = 1;              //当前流水状态 1 开始申请支付
    public static final int TRADE_SUCCESS      = 2;                   //消费支付成功
    public static final int TRADE_FAILED      = 3;               //消费支付失败

    public double getTradeMoneyActual() {
        return tradeMoneyActual;
    }

    public void setTradeMoneyActual(double tradeMoneyActual) {
        this.tradeMoneyActual = tradeMoneyActual;
    }

    public int getTradeMedium() {
        return tradeMedium;
    }

    public void setTradeMedium(int tradeMedium) {
        this.tradeMedium = tradeMedium;
    }

    public double getTradeMoneyInName() {
        return tradeMoneyInName;
    }

    public void setTradeMoneyInName(double tradeMoneyInName) {
        this.tradeMoneyInName = tradeMoneyInName;
    }

    public long getFlowNum() {
        return flowNum;
    }

    public void setFlowNum(long flowNum) {
        this.flowNum = flowNum;
    }

    public double getInMoney() {
        return inMoney;
    }

    public void setInMoney(double inMoney) {
        this.inMoney = inMoney;
    }

    public double getOutMoney() {
        return outMoney;
    }

    public void setOutMoney(double outMoney) {
        this.outMoney = outMoney;
    }

    public int getUpFlag() {
        return upFlag;
    }

    public int getTradeStatus() {
        return tradeStatus;
    }

    public void setTradeStatus(int tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public void setUpFlag(int upFlag) {
        this.upFlag = upFlag;
    }

    public Date getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(Date tradeTime) {
        this.tradeTime = tradeTime;
    }
}
