/*
 * Decodes the body of a card-consume reply (command word 4) into a response object, and holds the
 * status codes that callers compare against responseStatus. parseResponse reads fixed-width fields
 * in wire order from a running offset. It then takes a variable-length GB2312 text block and reads
 * the last four bytes as an amount in fen. The two balance amounts arrive in fen and are converted
 * to yuan. Most setters return this so a result can be built by chaining, and parseResponse always
 * fills a new instance rather than the one it is called on.
 */
package com.smart.socket;

import com.smart.util.DataUtil;
import com.smart.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

/**
 * 闯学卡消费申请 回复响应的对象
 *
 */
public class CardCxmApplyRespose {
    /**
     * Each status code is four hex digits, the same form as the hex text produced from the two
     * status bytes of a reply, so codes are compared with equals against responseStatus.
     */
    public static final String STATUS_SUCCESS="9000";//成功
    public static final String SBWQD="6E00";//设备未签到
    public static final String SBYZX="6E01";//设备已注销
    public static final String SYYZWQD="6E02";//商户员工未签到
    public static final String SYYZHMMCW="6F01";//商户员工号或密码错误
    public static final String SYYZHBF="6F02";//商户员工号被封
    public static final String KHDJ="6F03";//客户冻结

    public static final String BWYW="6D00";//不拒绝

    public static final String QQCF="6D01";//请求重复

    public static final String GBXFGZ="6D02";//关闭消费功能
    public static final String XFCQ="6D03";//消费超期


    public static final String KPGQ="9A00";//卡片过期
    public static final String KLBYX="9A01"; // 卡类别不允许消费
    public static final String YEBZ="9A02"; // 余额不足 balance_not_enough
    public static final String DCJYCX="9A03";// 当次交易超限 consume_over_ones
    public static final String RLJXFECX="9A04";// 日累计消费额超限
    public static final String SDDJYCSCX="9A05";// 时段单金额超限 time_section_short
    public static final String RXFZCSCX="9A06";// 日消费总次数超限
    public static final String JYJGSJBZ="9A07";// 交易间隔时间不足
    public static final String JYXYSRMM="9A08";// 交易需要输入密码
    public static final String MMCW="9A09";// 密码错误



    public static final String SUCCESS_UPDATE_CARD_MONEY="9900";//卡内余额更新成功
    /**
     * Hex text of the first two body bytes as set by parseResponse; it stays null for a JYSB reply
     * because parsing stops before it is set.
     */
    private String responseStatus;
    private int dealFlag;
    private String cashier;
    private String cashierPIN;
    private String customerNo;
    private String merchantNumber;
    private String tradeTime;
    private int dealMoney;
    private String cardSerialNo;
    private int cardTradeNo;
    /**
     * inMoney and outMoney hold yuan values that parseResponse derives from fen, e.g. 1234 fen
     * becomes 12.34.
     */
    private double inMoney;
    private double outMoney;
    private String dealInfo;
    private String errorMsg;
    /**
     * In fen, read from the last four bytes of the body and stored unconverted, unlike inMoney and
     * outMoney.
     */
    private int moneyNotInCardInFen;

    /**
     * Checked in parseResponse right after the status bytes are read; a match ends parsing early.
     */
    public static final String JYSB="FFFF";//交易失败

    public String getResponseStatus() {
        return responseStatus;
    }

    public CardCxmApplyRespose setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
        return this;
    }

    public int getDealFlag() {
        return dealFlag;
    }

    public CardCxmApplyRespose setDealFlag(int dealFlag) {
        this.dealFlag = dealFlag;
        return this;
    }

    public String getCashier() {
        return cashier;
    }

    public CardCxmApplyRespose setCashier(String cashier) {
        this.cashier = cashier;
        return this;
    }

    public String getCashierPIN() {
        return cashierPIN;
    }

    public CardCxmApplyRespose setCashierPIN(String cashierPIN) {
        this.cashierPIN = cashierPIN;
        return this;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public CardCxmApplyRespose setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
        return this;
    }

    public String getMerchantNumber() {
        return merchantNumber;
    }

    public CardCxmApplyRespose setMerchantNumber(String merchantNumber) {
        this.merchantNumber = merchantNumber;
        return this;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    public CardCxmApplyRespose setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
        return this;
    }

    public int getDealMoney() {
        return dealMoney;
    }

    public CardCxmApplyRespose setDealMoney(int dealMoney) {
        this.dealMoney = dealMoney;
        return this;
    }

    public String getCardSerialNo() {
        return cardSerialNo;
    }

    public CardCxmApplyRespose setCardSerialNo(String cardSerialNo) {
        this.cardSerialNo = cardSerialNo;
        return this;
    }

    public int getCardTradeNo() {
        return cardTradeNo;
    }

    public CardCxmApplyRespose setCardTradeNo(int cardTradeNo) {
        this.cardTradeNo = cardTradeNo;
        return this;
    }

    public double getInMoney() {
        return inMoney;
    }

    public CardCxmApplyRespose setInMoney(double inMoney) {
        this.inMoney = inMoney;
        return this;
    }

    public double getOutMoney() {
        return outMoney;
    }

    public CardCxmApplyRespose setOutMoney(double outMoney) {
        this.outMoney = outMoney;
        return this;
    }

    public String getDealInfo() {
        return dealInfo;
    }

    public CardCxmApplyRespose setDealInfo(String dealInfo) {
        this.dealInfo = dealInfo;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Returns void, unlike most setters here, so it cannot sit in a setter chain;
     * setMoneyNotInCardInFen below behaves the same way.
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getMoneyNotInCardInFen() {
        return moneyNotInCardInFen;
    }

    public void setMoneyNotInCardInFen(int moneyNotInCardInFen) {
        this.moneyNotInCardInFen = moneyNotInCardInFen;
    }

    /**
     * Throws IllegalArgumentException for any command word other than 4, or for a null or empty
     * body. A body shorter than the 52-byte fixed prefix, with a status other than JYSB, makes
     * System.arraycopy throw IndexOutOfBoundsException. The receiver is not modified, so callers
     * must use the returned object.
     */
    public CardCxmApplyRespose parseResponse(int cmdWordReceived, byte[] dataBody) throws IllegalArgumentException, UnsupportedEncodingException {
        //1 判断命令码是否是4
        if (cmdWordReceived != 4) {
            throw new IllegalArgumentException("commandWord is illegal");
        }
        //2 判断data 是否为null
        if (dataBody == null || dataBody.length == 0) {
            throw new IllegalArgumentException("dataBody is null");
        }
        // Fields left unset keep their defaults, null strings and zero numbers; that is all a JYSB
        // reply gets back.
        CardCxmApplyRespose cardCsmApplyResponse = new CardCxmApplyRespose();
        //2 依次拿出
        int beginPosition = 0;
        // Field widths in wire order: 2+1+8+8+8+6+4+4+3+4+4 = 52 bytes come before the variable
        // text block.
        byte[] statusArr = new byte[2];
        byte[] dealFlagArr = new byte[1];
        byte[] cashierArray = new byte[8];
        byte[] customerNoArray = new byte[8];
        byte[] merchantNumberArray = new byte[8];
        byte[] tradeTimeArray = new byte[6];
        byte[] dealMoneyArray = new byte[4];
        byte[] cardSerialNoArray = new byte[4];
        byte[] cardTradeNoArray = new byte[3];
        byte[] inMoneyArray = new byte[4];
        byte[] outMoneyArray = new byte[4];

        //判断statusArr
        System.arraycopy(dataBody, beginPosition, statusArr, 0, statusArr.length);
        beginPosition += statusArr.length;
        String statusStr = DataUtil.parseArrayToHexStr(statusArr);
        // On JYSB no field is set, not even responseStatus, so the returned object's
        // getResponseStatus() is null.
        if (statusStr.equals(JYSB))
            return cardCsmApplyResponse;

        System.arraycopy(dataBody, beginPosition, dealFlagArr, 0, dealFlagArr.length);
        beginPosition += dealFlagArr.length;
        System.arraycopy(dataBody, beginPosition, cashierArray, 0, cashierArray.length);
        beginPosition += cashierArray.length;
        System.arraycopy(dataBody, beginPosition, customerNoArray, 0, customerNoArray.length);
        beginPosition += customerNoArray.length;
        System.arraycopy(dataBody, beginPosition, merchantNumberArray, 0, merchantNumberArray.length);
        beginPosition += merchantNumberArray.length;
        System.arraycopy(dataBody, beginPosition, tradeTimeArray, 0, tradeTimeArray.length);
        beginPosition += tradeTimeArray.length;
        System.arraycopy(dataBody, beginPosition, dealMoneyArray, 0, dealMoneyArray.length);
        beginPosition += dealMoneyArray.length;
        System.arraycopy(dataBody, beginPosition, cardSerialNoArray, 0, cardSerialNoArray.length);
        beginPosition += cardSerialNoArray.length;
        System.arraycopy(dataBody, beginPosition, cardTradeNoArray, 0, cardTradeNoArray.length);
        beginPosition += cardTradeNoArray.length;
        System.arraycopy(dataBody, beginPosition, inMoneyArray, 0, inMoneyArray.length);
        beginPosition += inMoneyArray.length;
        System.arraycopy(dataBody, beginPosition, outMoneyArray, 0, outMoneyArray.length);
        beginPosition += outMoneyArray.length;
        // Whatever lies between the 52-byte prefix and the trailing 4-byte amount is the text
        // block. For example, a 66-byte body gives 66-52-4 = 10 bytes of GB2312 text at offsets 52
        // to 61.
        int dealinfLength = dataBody.length - beginPosition - 4;
        if (dealinfLength > 0) {
            byte[] dealinfoArray = new byte[dealinfLength];
            System.arraycopy(dataBody, beginPosition, dealinfoArray, 0, dealinfoArray.length);
            // String.trim removes every character up to U+0020, so NUL padding is stripped along
            // with spaces.
            cardCsmApplyResponse.setDealInfo(new String(dealinfoArray,"GB2312").trim());
        }
        // Adding dealinfLength even when it is zero or negative puts beginPosition at
        // dataBody.length - 4, so the amount is always read from the last four bytes.
        beginPosition += dealinfLength;

        byte[] moneyNotInCardArr=new byte[4]; //卡未扣的钱
        System.arraycopy(dataBody, beginPosition, moneyNotInCardArr, 0, moneyNotInCardArr.length);
        beginPosition += moneyNotInCardArr.length;
        int moneyNotInCard = DataUtil.parseIntegerFromByteArray(moneyNotInCardArr, false);
        cardCsmApplyResponse.setMoneyNotInCardInFen(moneyNotInCard);

        //crc 略过


        cardCsmApplyResponse.setResponseStatus(StringUtils.bytesToHexString(statusArr));
        // The byte is sign-extended to int, so a flag byte of 0xFF is stored as -1.
        cardCsmApplyResponse.setDealFlag(dealFlagArr[0]);
        // These three 8-byte slots decode with the platform default charset, unlike the GB2312
        // text block, and trim removes their space or NUL padding.
        cardCsmApplyResponse.setCashier(new String(cashierArray).trim());
        cardCsmApplyResponse.setCustomerNo(new String(customerNoArray).trim());
        cardCsmApplyResponse.setMerchantNumber(new String(merchantNumberArray).trim());
        cardCsmApplyResponse.setTradeTime(StringUtils.bytesToHexString(tradeTimeArray));
        cardCsmApplyResponse.setDealMoney(DataUtil.parseIntegerFromByteArray(dealMoneyArray, true));
        cardCsmApplyResponse.setCardSerialNo(StringUtils.bytesToHexString(cardSerialNoArray));
        cardCsmApplyResponse.setCardTradeNo(DataUtil.parseIntegerFromByteArray(cardTradeNoArray, false));
        //分转换为元
        int inAmountInFen = DataUtil.parseIntegerFromByteArray(inMoneyArray, false);
        BigDecimal inAmountInFenBgd = new BigDecimal(inAmountInFen);
        // Dividing by 100 always gives a terminating decimal, so BigDecimal.divide without a scale
        // cannot throw; for example, 1234 fen gives 12.34 before conversion to double.
        BigDecimal hundred = new BigDecimal(100);
        double inMoney = inAmountInFenBgd.divide(hundred).doubleValue();
        cardCsmApplyResponse.setInMoney(inMoney);

        int outAmountInFen = DataUtil.parseIntegerFromByteArray(outMoneyArray, false);
        BigDecimal outAmountInFenBgd = new BigDecimal(outAmountInFen);
        double outMoney = outAmountInFenBgd.divide(hundred).doubleValue();
        cardCsmApplyResponse.setOutMoney(outMoney);
        return cardCsmApplyResponse;
    }

    @Override
    public String toString() {
        // Includes cashierPIN and errorMsg, which parseResponse never sets; moneyNotInCardInFen is
        // not part of the text.
        return "CardCxmApplyRespose{" +
                "responseStatus='" + responseStatus + '\'' +
                ", dealFlag=" + dealFlag +
                ", cashier='" + cashier + '\'' +
                ", cashierPIN='" + cashierPIN + '\'' +
                ", customerNo='" + customerNo + '\'' +
                ", merchantNumber='" + merchantNumber + '\'' +
                ", tradeTime='" + tradeTime + '\'' +
                ", dealMoney=" + dealMoney +
                ", cardSerialNo='" + cardSerialNo + '\'' +
                ", cardTradeNo=" + cardTradeNo +
                ", inMoney=" + inMoney +
                ", outMoney=" + outMoney +
                ", dealInfo='" + dealInfo + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
