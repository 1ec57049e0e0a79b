/*
 * Holds the fields of a payment request and turns them into a fixed-layout byte body. The nested
 * Builder gathers the values and the constructor copies them. getByteArrayDataBody then pads the
 * text fields into fixed arrays, stamps the current clock time and packs everything into a
 * ByteBuffer of 37 bytes plus the product length. changeTime turns the clock string into the
 * twelve-digit form that is passed to the time encoder. The padding arrays are instance fields, so
 * every call to getByteArrayDataBody writes into the same arrays.
 */
package com.smart.socket;

import android.text.TextUtils;
import android.util.Log;

import com.smart.util.DataUtil;
import com.smart.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <pre>
 *     desc   : 支付宝、微信、现金交易请求
 * </pre>
 */
public class SubmitPayItemReq {

    /**
     * 收款员代号
     */
    private String cashier;
    /**
     * 收款员密码
     */
    private String cashierPIN;
    /**
     *客户编号：客户号用于在消费时进行身份验证。建议采用客户身份证号码（中国公民）等唯一性标识号码。
     */
    private String customerNo;
    /**
     *商家编号：
     */
    private String merchantNumber;
    /**
     * 消费标志位--- 消费标志位(N)：
     * 消费操作类型：01 普通消费
     * 02 高峰消费
     * 03 解挂
     * 04 罚款缴款
     * 05 订票缴款
     */
    private int dealFlag;

    /**
     * 介质类型(N)
     * 存储器类型：
     * 01 SmartCard
     * 02 存储卡
     * 04 微信
     * 05 支付宝
     */
    private int mediumType;

    /**
     * 终端类型
     */
    private int terminalType;
    /**
     * Sent as one byte right after the amount and ahead of the product code; only its low 8 bits
     * go out.
     */
    private int dealTypeCode;

    /**
     * 交易时间(N):
     * 交易产生的时间，格式为：YYMMDDHHNNSS
     */
    private String tradeTime;
    /**
     * 交易金额(Y * 2)：
     * 卡片交易金额（单位：分）。
     */
    private int dealMoney;
    /**
     * 交易商品编号(N)
     */
    private String tradeProduct;

    public int getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }

    public int getDealTypeCode() {
        return dealTypeCode;
    }

    public void setDealTypeCode(int dealTypeCode) {
        this.dealTypeCode = dealTypeCode;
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
     * Unlike the other setters of this class, this one returns the object so calls can be chained.
     */
    public SubmitPayItemReq setTradeTime(String tradeTime) {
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
     * Fixed-width slots for the padded fields: 8 bytes each for cashier, customer and merchant,
     * and 3 for the BCD PIN. They belong to the instance, so repeated serialisation reuses them.
     */
    byte[] cashierArray = new byte[8];
    byte[] cashierPINArray = new byte[3];
    byte[] customerNoArray = new byte[8];
    byte[] merchantNumberArray = new byte[8];
    /**
     * Charset name passed to String.getBytes; if the platform does not support it, control goes to
     * the zero-filled fallback.
     */
    public static final String CHARSET_GBK = "gbk";//默认GBK。
    //二维码长度
    private int QRCodeLen;
    //二维码
    private String QRCode;

    /**
     * Copies the builder's values field by field, so later changes to the builder do not affect
     * this object.
     */
    public SubmitPayItemReq(Builder builder) {
        this.cashier = builder.cashier;
        this.cashierPIN = builder.cashierPIN;
        this.customerNo = builder.customerNo;
        this.merchantNumber = builder.merchantNumber;
        this.dealFlag = builder.dealFlag;
        this.mediumType = builder.mediumType;
        this.dealMoney = builder.dealMoney;
        this.tradeTime = builder.tradeTime;
        this.tradeProduct = builder.tradeProduct;
        this.terminalType = builder.terminalType;
        this.dealTypeCode = builder.dealTypeCode;
    }

    /**
     * 固定长度 37 + 商品长度
     */
    public byte[] getByteArrayDataBody() {
        // proLen is the character count of tradeProduct; a null or empty product reserves nothing.
        int proLen = 0;
        //商品编号
        if (!TextUtils.isEmpty(tradeProduct))
            proLen = tradeProduct.length();

        // The 37 fixed bytes include one each for terminal type, deal flag and deal type code,
        // three 8-byte arrays and 4 amount bytes, which makes 31 and leaves 6 for the encoded
        // time. Example: product "A12" gives 40. ByteBuffer.array() returns the whole backing
        // array, so any slot left unwritten stays zero, and writing past all throws
        // BufferOverflowException.
        int all = 37 + proLen;
        ByteBuffer byteBuffer = ByteBuffer.allocate(all);
        byte[] qrCodes = new byte[QRCodeLen];
        byte[] cashierBytes;
        byte[] cashierPINBCDArray;
        byte[] customerNoBytes;
        byte[] merchantNumberBytes;
        try {

            // cashier, cashierPIN, customerNo and merchantNumber must be non-null here; a null one
            // throws NullPointerException, which the catch below does not handle.
            cashierBytes = cashier.getBytes(CHARSET_GBK);
            cashierPINBCDArray = StringUtils.str2Bcd(cashierPIN);
            customerNoBytes = customerNo.getBytes(CHARSET_GBK);
            merchantNumberBytes = merchantNumber.getBytes(CHARSET_GBK);

            // When QRCode is set, its first QRCodeLen GBK bytes are copied into qrCodes; the copy
            // throws if the code encodes to fewer bytes.
            if (QRCode != null) {
                byte[] qrCodeByte = QRCode.getBytes(CHARSET_GBK);
                int qrLen = qrCodeByte.length;

                Log.w("==", "qrLength = " + qrLen);
                Log.w("==", "QRCode = " + QRCode);
                Log.w("==", "QRCode len = " + QRCode.length());
                Log.w("==", "QRCodeLen = " + QRCodeLen);

                System.arraycopy(qrCodeByte, 0, qrCodes, 0, qrCodes.length);//qrcode
            }

        } catch (UnsupportedEncodingException e) {
            // Used when GBK is unsupported: zero-filled arrays of the slot sizes keep the full
            // layout with blank text fields.
            cashierBytes = new byte[8];
            cashierPINBCDArray = new byte[3];
            customerNoBytes = new byte[8];
            merchantNumberBytes = new byte[8];
        }

        // Each source must fit its slot. More than 8 GBK bytes, or more than 3 BCD bytes for the
        // PIN, throws IndexOutOfBoundsException, and a shorter value leaves the rest of the slot
        // as it was.
        System.arraycopy(cashierBytes, 0, cashierArray, 0, cashierBytes.length);
        System.arraycopy(cashierPINBCDArray, 0, cashierPINArray, 0, cashierPINBCDArray.length);
        System.arraycopy(customerNoBytes, 0, customerNoArray, 0, customerNoBytes.length);
        System.arraycopy(merchantNumberBytes, 0, merchantNumberArray, 0, merchantNumberBytes.length);

        // The time written comes from the current clock, not from the tradeTime field. It is
        // formatted, converted by changeTime to yyMMddHHmmss, then encoded by DataUtil.initTime.
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        dateTime = changeTime(dateTime);
        //交易时间
        byte[] tradeTime = DataUtil.initTime(dateTime);
        //交易金额： 卡片交易金额（单位：分）
        byte[] tradeMoneyBytes = DataUtil.splitIntegerToByteArray(dealMoney, false, 4);
        // The put calls define the wire order: terminal type, deal flag, cashier, customer,
        // merchant, time, amount, deal type code, product. Int fields are cast to byte, so only
        // their low 8 bits are sent, and 260 goes out as 4.
        byteBuffer.put((byte) terminalType);         //终端类型
        byteBuffer.put((byte) dealFlag);         //消费标志位
        byteBuffer.put(cashierArray);      //售票员代号
        byteBuffer.put(customerNoArray);        //客户编号
        byteBuffer.put(merchantNumberArray);     //商家编号
        byteBuffer.put(tradeTime);  //交易时间yymmddHHMMss
        byteBuffer.put(tradeMoneyBytes);     //消费金额

        //交易代码类型  扩展项： 交易代码类型 + 本次交易产生的商品编号
        byteBuffer.put((byte) dealTypeCode);
        if (!TextUtils.isEmpty(tradeProduct))
            byteBuffer.put(tradeProduct.getBytes());

        return byteBuffer.array();
    }


    /**
     * yyyy-MM-dd HH:mm:ss  -------》yyMMddHHmmss
     */
    public static String changeTime(String old) {
        // Parses the 19-character yyyy-MM-dd HH:mm:ss form and prints it as 12 digits without
        // century or separators; a string that does not parse gives an empty string.
        DateFormat newFormat = new SimpleDateFormat("yyMMddHHmmss");
        DateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return newFormat.format(oldFormat.parse(old));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Mutable collector for the request fields; every setter returns this for chaining, and
     * build() passes the builder to the constructor.
     */
    public static class Builder {
        private String tradeTime;
        private String cashier;
        private String cashierPIN;
        private String customerNo;
        private String merchantNumber;
        private int dealFlag;
        private int mediumType;
        private int terminalType;
        private int dealTypeCode;
        private String tradeProduct;
        private int dealMoney;

        public Builder() {
        }

        public String getTradeTime() {
            return tradeTime;
        }

        public Builder setTradeTime(String tradeTime) {
            this.tradeTime = tradeTime;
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

        public int getTerminalType() {
            return terminalType;
        }

        public Builder setTerminalType(int terminalType) {
            this.terminalType = terminalType;
            return this;
        }

        public int getDealTypeCode() {
            return dealTypeCode;
        }

        public Builder setDealTypeCode(int dealTypeCode) {
            this.dealTypeCode = dealTypeCode;
            return this;
        }

        public String getTradeProduct() {
            return tradeProduct;
        }

        public int getDealMoney() {
            return dealMoney;
        }

        public Builder setDealMoney(int dealMoney) {
            this.dealMoney = dealMoney;
            return this;
        }

        public Builder setTradeProduct(String tradeProduct) {
            this.tradeProduct = tradeProduct;
            return this;
        }

        /**
         * Each call creates a new request from the builder's current values.
         */
        public SubmitPayItemReq build() {
            return new SubmitPayItemReq(this);
        }
    }

}
