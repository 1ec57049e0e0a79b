/*
 * Carries the fields of a card consumption request and packs them into a byte body. Values are
 * gathered in the nested Builder, copied by the constructor, and serialized by
 * getByteArrayDataBody in a fixed order. That order is: GBK text slots, a BCD PIN, one-byte flags,
 * the current time, integers packed to set widths, the converted card serial, three numbers parsed
 * from strings, and last the product name. changeTime turns the clock text into the compact form
 * that the time packer receives.
 */
package com.smart.socket;

import android.text.TextUtils;
import android.util.Log;

import com.smart.util.DataUtil;
import com.smart.utils.StringUtils;

import hugo.weaving.DebugLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CardCsmApplyBody {
    private String cashier; //结帐员工编号
    private String cashierPIN; //结帐员密码 BCD 3Byte,即压缩BCD码 由6个字节数组成
    private String customerNo; //客位
    private String merchantNumber; //商家号码 ASCII

    private int dealFlag; //交易标志
    private int mediumType; //介质类型
    private int dealMoney; //交易金额(fen)
    private String tradeTime;//交易时间

    private String cardSerialNo; //卡序列号 HEX
    private int cardTradeNo; //卡交易序号  3B int值占4字节，去除第一个字节
    private int flowId; //明细流水号
    private int cardInMoney; //卡内余额(fen)
    private int cardTradeCount; //卡交易次数  2B int值占4字节，去除前2个字节

    private int walletNum; //钱包编号

    /**
     * Fixed-width slots for the four text fields, 8, 3, 8 and 8 bytes. getByteArrayDataBody
     * zero-fills and refills them on each call, so they hold the values from the last
     * serialization.
     */
    byte[] cashierArray = new byte[8];
    byte[] cashierPINArray = new byte[3];
    byte[] customerNoArray = new byte[8];
    byte[] merchantNumberArray = new byte[8];
    private String regNum; //注册号 数值1
    private String mOrgCode; //组织编码 数值2
    private String operatorId; //收银员编号 数值3

    public static final int CONSUME = 1; //消费操作
    /**
     * Charset for the cashier, customer and merchant text; the product name uses the platform
     * default instead.
     */
    public static final String CHARSET_GBK = "gbk";

    @DebugLog
    public CardCsmApplyBody(Builder builder) {
        this.cashier = builder.cashier;
        this.cashierPIN = builder.cashierPIN;
        this.customerNo = builder.customerNo;
        this.merchantNumber = builder.merchantNumber;
        this.dealFlag = builder.dealFlag;
        this.mediumType = builder.mediumType;
        this.dealMoney = builder.dealMoney;
        this.tradeTime = builder.tradeTime;
        this.cardSerialNo = builder.cardSerialNo;
        this.cardTradeNo = builder.cardTradeNo;
        this.flowId = builder.flowId;
        this.cardInMoney = builder.cardInMoney;
        this.tradeProduct = builder.tradeProduct;
        this.cardTradeCount = builder.tradeCount;
        this.mOrgCode = builder.orgCode;
        this.regNum = builder.regNum;
        this.operatorId = builder.operatorId;
        this.walletNum = builder.walletNum;
    }

    public int getCardTradeNo() {
        return cardTradeNo;
    }

    public CardCsmApplyBody setCardTradeNo(int cardTradeNo) {
        this.cardTradeNo = cardTradeNo;
        return this;
    }

    public int getFlowId() {
        return flowId;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    /**
     * Stored only: getByteArrayDataBody stamps the current clock and never reads this field.
     */
    public CardCsmApplyBody setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
        return this;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getRegNum() {
        return regNum;
    }

    public void setRegNum(String regNum) {
        this.regNum = regNum;
    }

    public String getmOrgCode() {
        return mOrgCode;
    }

    public void setmOrgCode(String mOrgCode) {
        this.mOrgCode = mOrgCode;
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

    public String getCardSerialNo() {
        return cardSerialNo;
    }

    public void setCardSerialNo(String cardSerialNo) {
        this.cardSerialNo = cardSerialNo;
    }

    private String tradeProduct; //交易商品名

    public String getTradeProduct() {
        return tradeProduct;
    }

    public void setTradeProduct(String tradeProduct) {
        this.tradeProduct = tradeProduct;
    }

    /**
     * Writes the fields in the order of the put calls below and returns the whole backing array of
     * the buffer.
     */
    public byte[] getByteArrayDataBody() {
        int len = 0;
        if (!TextUtils.isEmpty(tradeProduct)) {
            // Uses default-charset bytes, the same call that writes the name at the end, so the
            // counted length matches what is put.
            byte[] productBuffers = tradeProduct.getBytes();
            len = productBuffers.length;
        }
        len += 12 + 48;

        // Capacity is the product byte count plus 72. The fixed pieces take 62 bytes: 27 in text
        // slots, 2 flag bytes, 21 in the six packed integers, 3 reserved bytes, 1 wallet byte and
        // 8 in the first two parsed numbers. That leaves 10 bytes for the third parsed number, the
        // time and the card serial, whose lengths come from the helpers. Anything longer makes put
        // throw BufferOverflowException; anything shorter leaves zero bytes at the end. For
        // example, a 10-byte product name gives an 82-byte buffer.
        ByteBuffer byteBuffer = ByteBuffer.allocate(len + 12);
        byte[] tempCashierArray;
        byte[] tempCashierPIN;
        byte[] tempCusNoArray;
        byte[] tempMerNoArray;
        try {
            // A null cashier, customerNo or merchantNumber throws NullPointerException here, since
            // only UnsupportedEncodingException is caught.
            tempCashierArray = cashier.getBytes(CHARSET_GBK);
            tempCashierPIN = StringUtils.str2Bcd(cashierPIN);
            tempCusNoArray = customerNo.getBytes(CHARSET_GBK);
            tempMerNoArray = merchantNumber.getBytes(CHARSET_GBK);
        } catch (UnsupportedEncodingException e) {
            // The fallback arrays match the slot widths, so the copies below fit and the slots
            // stay all zero.
            tempCashierArray = new byte[8];
            tempCashierPIN = new byte[3];
            tempCusNoArray = new byte[8];
            tempMerNoArray = new byte[8];
        }

        // Throws if the encoded cashier is longer than 8 bytes; the same goes for the PIN over 3
        // bytes and the other two fields over 8. The slots are cleared first, so a shorter value
        // leaves no bytes of an earlier one.
        Arrays.fill(cashierArray, (byte) 0);
        Arrays.fill(cashierPINArray, (byte) 0);
        Arrays.fill(customerNoArray, (byte) 0);
        Arrays.fill(merchantNumberArray, (byte) 0);
        System.arraycopy(tempCashierArray, 0, cashierArray, 0, tempCashierArray.length);
        System.arraycopy(tempCashierPIN, 0, cashierPINArray, 0, tempCashierPIN.length);
        System.arraycopy(tempCusNoArray, 0, customerNoArray, 0, tempCusNoArray.length);
        System.arraycopy(tempMerNoArray, 0, merchantNumberArray, 0, tempMerNoArray.length);

        /**
         *交易时间
         */
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The trade time sent is the current clock, not the tradeTime field.
        String date = formatter.format(new Date());
        // changeTime turns the 19-character yyyy-MM-dd HH:mm:ss text into the 12 digits
        // yyMMddHHmmss before DataUtil.initTime packs it.
        date = changeTime(date);
        byte[] tradeTimeArray = DataUtil.initTime(date);
        Log.d(getClass().getSimpleName(), "getByteArrayDataBody: tempTime in str=" + DataUtil.parseArrayToHexStr(tradeTimeArray));

        // dealMoney, flowId and cardInMoney are packed to 4 bytes with flag false. cardTradeNo (3
        // bytes), cardTradeCount (2 bytes) and the three parsed numbers (4 bytes each) use flag
        // true.
        byte[] tempDealMoney = DataUtil.splitIntegerToByteArray(dealMoney, false, 4);

        // Its output length depends on the length of cardSerialNo and comes out of the 10 spare
        // bytes counted above.
        byte[] tempCardSerialNo = StringUtils.HexString2Bytes(cardSerialNo);

        byte[] tempCardTradeNo = DataUtil.splitIntegerToByteArray(cardTradeNo, true, 3);

        byte[] tempFlowId = DataUtil.splitIntegerToByteArray(flowId, false, 4);

        byte[] tempCardInMoney = DataUtil.splitIntegerToByteArray(cardInMoney, false, 4);

        byte[] tempCardTradeCount = DataUtil.splitIntegerToByteArray(cardTradeCount, true, 2);

        //预留
        byte[] mReserveArray = new byte[3];

        byteBuffer.put(cashierArray); //8byte
        byteBuffer.put(cashierPINArray); //3byte
        byteBuffer.put(customerNoArray); //8byte
        byteBuffer.put(merchantNumberArray); //8byte
        // The cast keeps only the low 8 bits; for example, 300 is written as 44.
        byteBuffer.put((byte) dealFlag); //1byte
        byteBuffer.put((byte) mediumType); //1byte
        byteBuffer.put(tradeTimeArray);
        byteBuffer.put(tempDealMoney); //4byte
        byteBuffer.put(tempCardSerialNo);
        byteBuffer.put(tempCardTradeNo); //3byte
        byteBuffer.put(tempFlowId);//4byte
        byteBuffer.put(tempCardInMoney);//4byte
        byteBuffer.put(tempCardTradeCount);//2 byte
        byteBuffer.put(mReserveArray);//预留
        // The wallet number is cut to its low byte in the same way.
        byteBuffer.put((byte) walletNum);
        // regNum, mOrgCode and operatorId must hold decimal integer text. Integer.parseInt throws
        // NumberFormatException on null or on input such as 12a.
        byte [] regNumArray = DataUtil.splitIntegerToByteArray(Integer.parseInt(regNum), true, 4);
        byteBuffer.put(regNumArray);
        byte [] orderCodeArray = DataUtil.splitIntegerToByteArray(Integer.parseInt(mOrgCode), true, 4);
        byteBuffer.put(orderCodeArray);
        byte [] userIdArray = DataUtil.splitIntegerToByteArray(Integer.parseInt(operatorId), true, 4);
        byteBuffer.put(userIdArray);
        // The product name has no length prefix and simply fills the space counted at the top; a
        // null or empty name adds nothing.
        if (!TextUtils.isEmpty(tradeProduct)) {
            byteBuffer.put(tradeProduct.getBytes());
        }

        // array() returns the full capacity, including any unfilled tail.
        return byteBuffer.array();
    }

    //将 yyyy-MM-dd HH:mm:ss 格式的交易时间转换为 yyMMddHHmmss，解析失败返回空串
    public static String changeTime(String strTime) {

        DateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");

        DateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        //通过调用parse 将 String 转换为Date
        Date d = null;
        try {
            // DateFormat.parse(String) reads from the start and ignores trailing text, so a valid
            // prefix followed by extra characters still parses.
            d = formatter2.parse(strTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //通过调用format 将Date 转换为String
        String s3 = "";
        if (!(d == null)) {
            s3 = formatter.format(d);
        }
        return s3;
    }


    /**
     * Collects the field values; build() copies them into a new body.
     */
    public static class Builder {
        private String cashier; //结帐员工编号
        private String cashierPIN; //结帐员密码 BCD 3Byte,即压缩BCD码 由6个字节数组成
        private String customerNo; //客位
        private String merchantNumber; //商家号码 ASCII


        private int flowId; //明细流水号

        private int cardTradeNo; //卡交易序号

        /**
         * Kept as strings; they are parsed to int only when the body is serialized.
         */
        private String regNum; //注册号 数值1
        private String orgCode; //组织编码 数值2
        private String operatorId; //收银员编号 数值3

        public String getTradeTime() {
            return tradeTime;
        }

        public Builder setTradeTime(String tradeTime) {
            this.tradeTime = tradeTime;
            return this;
        }

        public Builder setOperatorId(String operatorId) {
            this.operatorId = operatorId;
            return this;
        }

        public String getOperatorId() {
            return operatorId;
        }


        public String getOrgCode() {
            return orgCode;
        }

        public Builder setOrgCode(String orgCode) {
            this.orgCode = orgCode;
            return this;
        }

        public String getRegNum() {
            return regNum;
        }

        public Builder setRegNum(String regNum) {
            this.regNum = regNum;
            return this;
        }

        private int cardInMoney; //卡内余额(分)
        private String tradeTime;
        private int tradeCount; //卡交易次数

        public int getCardInMoney() {
            return cardInMoney;
        }

        public Builder setCardInMoney(int cardInMoney) {
            this.cardInMoney = cardInMoney;
            return this;
        }

        public int getCardTradeNo() {
            return cardTradeNo;
        }

        /**
         * Fills tradeCount, which the constructor copies into cardTradeCount.
         */
        public Builder setTradeCount(int cardTradeCount) {
            this.tradeCount = cardTradeCount;
            return this;
        }

        public Builder setWalletNum(int walletNum) {
            this.walletNum = walletNum;
            return this;
        }

        private int dealFlag; //交易标志
        private int mediumType; //介质类型
        private int dealMoney; //交易金额

        private String cardSerialNo; //卡序列号 HEX

        private String tradeProduct; //交易商品
        private int walletNum; //钱包编号



        public Builder setCardTradeNo(int tradeNo) {
            this.cardTradeNo = tradeNo;
            return this;
        }


        public int getFlowId() {
            return flowId;
        }

        public Builder setFlowId(int flowId) {
            this.flowId = flowId;
            Log.d("CardCsmBody", "setFlowId: flowId=" + flowId);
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

        public String getCardSerialNo() {
            return cardSerialNo;
        }

        public Builder setCardSerialNo(String cardSerialNo) {
            this.cardSerialNo = cardSerialNo;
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
         * Performs no checks. getByteArrayDataBody needs cashier, customerNo and merchantNumber
         * set, and needs the three numeric strings to parse.
         */
        public CardCsmApplyBody build() {

            return new CardCsmApplyBody(this);
        }
    }

}
