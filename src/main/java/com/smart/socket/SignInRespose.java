/*
 * Holds the fields of a sign-in reply: a status string, the cashier and account numbers, the
 * single-trade and turnover limits, five cashier authority flags and a turnover end time. Values
 * are filled only through setters, and all fields start as null or 0. Callers compare
 * getResponseStatus with STATUS_SUCCESS or STATUS_SERVER_ERROR. toString prints all thirteen
 * fields.
 */
package com.smart.socket;

/**
 * sign in response
 */
public class SignInRespose {

    /**
     * Null until setResponseStatus is called, so a comparison such as
     * STATUS_SUCCESS.equals(getResponseStatus()) avoids a NullPointerException.
     */
    private String responseStatus;

    /**
     * Status values are strings, so they must be compared with equals and not with ==.
     */
    public static final String STATUS_SUCCESS = "9000";

    public static final String STATUS_SERVER_ERROR = "6F01";


    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * Set through setCashier, which returns void.
     */
    private  String cashier;

    /**
     * 操作员密码
     */
    private  String cashierPIN;

    /**
     *客户号
     */
    private String customerNo;

    /**
     * 商户号
     */
    private String merchantNumber;

    /**
     * 单笔最大交易
     */
    private int singelTradeMax;

    /**
     * 营业款最大金额
     */
    private int turnoverMax;

    /**
     * 操作员权限标志
     */
    private int cashierAuth1;


    /**
     * 操作员权限标志
     */
    private int cashierAuth2;

    /**
     * 操作员权限标志
     */
    private int cashierAuth3;


    /**
     * 操作员权限标志
     */
    private int cashierAuth4;

    /**
     * 操作员权限标志
     */
    private int cashierAuth5;


    /**
     * 营业款截止时间
     */
    private String turnoverEndTime;


    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getCashierPIN() {
        return cashierPIN;
    }

    /**
     * This is the only setter in the class that returns this; every other setter returns void.
     */
    public SignInRespose setCashierPIN(String cashierPIN) {
        this.cashierPIN = cashierPIN;
        return this;
    }

    public int getSingelTradeMax() {
        return singelTradeMax;
    }

    /**
     * Limits are stored without range checks, and a limit never set reads as 0.
     */
    public void setSingelTradeMax(int singelTradeMax) {
        this.singelTradeMax = singelTradeMax;
    }

    public int getTurnoverMax() {
        return turnoverMax;
    }

    public void setTurnoverMax(int turnoverMax) {
        this.turnoverMax = turnoverMax;
    }

    /**
     * The five authority flags are separate ints rather than bits of one value, and each reads 0
     * until set.
     */
    public int getCashierAuth1() {
        return cashierAuth1;
    }

    public void setCashierAuth1(int cashierAuth1) {
        this.cashierAuth1 = cashierAuth1;
    }

    public int getCashierAuth2() {
        return cashierAuth2;
    }

    public void setCashierAuth2(int cashierAuth2) {
        this.cashierAuth2 = cashierAuth2;
    }

    public int getCashierAuth3() {
        return cashierAuth3;
    }

    public void setCashierAuth3(int cashierAuth3) {
        this.cashierAuth3 = cashierAuth3;
    }

    public int getCashierAuth4() {
        return cashierAuth4;
    }

    public void setCashierAuth4(int cashierAuth4) {
        this.cashierAuth4 = cashierAuth4;
    }

    public int getCashierAuth5() {
        return cashierAuth5;
    }

    public void setCashierAuth5(int cashierAuth5) {
        this.cashierAuth5 = cashierAuth5;
    }

    public String getTurnoverEndTime() {
        return turnoverEndTime;
    }

    /**
     * Kept as a plain string, and no time format is checked.
     */
    public void setTurnoverEndTime(String turnoverEndTime) {
        this.turnoverEndTime = turnoverEndTime;
    }


    public String getCustomerNo() {
        return customerNo;
    }

    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public String getMerchantNumber() {
        return merchantNumber;
    }

    public void setMerchantNumber(String merchantNumber) {
        this.merchantNumber = merchantNumber;
    }

    /**
     * Prints the fields in declaration order. A null string prints inside the quotes, for example
     * cashier='null'.
     */
    @Override
    public String toString() {
        return "SignInRespose{" +
                "responseStatus='" + responseStatus + '\'' +
                ", cashier='" + cashier + '\'' +
                ", cashierPIN='" + cashierPIN + '\'' +
                ", customerNo='" + customerNo + '\'' +
                ", merchantNumber='" + merchantNumber + '\'' +
                ", singelTradeMax=" + singelTradeMax +
                ", turnoverMax=" + turnoverMax +
                ", cashierAuth1=" + cashierAuth1 +
                ", cashierAuth2=" + cashierAuth2 +
                ", cashierAuth3=" + cashierAuth3 +
                ", cashierAuth4=" + cashierAuth4 +
                ", cashierAuth5=" + cashierAuth5 +
                ", turnoverEndTime='" + turnoverEndTime + '\'' +
                '}';
    }
}
