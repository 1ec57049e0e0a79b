/*
 * Holds sign-in request values and packs them into the 32-byte body sent to the server. Instances
 * come from the package-private Builder, whose build passes itself to the constructor to copy its
 * fields. The outer setters then allow chained edits of every field except the card serial number.
 * getByteArrayDataBody encodes text fields in GBK, the PIN through StringUtils.str2Bcd and the
 * card serial number from a hex string. It writes them into fixed-width, zero-padded slots.
 */
package com.smart.socket;

import com.smart.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SendSignInBody {


    /**
     * 操作员
     */
    private String cashier;

    /**
     * 操作员密码
     */
    private String cashierPIN;


    /**
     * 卡识别码
     */
    private String cardSerialNo;


    /**
     * 签到模式
     */
    private int signinModel;


    /**
     * 客户号
     */
    private String customerNo;


    /**
     * 商户号
     */
    private String merchantNumber;


    /**
     * Copies each builder field once, so later changes to the builder do not reach this object.
     */
    public SendSignInBody(Builder builder) {
        this.cashier = builder.cashier;
        this.cashierPIN = builder.cashierPIN;
        this.signinModel = builder.signinModel;
        this.customerNo = builder.customerNo;
        this.merchantNumber = builder.merchantNumber;
        this.cardSerialNo = builder.cardSerialNo;
    }

    public String getCashier() {
        return cashier;
    }

    /**
     * Setters return this so several edits can be chained before packing.
     */
    public SendSignInBody setCashier(String cashier) {
        this.cashier = cashier;
        return this;
    }

    public String getCashierPIN() {
        return cashierPIN;
    }

    public SendSignInBody setCashierPIN(String cashierPIN) {
        this.cashierPIN = cashierPIN;
        return this;
    }

    public int getSigninModel() {
        return signinModel;
    }

    public SendSignInBody setSigninModel(int signinModel) {
        this.signinModel = signinModel;
        return this;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public SendSignInBody setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
        return this;
    }

    public String getMerchantNumber() {
        return merchantNumber;
    }

    public SendSignInBody setMerchantNumber(String merchantNumber) {
        this.merchantNumber = merchantNumber;
        return this;
    }

    /**
     * Package-private, so only code in com.smart.socket can build instances this way. Fields never
     * set stay null or 0, and getByteArrayDataBody throws NullPointerException if any string field
     * is null.
     */
    static  class Builder{

        private String cashier;
        private String cashierPIN;
        private int signinModel;
        private String customerNo;
        private String merchantNumber;
        private String cardSerialNo;

        public String getCardSerialNo() {
            return cardSerialNo;
        }

        public Builder setCardSerialNo(String cardSerialNo) {
            this.cardSerialNo = cardSerialNo;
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

        public int getSigninModel() {
            return signinModel;
        }

        public Builder setSigninModel(int signinModel) {
            this.signinModel = signinModel;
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

        public SendSignInBody build() {
            return  new SendSignInBody(this);
        }

    }

    /**
     * Charset name passed to String.getBytes for the cashier, customer number and merchant number.
     */
    public static final String CHARSET_GBK = "gbk";
    /**
     * Reused fixed-width slots: 8 bytes for the cashier, 3 for the PIN, and 8 each for the
     * customer and merchant numbers.
     */
    byte[] cashierArray = new byte[8];
    byte[] cashierPINArray = new byte[3];
    byte[] customerNoArray = new byte[8];
    byte[] merchantNumberArray = new byte[8];

    /**
     * Packs the sign-in request into a 32-byte body.
     */
    public byte[] getByteArrayDataBody(){
        // The slots and the one-byte mode take 8 + 3 + 1 + 8 + 8 = 28 bytes, leaving 4 for the
        // card serial number. More card bytes raise BufferOverflowException, and fewer leave
        // trailing zero bytes.
        ByteBuffer buffer = ByteBuffer.allocate(32);
        byte[] cardSerNoArray = StringUtils.HexString2Bytes(cardSerialNo);
        byte[] cashierArrays ;
        byte[] cashierPINArrays ;
        byte[] customerNoArrays ;
        byte[] merchantNumberArrays ;
        try {
            cashierArrays = cashier.getBytes(CHARSET_GBK);
            cashierPINArrays = StringUtils.str2Bcd(cashierPIN);
            customerNoArrays = customerNo.getBytes(CHARSET_GBK);
            merchantNumberArrays = merchantNumber.getBytes(CHARSET_GBK);
        } catch (UnsupportedEncodingException e) {
            cashierArrays = new byte[8];
            cashierPINArrays = new byte[3];
            customerNoArrays = new byte[8];
            merchantNumberArrays = new byte[8];
        }

        // Clearing first keeps bytes from an earlier call out of the slots. For example, packing
        // cashier "ABCDEFG" and then "AB" would otherwise leave "CDEFG" after the new value.
        Arrays.fill(cashierArray, (byte) 0);
        Arrays.fill(cashierPINArray, (byte) 0);
        Arrays.fill(customerNoArray, (byte) 0);
        Arrays.fill(merchantNumberArray, (byte) 0);
        // A value longer than its slot, such as a 9-byte cashier, makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(cashierArrays,0,cashierArray,0,cashierArrays.length);
        System.arraycopy(cashierPINArrays,0,cashierPINArray,0,cashierPINArrays.length);
        System.arraycopy(customerNoArrays,0,customerNoArray,0,customerNoArrays.length);
        System.arraycopy(merchantNumberArrays,0,merchantNumberArray,0,merchantNumberArrays.length);
        // The write order defines the wire layout: cashier, card serial number, PIN, mode,
        // customer number, merchant number.
        buffer.put(cashierArray);
        buffer.put(cardSerNoArray);
        buffer.put(cashierPINArray);
        // Only the low 8 bits of signinModel are kept, so 258 becomes 2.
        buffer.put((byte)signinModel);
        buffer.put(customerNoArray);
        buffer.put(merchantNumberArray);
        // Returns the whole backing array, so any bytes left unwritten at the end stay zero.
        return buffer.array();
    }
}
