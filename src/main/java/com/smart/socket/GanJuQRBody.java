/*
 * Holds the fields of a QR-code consume request, assembled through the nested Builder. Builder
 * collects values with chained setters, and build() copies them into a new GanJuQRBody. Later
 * builder changes therefore do not reach bodies already built, and one builder can be reused.
 * Values the builder never set arrive as null strings or zero numbers, and personID has no builder
 * counterpart, so it starts at 0. After construction, the body's own setters can still change each
 * field.
 */
package com.smart.socket;

public class GanJuQRBody {
    /**
     * "gbk" is a charset name Java recognises, usable with String.getBytes or new String.
     */
    public static final String CHARSET_GBK="gbk";
    byte[] cashierArray = new byte[8];
    byte[] cashierPINArray = new byte[3];
    byte[] customerNoArray = new byte[8];
    byte[] merchantNumberArray = new byte[8];
    private String cashier;
    private String cashierPIN;
    private String customerNo;
    private String merchantNumber;
    private int dealFlag;
    private int mediumType;
    private int dealMoney;
    private String tradeProduct;
    private String tradeTime;
    /**
     * Stored exactly as given and never derived from QRCode, so whoever sets it must keep it
     * consistent with the QR text.
     */
    private int QRCodeLen;
    private String QRCode;
    private int personID;

    //建造者模式
    public GanJuQRBody(Builder builder) {
        this.cashier = builder.cashier;
        this.cashierPIN = builder.cashierPIN;
        this.customerNo = builder.customerNo;
        this.merchantNumber = builder.merchantNumber;
        this.dealFlag = builder.dealFlag;
        this.mediumType = builder.mediumType;
        this.dealMoney = builder.dealMoney;
        this.tradeTime = builder.tradeTime;
        this.QRCodeLen = builder.QRCodeLen;
        this.QRCode = builder.QRCode;
        this.tradeProduct = builder.tradeProduct;
    }

    public int getQRCodeLen() {
        return QRCodeLen;
    }

    public void setQRCodeLen(int QRCodeLen) {
        this.QRCodeLen = QRCodeLen;
    }

    public String getQRCode() {
        return QRCode;
    }

    public void setQRCode(String QRCode) {
        this.QRCode = QRCode;
    }

    public String getTradeProduct() {
        return tradeProduct;
    }

    public void setTradeProduct(String tradeProduct) {
        this.tradeProduct = tradeProduct;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    /**
     * The only setter of this class that returns this; the rest return void and cannot be chained.
     */
    public GanJuQRBody setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
        return this;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getCashierPIN() {
        return cashierPIN;
    }

    public void setCashierPIN(String cashierPIN) {
        this.cashierPIN = cashierPIN;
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

    public int getDealFlag() {
        return dealFlag;
    }

    public void setDealFlag(int dealFlag) {
        this.dealFlag = dealFlag;
    }

    public int getMediumType() {
        return mediumType;
    }

    public void setMediumType(int mediumType) {
        this.mediumType = mediumType;
    }

    public int getDealMoney() {
        return dealMoney;
    }

    public void setDealMoney(int dealMoney) {
        this.dealMoney = dealMoney;
    }

    /**
     * 内部类 Builder
     */
    static class Builder {
        private String cashier;
        private String cashierPIN;
        private String customerNo;
        private String merchantNumber;
        private int dealFlag;
        private int mediumType;
        private int dealMoney;
        private String tradeProduct;
        private String tradeTime;
        private int QRCodeLen;

        /**
         * The builder's getters let a caller inspect collected values before calling build().
         */
        public String getTradeTime() {
            return tradeTime;
        }

        public Builder setTradeTime(String tradeTime) {
            this.tradeTime = tradeTime;
            return this;
        }

        public int getQRCodeLen() {
            return QRCodeLen;
        }

        public Builder setQRCodeLen(int QRCodeLen) {
            this.QRCodeLen = QRCodeLen;
            return this;
        }

        public String getQRCode() {
            return QRCode;
        }

        public Builder setQRCode(String QRCode) {
            this.QRCode = QRCode;
            return this;
        }

        private String QRCode;

        public String getCashier() {
            return cashier;
        }

        public Builder setCashier(String cashier) {
            this.cashier = cashier;
            return this;
        }

        public String getCashierPIN() {
            return cashierPIN;
        }

        public Builder setCashierPIN(String cashierPIN) {
            this.cashierPIN = cashierPIN;
            return this;
        }

        public String getCustomerNo() {
            return customerNo;
        }

        public Builder setCustomerNo(String customerNo) {
            this.customerNo = customerNo;
            return this;
        }

        public String getMerchantNumber() {
            return merchantNumber;
        }

        public Builder setMerchantNumber(String merchantNumber) {
            this.merchantNumber = merchantNumber;
            return this;
        }

        public int getDealFlag() {
            return dealFlag;
        }

        public Builder setDealFlag(int dealFlag) {
            this.dealFlag = dealFlag;
            return this;
        }

        public int getMediumType() {
            return mediumType;
        }

        public Builder setMediumType(int mediumType) {
            this.mediumType = mediumType;
            return this;
        }

        public int getDealMoney() {
            return dealMoney;
        }

        public Builder setDealMoney(int dealMoney) {
            this.dealMoney = dealMoney;
            return this;
        }

        public String getTradeProduct() {
            return tradeProduct;
        }

        public Builder setTradeProduct(String tradeProduct) {
            this.tradeProduct = tradeProduct;
            return this;
        }

        /**
         * Each call creates a new GanJuQRBody from the builder's current values, so one builder
         * can produce several bodies.
         */
        public GanJuQRBody build() {
            return new GanJuQRBody(this);
        }
    }
}
