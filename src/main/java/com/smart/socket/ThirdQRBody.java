/*
 * Builds the byte body of a QR-code payment request. The nested Builder gathers the fields and the
 * constructor copies them. getByteArrayDataBody pads the text fields into fixed arrays, stamps the
 * current clock time and packs everything into a ByteBuffer of 40 bytes plus the QR length plus
 * the product length, with the QR code and product code last. changeTime turns the clock string
 * into the twelve-digit form passed to the time encoder. QRCodeLen and QRCode must agree, because
 * the length sizes both the buffer and the copied code bytes.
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
 *     desc   :二维码请求body
 * </pre>
 */
public class ThirdQRBody {


    /**
     * 交易时间(N):
     * 交易产生的时间，格式为：YYMMDDHHNNSS
     */
    private String tradeTime;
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
     * 交易金额(Y * 2)：
     * 卡片交易金额（单位：分）。
     */
    private int dealMoney;
    /**
     * 二维码长度(N)：
     */
    private int QRCodeLen;
    /**
     * 二维码(N)
     */
    private String QRCode;
    /**
     * 交易商品编号(N)
     */
    private String tradeProduct;

    public int getQRCodeLen() {
        return QRCodeLen;
    }

    /**
     * Stored as given and not derived from QRCode; it must not exceed the GBK byte length of the
     * code set with setQRCode.
     */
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
     * Returns the object so calls can be chained, unlike the other setters of this class.
     */
    public ThirdQRBody setTradeTime(String tradeTime) {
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
     * Fixed-width slots: 8 bytes each for cashier, customer and merchant, and 3 for the BCD PIN.
     * As instance fields they keep their contents between calls.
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

    /**
     * Copies the builder's values field by field, so later changes to the builder do not affect
     * this object.
     */
    public ThirdQRBody(Builder builder) {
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

    /**
     * 固定长度 40 + 二维码长度 + 商品长度
     */
    public byte[] getByteArrayDataBody() {
        // proLen is the character count of tradeProduct; a null or empty product reserves nothing.
        int proLen = 0;
        //商品编号
        if (!TextUtils.isEmpty(tradeProduct))
            proLen = tradeProduct.length();

        // The 40 fixed bytes are 8+3+8+8 for the padded fields, one each for deal flag, medium
        // type and the QR length byte, and 4 for the amount, which makes 34 and leaves 6 for the
        // encoded time. Example: QRCodeLen 18 and product "P1" give 60. ByteBuffer.array() returns
        // the full backing array, so unwritten slots stay zero, and writing past all throws
        // BufferOverflowException.
        int all = 40 + QRCodeLen + proLen;
        ByteBuffer byteBuffer = ByteBuffer.allocate(all);

        // Holds exactly QRCodeLen bytes, and these are what is sent, whatever the code's real
        // length.
        byte[] qrCodes = new byte[QRCodeLen];
        byte[] cashierBytes;
        byte[] cashierPINBCDArray;
        byte[] customerNoBytes;
        byte[] merchantNumberBytes;
        try {

            // cashier, cashierPIN, customerNo and merchantNumber must be non-null. QRCode is
            // encoded without a check here, so a null code throws NullPointerException even though
            // the write below tests for empty.
            cashierBytes = cashier.getBytes(CHARSET_GBK);
            cashierPINBCDArray = StringUtils.str2Bcd(cashierPIN);
            customerNoBytes = customerNo.getBytes(CHARSET_GBK);
            merchantNumberBytes = merchantNumber.getBytes(CHARSET_GBK);

            byte[] qrCodeByte = QRCode.getBytes(CHARSET_GBK);
            int qrLen = qrCodeByte.length;

            Log.w("==", "qrLength = " + qrLen);
            Log.w("==", "QRCode = " + QRCode);
            Log.w("==", "QRCode len = " + QRCode.length());
            Log.w("==", "QRCodeLen = " + QRCodeLen);

            // Copies the first QRCodeLen bytes: a longer code is cut short, and a code shorter
            // than QRCodeLen throws IndexOutOfBoundsException.
            System.arraycopy(qrCodeByte, 0, qrCodes, 0, qrCodes.length);//qrcode

        } catch (UnsupportedEncodingException e) {
            // Used when GBK is unsupported: the text slots get zero-filled arrays of their sizes,
            // and qrCodes stays all zero too.
            cashierBytes = new byte[8];
            cashierPINBCDArray = new byte[3];
            customerNoBytes = new byte[8];
            merchantNumberBytes = new byte[8];
        }

        // Shorter values are zero-padded inside the fixed arrays, which are written below.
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


        // Wire order: cashier, PIN, customer, merchant, deal flag, medium type, time, amount, then
        // the QR length byte and code when present, then the product.
        byteBuffer.put(cashierArray);      //售票员代号
        byteBuffer.put(cashierPINArray);        //收款员密码
        byteBuffer.put(customerNoArray);        //客户编号
        byteBuffer.put(merchantNumberArray);     //商家编号
        // Ints are cast to byte, so only their low 8 bits are sent.
        byteBuffer.put((byte)dealFlag);         //消费标志位
        byteBuffer.put(((byte)mediumType));        //介质类型
        byteBuffer.put(tradeTime);  //交易时间yymmddHHMMss
        byteBuffer.put(tradeMoneyBytes);     //消费金额
        // With an empty code, neither the length byte nor the code is written, so the product
        // follows the amount directly and the unused room stays zero at the end of the array.
        if (!TextUtils.isEmpty(QRCode)) {
            // The length goes out as one byte, so read unsigned it ranges from 0 to 255; 200 is
            // sent as 0xC8, and 256 would be sent as 0.
            byteBuffer.put((byte) QRCodeLen);     //二维码长度
            byteBuffer.put(qrCodes);  //二维码
        }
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
     * Mutable collector for the body fields; every setter returns this for chaining, and build()
     * passes the builder to the constructor.
     */
    public static class Builder {
        private String tradeTime;
        private String cashier;
        private String cashierPIN;
        private String customerNo;
        private String mOrgCode;
        private String regNum;
        private String operatorId;
        private String merchantNumber;
        private int dealFlag;
        private int mediumType;
        private int dealMoney;
        private int QRCodeLen;
        private String QRCode;
        private String tradeProduct;

        public Builder() {
        }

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

        public String getRegNum() {
            return regNum;
        }

        public Builder setRegNum(String regNum) {
            this.regNum = regNum;
            return this;
        }

        public String getOrgCode() {
            return mOrgCode;
        }

        public Builder setOrgCode(String mOrgCode) {
            this.mOrgCode = mOrgCode;
            return this;
        }

        public String getOperatorId() {
            return operatorId;
        }

        public Builder setOperatorId(String operatorId) {
            this.operatorId = operatorId;
            return this;
        }

        public String getQRCode() {
            return QRCode;
        }

        public Builder setQRCode(String QRCode) {
            this.QRCode = QRCode;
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
         * Each call creates a new body from the builder's current values.
         */
        public ThirdQRBody build() {
            return new ThirdQRBody(this);
        }
    }
}
