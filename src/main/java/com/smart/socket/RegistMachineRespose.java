/*
 * Decodes the server's binary reply to a terminal registration into a RegistMachineRespose, which
 * then holds the values behind getters, setters and a few public fields.
 * parseRegistMachineResponse walks the byte array with one running offset through five parts in
 * order: a 153-byte fixed block, a 64-byte blacklist, a counted list of 25-byte discount records,
 * a counted list of 22-byte time-period records, and finally a 4-byte registration number and a
 * 4-byte organisation code. Each part is guarded by isAvailable, and any shortfall exits through
 * malformedResponse with only the status set. Decoded values are written into the response only
 * after every guard has passed, and the status string is what gets compared with the STATUS_
 * constants.
 */
package com.smart.socket;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.smart.util.DataUtil;
import com.smart.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegistMachineRespose {
    private static final String TAG = "RegistMachineRespose";

    /**
     * Status codes are four-character hex strings matched against responseStatus, which holds the
     * first two reply bytes as hex text.
     */
    public static final String STATUS_SUCCESS = "9000";
    /**
     * Also assigned locally by malformedResponse when the reply is too short, so this value can
     * mean either a data error reported by the server or a truncated reply.
     */
    public static final String STATUS_DATA_MSG_ERROR = "6D00";
    public static final String STATUS_REQUEST_AGAIN  = "6D01";//请再次请求
    public static final String STATUS_CLOSE_CONSUME  = "6D02"; //关闭终端消费
    public static final String STATUS_RESTART_CONSUME= "6D03"; //重新开启终端消费
    public static final String STATUS_SERVER_ERROR   = "6F01";
    //重复注册包
    public static final String STATUS_REGISTED_MACHINE = "6E01";
    //未注册包
    public static final String STATUS_UNREGIST_MACHINE = "6E00";

    /**
     * Set from the first two reply bytes, or to STATUS_DATA_MSG_ERROR when parsing stops early.
     */
    private String responseStatus;//状态 2byte
    //终端类型 1byte
    private int terminalType;
    private int dealModel; // 消费方式 1byte
    private int tradePattern;//交易模式		1byte
    /**
     * Decoded from two bytes with DataUtil.parseIntegerFromByteArray using the true flag, while
     * the four-byte money fields use false.
     */
    private int mediumType;//介质类型   2byte
    private String customerNo;  //客户号  8byte
    private String merchantNumber; //商户号  8byte
    private String admin;//管理员号   8byte
    private String adminPWS;//管理员密码  3byte
    private String cashier;// 收银员号  8byte
    private String cashierPIN;// 收银员密码  3byte
    private int fixedMoney; // 定值金额  4byte
    private int singleLimit;//单笔限制   4byte
    private int terminalStatus; //终端工作状态  1byte
    /**
     * The time and the key fields keep their raw bytes as hex text rather than decoded values.
     */
    private String systemTime;  //终端当前日期时间 	7byte
    private String systemKey;  //终端密钥				9byte
    private String cpumamk;  //cp卡主控密钥	    16byte
    private String cpumpk; //cp卡应用主密钥		16byte
    private String cpuMlk;  //cp卡消费充值密钥     16byte
    private int menuNumber; //菜单数量
    private String menuInfo;
    /**
     * Stays null unless the 25-byte message field decodes to non-blank GB2312 text.
     */
    private String errorMsg;
    /**
     * The parser assigns these public fields directly instead of through setters. machineNumber
     * and walletNumber come from single bytes and the two limits come from 4-byte fields.
     */
    public int walletNumber;
    public int machineNumber;
    public int walletMinLimit;
    public int walletMaxLimit;
    /**
     * regNum and mOrgCode hold decimal text of integers parsed from the last 8 bytes the parser
     * reads.
     */
    private String regNum;
    private String mOrgCode;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getOrgCode() {
        return mOrgCode;
    }

    public String getRegNum() {
        return regNum;
    }

    public void setOrgCode(String orgCode) {
        this.mOrgCode = orgCode;
    }

    public void setRegNum(String regNum) {
        this.regNum = regNum;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public int getDealModel() {
        return dealModel;
    }

    public void setDealModel(int dealModel) {
        this.dealModel = dealModel;
    }

    public int getMediumType() {
        return mediumType;
    }

    public void setMediumType(int mediumType) {
        this.mediumType = mediumType;
    }

    public String getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(String systemTime) {
        this.systemTime = systemTime;
    }

    public int getFixedMoney() {
        return fixedMoney;
    }

    public void setFixedMoney(int fixedMoney) {
        this.fixedMoney = fixedMoney;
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

    public String getCpuMlk() {
        return cpuMlk;
    }

    public void setCpuMlk(String cpuMlk) {
        this.cpuMlk = cpuMlk;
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

    public int getMenuNumber() {
        return menuNumber;
    }

    public void setMenuNumber(int menuNumber) {
        this.menuNumber = menuNumber;
    }

    public String getMenuInfo() {
        return menuInfo;
    }

    public void setMenuInfo(String menuInfo) {
        this.menuInfo = menuInfo;
    }

    public int getTerminalType() {
        return terminalType;
    }

    /**
     * Never returns null. On short input it returns a response whose status is
     * STATUS_DATA_MSG_ERROR and whose other fields keep their defaults, and a null array takes the
     * same path because isAvailable rejects null.
     */
    public static RegistMachineRespose parseRegistMachineResponse(byte[] data){
        RegistMachineRespose response = new RegistMachineRespose();

        byte[] bodyData = data;

        // Running read offset: each copy below starts at it and then advances it by the size just
        // copied.
        int length = 0;
        byte[] status = new byte[2]; //状态(2byte)
        byte[] terminalTypeByte = new byte[1];  // 终端类型(1byte)
        byte[] dealModeByte = new byte[1];   // 消费方式(1byte)
        byte[] tradePatternByte = new byte[1]; // 交易模式(1byte)
        byte[] mediumTypeByte = new byte[2];//介质类型(2byte)
        byte[] customerNoByte = new byte[8]; // 客户号(8byte)
        byte[] merchantNumberByte = new byte[8];// 商户号(8byte)
        byte[] admin = new byte[8];//管理员号(8byte)
        byte[] adminPWS = new byte[3];//操作密码(3byte)
        byte[] cashierBytes = new byte[8];//收银员号(8byte)
        byte[] cashierPwdBytes = new byte[3];//收银员密码(3byte)
        byte[] money = new byte[4]; //定值金额（4byte）
        byte[] singleLimit = new byte[4];//单笔限制 (单次消费金额上限)(4byte)
        byte[] terminalStatus = new byte[1]; //终端状态(1byte)
        byte[] systemTime = new byte[7];//终端当前时间(7byte)
        byte[] systemKey = new byte[9];//终端密钥(9byte)
        byte[] cpumamk = new byte[16];  //cp卡主控密钥(16byte）
        byte[] cpumpk = new byte[16]; //cp卡应用主密钥(16byte）
        byte[] cpumlk = new byte[16]; //cp卡消费充值密钥(16byte）
        byte[] errorMsgByte = new byte[25];
        byte[] machineNumberByte = new byte[1];
        byte[] walletNumberByte = new byte[1];
        byte[] walletLimitMinByte = new byte[4];
        byte[] walletLimitMaxByte = new byte[4];
        // Sums to 153 bytes, every fixed field through the two wallet limits, so this one check
        // covers all the copies up to offset 152.
        int headerLength = status.length + terminalTypeByte.length + dealModeByte.length
                + tradePatternByte.length + mediumTypeByte.length + customerNoByte.length
                + merchantNumberByte.length + admin.length + adminPWS.length + cashierBytes.length
                + cashierPwdBytes.length + money.length + singleLimit.length + terminalStatus.length
                + systemTime.length + systemKey.length + cpumamk.length + cpumpk.length
                + cpumlk.length + errorMsgByte.length + machineNumberByte.length
                + walletNumberByte.length + walletLimitMaxByte.length + walletLimitMinByte.length;
        if (!isAvailable(bodyData, 0, headerLength)) {
            return malformedResponse(response);
        }
        //状态(2byte)
        System.arraycopy(bodyData, 0, status, 0 , status.length);
        length += status.length;
        //终端类型(1byte)
        System.arraycopy(bodyData,length,terminalTypeByte,0,terminalTypeByte.length);
        length += terminalTypeByte.length;
        //消费方式(1byte)
        System.arraycopy(bodyData,length,dealModeByte,0,dealModeByte.length);
        length += dealModeByte.length;
        //交易模式(1byte)
        System.arraycopy(bodyData,length,tradePatternByte,0,tradePatternByte.length);
        length += tradePatternByte.length;

        //介质类型(2byte)
        System.arraycopy(bodyData,length,mediumTypeByte,0,mediumTypeByte.length);
        length += mediumTypeByte.length;
        //客户号(8byte)
        System.arraycopy(bodyData,length,customerNoByte,0,customerNoByte.length);
        length += customerNoByte.length;
        // 商户号(8byte)
        System.arraycopy(bodyData,length,merchantNumberByte,0,merchantNumberByte.length);
        length += merchantNumberByte.length;
        // 管理员号(8byte)
        System.arraycopy(bodyData,length,admin,0,admin.length);
        length += admin.length;
        //管理员密码(3byte)
        System.arraycopy(bodyData,length,adminPWS,0,adminPWS.length);
        length += adminPWS.length;
        // 收银员号码(8byte)
        System.arraycopy(bodyData,length,cashierBytes,0,cashierBytes.length);
        length += cashierBytes.length;
        // 收银员密码(3byte)
        System.arraycopy(bodyData,length,cashierPwdBytes,0,cashierPwdBytes.length);
        length += cashierPwdBytes.length;
        // 定值金额
        System.arraycopy(bodyData,length,money,0,money.length);
        length += money.length;
        // 单笔限制（单次消费金额上限）
        System.arraycopy(bodyData,length,singleLimit,0,singleLimit.length);
        length += singleLimit.length;
        // 终端工作状态
        System.arraycopy(bodyData,length,terminalStatus,0,terminalStatus.length);
        length += terminalStatus.length;
        // 终端时间
        System.arraycopy(bodyData,length,systemTime,0,systemTime.length);
        length += systemTime.length;
        // 终端密钥
        System.arraycopy(bodyData,length,systemKey,0,systemKey.length);
        length += systemKey.length;
        // cpumamk
        System.arraycopy(bodyData,length,cpumamk,0,cpumamk.length);
        length += cpumamk.length;
        // cpumpk
        System.arraycopy(bodyData,length,cpumpk,0,cpumpk.length);
        length += cpumpk.length;
        // cpumlk
        System.arraycopy(bodyData,length,cpumlk,0,cpumlk.length);
        length += cpumlk.length;
        //错误信息
        System.arraycopy(bodyData,length,errorMsgByte,0,errorMsgByte.length);
        length += errorMsgByte.length;
        //机身编号
        System.arraycopy(bodyData,length,machineNumberByte,0,machineNumberByte.length);
        length += machineNumberByte.length;
        //钱包编号
        System.arraycopy(bodyData,length,walletNumberByte,0,walletNumberByte.length);
        length += walletNumberByte.length;
        //钱包限制高
        System.arraycopy(bodyData,length,walletLimitMaxByte,0, walletLimitMaxByte.length);
        // The max limit is copied before the min limit, so the wire order is max then min even
        // though the buffers were declared min then max; swapping these two copies would swap the
        // values.
        length += walletLimitMaxByte.length;
        //钱包限制低
        System.arraycopy(bodyData,length,walletLimitMinByte,0, walletLimitMinByte.length);
        length += walletLimitMinByte.length;

        // The blacklist occupies offsets 153 to 216. The check asks for one byte more so that it
        // also covers the discount count byte, which is read directly at offset 217.
        byte[] consumeBlackList = new byte[64];
        if (!isAvailable(bodyData, length, consumeBlackList.length + 1)) {
            return malformedResponse(response);
        }
        System.arraycopy(bodyData,length,consumeBlackList,0,consumeBlackList.length);
        List<Integer> blacklistTypes = new ArrayList<>();
        // Zero bytes are empty slots. Each non-zero byte contributes its low four bits, so 0x23
        // adds 3 and 0x10 adds 0, and the resulting list is only logged.
        for (byte b : consumeBlackList) {
            if (b != 0) {
                int i = 0x0F & b;
                blacklistTypes.add(Integer.valueOf(i));
            }
        }
        Log.d(TAG, "parseRegistMachineResponse: blacklist type array ="+new Gson().toJson(blacklistTypes));
        length += consumeBlackList.length;

        // Needs no check of its own because the blacklist check already included this byte.
        byte[] discountRatesListCount = {bodyData[length]};
        length += discountRatesListCount.length;
        // 折扣列表
        int discountRatesCount = DataUtil.parseIntegerFromByteArray(discountRatesListCount, false);
        Log.d(TAG, "parseRegistMachineResponse: discountRatesListCount="+discountRatesCount);
        if (discountRatesCount > 0) {
            int discountRatesListLen = 25 * discountRatesCount;
            // Requires the byte after the count, all the records and one further byte, which is
            // the time-period count read later. With the count byte at 217 and two records, this
            // needs offsets up to 269.
            if (!isAvailable(bodyData, length, discountRatesListLen + 2)) {
                return malformedResponse(response);
            }
            // Starts one past the offset, that is two bytes after the count byte, and is one byte
            // longer than the records. With the count at 217 and a count of 2, it copies offsets
            // 219 to 269, and the records fill 219 to 268.
            byte[] discountRatesListArray = Arrays.copyOfRange(bodyData, length + 1, length + discountRatesListLen + 2);
            Log.d(TAG, "parseRegistMachineResponse: discountDataArray length="+discountRatesListArray.length);
            byte[] discountName = new byte[8];
            byte[] discountStartTime = new byte[2];
            byte[] discountEndTime = new byte[2];
            byte[] discountWeeks1 = new byte[2];
            byte[] discountWeeks2 = new byte[2];
            byte[] discountWeeks3 = new byte[2];
            byte[] discountWeeks4 = new byte[2];
            byte[] discountRate = new byte[4];
            byte[] discountType = new byte[1];
            // Each 25-byte record splits into an 8-byte name, a 2-byte start, a 2-byte end, four
            // 2-byte week fields, a 4-byte rate and a 1-byte type. The buffers declared above are
            // reused and overwritten for every record.
            for (int i = 1; i <= discountRatesCount && (i - 1) * 25 <= discountRatesListArray.length; i++) {
                byte[] singleRateArray = Arrays.copyOfRange(discountRatesListArray, (i - 1) * 25, i * 25);
                int index = 0;
                System.arraycopy(singleRateArray, index, discountName, 0, discountName.length);
                index += discountName.length;
                System.arraycopy(singleRateArray, index, discountStartTime, 0, discountStartTime.length);
                index += discountStartTime.length;
                System.arraycopy(singleRateArray, index, discountEndTime, 0, discountEndTime.length);
                index += discountEndTime.length;
                System.arraycopy(singleRateArray, index, discountWeeks1, 0, discountWeeks1.length);
                index += discountWeeks1.length;
                System.arraycopy(singleRateArray, index, discountWeeks2, 0, discountWeeks2.length);
                index += discountWeeks2.length;
                System.arraycopy(singleRateArray, index, discountWeeks3, 0, discountWeeks3.length);
                index += discountWeeks3.length;
                System.arraycopy(singleRateArray, index, discountWeeks4, 0, discountWeeks4.length);
                index += discountWeeks4.length;
                System.arraycopy(singleRateArray, index, discountRate, 0, discountRate.length);
                index += discountRate.length;
                System.arraycopy(singleRateArray, index, discountType, 0, discountType.length);
                index += discountType.length;
                // The name uses the platform default charset and is trimmed, the start and end
                // times are logged as hex, and nothing from the records is stored on the response.
                Log.d(TAG, "parseRegistMachineResponse: name="+ new String(discountName).trim()+",start time="+ DataUtil.parseArrayToHexStr(discountStartTime) +",end time="+ DataUtil.parseArrayToHexStr(discountEndTime));
            }
            // Advances past the record bytes only; the byte between the count and the records is
            // added by the increment after this block.
            length += discountRatesListLen;
        }

        // Steps over the byte after the discount count, so the offset lands on the time-period
        // count at 219 + 25 × count when the discount count sits at 217. The same holds with zero
        // records.
        length += 1;
        if (!isAvailable(bodyData, length, 1)) {
            return malformedResponse(response);
        }
        // Masked to 0–255 so that a count byte of 0xFF means 255 records rather than -1.
        int countFixedTime = bodyData[length] & 0xff;
        Log.d(TAG, "parseRegistMachineResponse: fixedTimePeriodCount="+countFixedTime);
        // 定时时段每条22字节，跳过不解析
        length += 22 * countFixedTime;

        // The 22-byte records are skipped by offset arithmetic alone; for example, a count of 3
        // moves the offset 66 bytes. This check then covers the registration number and the
        // organisation code together.
        if (!isAvailable(bodyData, length, 8)) {
            return malformedResponse(response);
        }
        byte[] regNum = new byte[4];
        System.arraycopy(bodyData, length, regNum, 0, regNum.length);
        length += regNum.length;
        byte[] mOrgCode = new byte[4];
        System.arraycopy(bodyData, length, mOrgCode, 0, mOrgCode.length);

        // The setters run only after every bounds check has passed, so a malformed reply never
        // carries partly decoded values.
        response.setResponseStatus(StringUtils.bytesToHexString(status));
        // The raw byte widens with its sign, so 0x80 becomes -128; the deal model and trade
        // pattern below behave the same way.
        response.setTerminalType(terminalTypeByte[0]);
        response.setDealModel(dealModeByte[0]);
        response.setTradePattern(tradePatternByte[0]);
        response.setMediumType(DataUtil.parseIntegerFromByteArray(mediumTypeByte, true));
        // Customer, merchant, admin and cashier numbers use the platform default charset and are
        // not trimmed, so any padding bytes stay in the strings.
        response.setCustomerNo(new String(customerNoByte));
        response.setMerchantNumber(new String(merchantNumberByte));
        response.setAdmin(new String(admin));
        Log.d(TAG, "parseRegistMachineResponse: PWD length="+ adminPWS.length);
        response.setAdminPWS(DataUtil.bcd2PaddedStr(adminPWS));
        response.setCashier(new String(cashierBytes));
        response.setCashierPIN(DataUtil.bcd2Str(cashierPwdBytes));
        response.setFixedMoney(DataUtil.parseIntegerFromByteArray(money, false));
        response.setSingleLimit(DataUtil.parseIntegerFromByteArray(singleLimit, false));
        response.setTerminalStatus(DataUtil.parseIntegerFromByteArray(terminalStatus, true));
        response.setSystemTime(StringUtils.bytesToHexString(systemTime));
        response.setSystemKey(StringUtils.bytesToHexString(systemKey));
        response.setCpumamk(StringUtils.bytesToHexString(cpumamk));
        response.setCpumpk(StringUtils.bytesToHexString(cpumpk));
        response.setCpuMlk(StringUtils.bytesToHexString(cpumlk));
        // A missing GB2312 charset leaves errorMsg null, which the emptiness check below treats
        // the same as a blank message.
        String errorMsg = null;
        try {
            errorMsg = new String(errorMsgByte, "GB2312").trim();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            response.setErrorMsg(errorMsg);
        }
        // Parsed as base 16 from the byte's hex text, so hex text ff gives 255 rather than the
        // signed -1.
        response.machineNumber = Integer.parseInt(StringUtils.bytesToHexString(machineNumberByte), 16);
        response.walletNumber = Integer.parseInt(StringUtils.bytesToHexString(walletNumberByte), 16);
        response.walletMinLimit = DataUtil.parseIntegerFromByteArray(walletLimitMinByte, false);
        response.walletMaxLimit = DataUtil.parseIntegerFromByteArray(walletLimitMaxByte, false);
        Log.d("regResp", "parseRegistMachineResponse: orgCode="+DataUtil.parseArrayToHexStr(mOrgCode));
        Log.d("regResp", "parseRegistMachineResponse: regNum="+DataUtil.parseArrayToHexStr(regNum));
        // Both are stored as decimal text of the integer parsed from their 4 bytes, not in the hex
        // form logged above.
        response.setOrgCode(String.valueOf((DataUtil.parseIntegerFromByteArray(mOrgCode, true))));
        response.setRegNum(String.valueOf((DataUtil.parseIntegerFromByteArray(regNum, true))));
        return response;
    }

    /**
     * Compares offset with data.length - count instead of adding offset + count, so a large count
     * cannot overflow int into a false pass. A null array or a negative offset or count is
     * rejected. For example, with 153 bytes, offset 0 and count 153 passes, while count 154 fails.
     */
    private static boolean isAvailable(byte[] data, int offset, int count) {
        return data != null && offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    /**
     * Changes only the status, so every early exit returns the same object with all other fields
     * at their defaults.
     */
    private static RegistMachineRespose malformedResponse(RegistMachineRespose response) {
        response.setResponseStatus(STATUS_DATA_MSG_ERROR);
        return response;
    }

    /**
     * From here on the setters return this so calls can be chained; the setters earlier in the
     * class return void.
     */
    public RegistMachineRespose setTerminalType(int terminalType) {
        this.terminalType = terminalType;
        return this;
    }

    public int getTradePattern() {
        return tradePattern;
    }

    public RegistMachineRespose setTradePattern(int tradePattern) {
        this.tradePattern = tradePattern;
        return this;
    }

    public String getAdmin() {
        return admin;
    }

    public RegistMachineRespose setAdmin(String admin) {
        this.admin = admin;
        return this;
    }

    public String getAdminPWS() {
        return adminPWS;
    }

    public RegistMachineRespose setAdminPWS(String adminPWS) {
        this.adminPWS = adminPWS;
        return this;
    }

    public int getSingleLimit() {
        return singleLimit;
    }

    public RegistMachineRespose setSingleLimit(int singleLimit) {
        this.singleLimit = singleLimit;
        return this;
    }

    public int getTerminalStatus() {
        return terminalStatus;
    }

    public RegistMachineRespose setTerminalStatus(int terminalStatus) {
        this.terminalStatus = terminalStatus;
        return this;
    }

    public String getSystemKey() {
        return systemKey;
    }

    public RegistMachineRespose setSystemKey(String systemKey) {
        this.systemKey = systemKey;
        return this;
    }

    public String getCpumamk() {
        return cpumamk;
    }

    public RegistMachineRespose setCpumamk(String cpumamk) {
        this.cpumamk = cpumamk;
        return this;
    }

    public String getCpumpk() {
        return cpumpk;
    }

    public RegistMachineRespose setCpumpk(String cpumpk) {
        this.cpumpk = cpumpk;
        return this;
    }

    /**
     * Leaves out errorMsg, the wallet and machine fields, regNum and the organisation code.
     */
    @Override
    public String toString() {
        return "RegistMachineRespose{" +
                "responseStatus='" + responseStatus + '\'' +
                ", terminalType=" + terminalType +
                ", dealModel=" + dealModel +
                ", tradePattern=" + tradePattern +
                ", mediumType=" + mediumType +
                ", customerNo='" + customerNo + '\'' +
                ", merchantNumber='" + merchantNumber + '\'' +
                ", admin='" + admin + '\'' +
                ", adminPWS='" + adminPWS + '\'' +
                ", cashier='" + cashier + '\'' +
                ", cashierPIN='" + cashierPIN + '\'' +
                ", fixedMoney=" + fixedMoney +
                ", singleLimit=" + singleLimit +
                ", terminalStatus=" + terminalStatus +
                ", systemTime='" + systemTime + '\'' +
                ", systemKey='" + systemKey + '\'' +
                ", cpumamk='" + cpumamk + '\'' +
                ", cpumpk='" + cpumpk + '\'' +
                ", cpuMlk='" + cpuMlk + '\'' +
                ", menuNumber=" + menuNumber +
                ", menuInfo='" + menuInfo + '\'' +
                '}';
    }
}
