/*
 * Holds the values of a sign-out request: cashier credentials, customer and merchant numbers, a
 * sign-out time, and a flow number range. It also holds counts and totals for consumption, top-up
 * and correction records. Instances are built through the package-private Builder, whose build
 * passes itself to the constructor. The constructor copies all fourteen values, after which the
 * outer setters change single fields. Fixed-width byte slots and a GBK charset name are declared
 * with the same widths as the sign-in body.
 */
package com.smart.socket;

public class SendSignOutBody {

    /**
     * 柜员号
     */
    private String cashier;

    /**
     * 柜员密码
     */
    private String cashierPIN;

    /**
     * 签退时间
     */
    private String signOutTime;

    /**
     * 流水开始号码
     */
    private int startFlowId;


    /**
     * 流水结束号码
     */
    private int endFlowId;

    /**
     * 流水号
     */
    private int stopFlowId;

    /**
     * 消费笔数
     */
    private int stopConsumeCount;


    /**
     * 消费总金额
     */
    private int stopConsumeMoney;


    /**
     * 充值笔数
     */
    private int stopAddCount;


    /**
     * 充值总金额
     */
    private int stopAddMoney;


    /**
     * 纠错笔数
     */
    private int stopMisCount;


    /**
     * 纠错总金额
     */
    private int stopMisMoney;


    /**
     *客户号
     */
    private String customerNo;


    /**
     * 商户号
     */
    private String merchantNumber;


    /**
     * Copies each of the fourteen builder values once, so later builder changes do not reach this
     * object. Values never set on the builder arrive as null for strings and 0 for ints.
     */
    public SendSignOutBody(Builder builder) {
        this.cashier = builder.cashier;
        this.cashierPIN = builder.cashierPIN;
        this.customerNo = builder.customerNo;
        this.merchantNumber   = builder.merchantNumber;
        this.signOutTime = builder.signOutTime;
        this.startFlowId = builder.startFlowId;
        this.endFlowId   = builder.endFlowId;
        this.stopFlowId = builder.stopFlowId;
        this.stopConsumeCount = builder.stopConsumeCount;
        this.stopConsumeMoney = builder.stopConsumeMoney;
        this.stopAddCount = builder.stopAddCount;
        this.stopAddMoney = builder.stopAddMoney;
        this.stopMisCount = builder.stopMisCount;
        this.stopMisMoney = builder.stopMisMoney;

    }

    public String getSignOutTime() {
        return signOutTime;
    }

    /**
     * The time, flow number, count and total setters return void, so unlike the cashier, PIN,
     * customer and merchant setters they cannot be chained.
     */
    public void setSignOutTime(String signOutTime) {
        this.signOutTime = signOutTime;
    }

    public int getStartFlowId() {
        return startFlowId;
    }

    /**
     * Flow numbers are stored as given, with no check that the start is at or below the end.
     */
    public void setStartFlowId(int startFlowId) {
        this.startFlowId = startFlowId;
    }

    public int getEndFlowId() {
        return endFlowId;
    }

    public void setEndFlowId(int endFlowId) {
        this.endFlowId = endFlowId;
    }

    public int getStopFlowId() {
        return stopFlowId;
    }

    public void setStopFlowId(int stopFlowId) {
        this.stopFlowId = stopFlowId;
    }

    public int getStopConsumeCount() {
        return stopConsumeCount;
    }

    public void setStopConsumeCount(int stopConsumeCount) {
        this.stopConsumeCount = stopConsumeCount;
    }

    public int getStopConsumeMoney() {
        return stopConsumeMoney;
    }

    /**
     * Totals and counts are plain ints with no range or sign checks.
     */
    public void setStopConsumeMoney(int stopConsumeMoney) {
        this.stopConsumeMoney = stopConsumeMoney;
    }

    public int getStopAddCount() {
        return stopAddCount;
    }

    public void setStopAddCount(int stopAddCount) {
        this.stopAddCount = stopAddCount;
    }

    public int getStopAddMoney() {
        return stopAddMoney;
    }

    public void setStopAddMoney(int stopAddMoney) {
        this.stopAddMoney = stopAddMoney;
    }

    public int getStopMisCount() {
        return stopMisCount;
    }

    public void setStopMisCount(int stopMisCount) {
        this.stopMisCount = stopMisCount;
    }

    public int getStopMisMoney() {
        return stopMisMoney;
    }

    public void setStopMisMoney(int stopMisMoney) {
        this.stopMisMoney = stopMisMoney;
    }

    public String getCashier() {
        return cashier;
    }

    /**
     * Returns this, as do the PIN, customer and merchant setters below, so these four can be
     * chained.
     */
    public SendSignOutBody setCashier(String cashier) {
        this.cashier = cashier;
        return this;
    }

    public String getCashierPIN() {
        return cashierPIN;
    }

    public SendSignOutBody setCashierPIN(String cashierPIN) {
        this.cashierPIN = cashierPIN;
        return this;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public SendSignOutBody setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
        return this;
    }

    public String getMerchantNumber() {
        return merchantNumber;
    }

    public SendSignOutBody setMerchantNumber(String merchantNumber) {
        this.merchantNumber = merchantNumber;
        return this;
    }

    /**
     * Package-private builder in which every setter returns this, so a request can be assembled in
     * one chained expression that ends in build.
     */
    static class Builder{

        /**
         * These fields match the outer fields one to one, and the outer constructor reads them
         * directly because the builder is nested in the same class.
         */
        private String cashier;
        private String cashierPIN;
        private String customerNo;
        private String merchantNumber;
        /**
         * Kept as a plain string, and no time format is checked.
         */
        private String signOutTime;
        /**
         * Flow numbers, counts and totals default to 0 when never set.
         */
        private int startFlowId;
        private int endFlowId;
        private int stopFlowId;
        private int stopConsumeCount;
        private int stopConsumeMoney;
        private int stopAddCount;
        private int stopAddMoney;
        private int stopMisCount;
        private int stopMisMoney;

        public String getSignOutTime() {
            return signOutTime;
        }

        public Builder setSignOutTime(String signOutTime) {
            this.signOutTime = signOutTime;
            return this;
        }

        public int getStartFlowId() {
            return startFlowId;
        }

        public Builder setStartFlowId(int startFlowId) {
            this.startFlowId = startFlowId;
            return this;
        }

        public int getEndFlowId() {
            return endFlowId;
        }

        public Builder setEndFlowId(int endFlowId) {
            this.endFlowId = endFlowId;
            return this;
        }

        public int getStopFlowId() {
            return stopFlowId;
        }

        public Builder setStopFlowId(int stopFlowId) {
            this.stopFlowId = stopFlowId;
            return this;
        }

        public int getStopConsumeCount() {
            return stopConsumeCount;
        }

        public Builder setStopConsumeCount(int stopConsumeCount) {
            this.stopConsumeCount = stopConsumeCount;
            return this;
        }

        public int getStopConsumeMoney() {
            return stopConsumeMoney;
        }

        public Builder setStopConsumeMoney(int stopConsumeMoney) {
            this.stopConsumeMoney = stopConsumeMoney;
            return this;
        }

        public int getStopAddCount() {
            return stopAddCount;
        }

        public Builder setStopAddCount(int stopAddCount) {
            this.stopAddCount = stopAddCount;
            return this;
        }

        public int getStopAddMoney() {
            return stopAddMoney;
        }

        public Builder setStopAddMoney(int stopAddMoney) {
            this.stopAddMoney = stopAddMoney;
            return this;
        }

        public int getStopMisCount() {
            return stopMisCount;
        }

        public Builder setStopMisCount(int stopMisCount) {
            this.stopMisCount = stopMisCount;
            return this;
        }

        public int getStopMisMoney() {
            return stopMisMoney;
        }

        public Builder setStopMisMoney(int stopMisMoney) {
            this.stopMisMoney = stopMisMoney;
            return this;
        }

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

        /**
         * Each call creates a new SendSignOutBody from the builder's current values, so one
         * builder can produce several bodies.
         */
        public SendSignOutBody build() {
            return new SendSignOutBody(this);
        }
    }

    /**
     * Charset name for GBK text encoding, the same value SendSignInBody uses.
     */
    public static final String CHARSET_GBK = "gbk";
    /**
     * Fixed-width slots of 8, 3, 8 and 8 bytes for the cashier, PIN, customer number and merchant
     * number, matching the sign-in body; they start zero-filled.
     */
    byte[] cashierArray = new byte[8];
    byte[] cashierPINArray = new byte[3];
    byte[] customerNoArray = new byte[8];
    byte[] merchantNumberArray = new byte[8];
}
