/*
 * Builds bank card requests for binding a card, querying a balance and loading money, sends them
 * over a socket, and turns the replies into small JSON strings with resultCode and resultMessage.
 * There are two wire forms. Binary packets are assembled as hex text behind the shared header from
 * getReqFrontPart and sent by sendReq, and their replies are cut up by getExpectLength,
 * getRespCode and parseUsefulData. JSON requests are sent by sendJsonReq, and their replies are
 * read by the *JsonResp parsers. The parse methods only take reply bytes and send nothing. The
 * instance holds the ip, port and machine ID, and setIp, setPort and setMachineId must run before
 * any send.
 */
package com.smart.loadmoney.bankbiz;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.smart.socket.SendJsonReqTask;
import com.smart.socket.SendReqTask;
import com.smart.socket.SendResultListener;
import com.smart.util.DataUtil;
import com.smart.util.Smart_Des;

import hugo.weaving.DebugLog;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BankBizOperator {

    public static final String GB2312 = "GB2312";
    private static final String TAG = "BankBizOperator";
    private String ip;
    private int port;
    private String machineId;
    /**
     * Derived once at construction from a fixed digit string and placed by getReqFrontPart into
     * every packet header; it does not come from any caller's password.
     */
    String fakePwd = DataUtil.bcd2Str("1234567812345678".getBytes(StandardCharsets.US_ASCII));
    /**
     * Derived once at construction and reused both in every header and after the merchant number
     * in each load and query body.
     */
    String mcnStrInBCD = DataUtil.bcd2Str("123456789054321".getBytes(StandardCharsets.US_ASCII));
    /**
     * Stays null until setMachineId runs. Appending it before then puts the literal text null into
     * the packet, because StringBuilder appends a null String that way.
     */
    String macIDInASCII = null;

    public void setMachineId(String machineId) {
        this.machineId = machineId;
        // Converts the ID once here so every header and body can append the same text; a null
        // machineId throws NullPointerException here.
        macIDInASCII = DataUtil.bcd2Str(machineId.getBytes(StandardCharsets.US_ASCII));
        Log.d(TAG, "setMachineId: mac=" + macIDInASCII);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setIp(String address) {
        this.ip = address;
    }

    /**
     * 获取返回报文中的有效数据区域
     *
     * @param resp 返回报文
     * @return 有效数据区域
     */
    public byte[] parseUsefulData(byte[] resp) {
        // The first two bytes hold the total length the packet declares. An empty array still
        // yields a value because copyOfRange pads with zeros, so the emptiness check below
        // decides.
        int expectLength = getExpectLength(resp);
        // Returns null for an empty reply or one shorter than its declared length, such as a
        // packet cut off in transit.
        if (resp.length == 0 || expectLength > resp.length) {
            return null;
        } else {
            // Bytes 83 up to the declared length, exclusive, form the data region. A declared
            // length of 150 gives 67 bytes (indices 83–149). A declared length below 83 makes
            // copyOfRange throw IllegalArgumentException.
            return Arrays.copyOfRange(resp, 83, expectLength);
        }
    }

    /**
     * 返回报文中的返回码
     *
     * @param resp
     * @return 返回码
     */
    public String getRespCode(byte[] resp) {
        // Two bytes at indices 3 and 4, decoded with the platform default charset; callers parse
        // them as a decimal number.
        byte[] codeContent = Arrays.copyOfRange(resp, 3, 5);
        String resultCode = new String(codeContent);
        return resultCode;
    }

    /**
     * 获取返回报文的总长度
     *
     * @param resp
     * @return 返回报文总长度
     */
    public int getExpectLength(byte[] resp) {
        byte[] titleContent = Arrays.copyOfRange(resp, 0, 2);
        // Uses the same byte-order flag as the length that getReqFrontPart writes, so requests and
        // replies share one length convention.
        return DataUtil.parseIntegerFromByteArray(titleContent, true);
    }


    /**
     * 解析充值响应信息
     *
     * @param resp
     * @return json数据: resultCode和resultMessage
     */
    public String parseLoadResp(byte[] resp) {
        /*
         * 有效数据第32字节起为返回信息;
         * 返回码在第3-4个字节
         */
        JsonObject objResult = new JsonObject();

        // Parsed outside the try below, so a non-numeric code throws NumberFormatException to the
        // caller instead of producing -1.
        int resultCode = Integer.parseInt(getRespCode(resp));

        String resultMessage;
        byte[] usefulData = parseUsefulData(resp);
        // The message runs from index 32 of the data region and leaves out its final byte. A
        // 67-byte region gives bytes 32–65, 34 bytes, which are then trimmed.
        byte[] msgData = Arrays.copyOfRange(usefulData, 32, usefulData.length - 1);
        try {
            resultMessage = new String(msgData, GB2312).trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            resultMessage = "parse msg failed";
            // A decoding failure overrides the server's code with -1 so callers can tell local
            // parsing errors apart.
            resultCode = -1;
        }

        Gson gson = new Gson();
        objResult.addProperty("resultCode", resultCode);
        objResult.addProperty("resultMessage", resultMessage);
        return gson.toJson(objResult);
    }


    /**
     * 解析余额查询的json响应
     *
     * @param resp
     * @return json数据: resultCode，resultMessage，bankBalance
     */
    public String parseQueryBankBalanceJsonResp(byte[] resp){
        try {
            // Logs the raw reply as GB2312 only for reading in the log; the actual parse below
            // decodes it as UTF-8.
            Log.d(TAG, "parseQueryBankBalanceJsonResp: resp encode by GB2312=>" + new String(resp, GB2312));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String jsonString = new String(resp, StandardCharsets.UTF_8);


        Gson gson = new Gson();
        JsonReader jsonResult = gson.newJsonReader(new StringReader(jsonString));
        JsonObject respObj = gson.fromJson(jsonResult,JsonObject.class);

        JsonObject objResult = new JsonObject();
        // retCode and message must both be present, because get returns null for a missing member
        // and getAsString would then fail.
        objResult.addProperty("resultCode",respObj.get("retCode").getAsString());
        objResult.addProperty("resultMessage",respObj.get("message").getAsString());
        // bankCardBalance is optional and is copied as a string only when present, so failed
        // queries carry no bankBalance key.
        if (respObj.get("bankCardBalance") != null){
            objResult.addProperty("bankBalance",respObj.get("bankCardBalance").getAsString());
        }

        return gson.toJson(objResult);
    }

    /**
     * 解析充值的json响应
     *
     * @param resp
     * @return json数据: resultCode，resultMessage
     */
    public String parseLoadMoneyJsonResp(byte[] resp){
        String jsonString = new String(resp, StandardCharsets.UTF_8);


        Gson gson = new Gson();
        JsonReader jsonResult = gson.newJsonReader(new StringReader(jsonString));
        JsonObject respObj = gson.fromJson(jsonResult,JsonObject.class);

        JsonObject objResult = new JsonObject();
        // Renders the numeric retCode as four digits, so 0 becomes "0000" and 12 becomes "0012".
        // The balance parser copies retCode as sent instead.
        String resultCode = String.format("%04d",respObj.get("retCode").getAsInt());
        objResult.addProperty("resultCode",resultCode);
        objResult.addProperty("resultMessage",respObj.get("message").getAsString());

        return gson.toJson(objResult);
    }


    public String parseQueryBankBalanceResp(byte[] resp) {
        /*
         * 有效数据第38字节起为返回信息;
         * 返回码在第3-4个字节
         */
        JsonObject objResult = new JsonObject();

        int resultCode = Integer.parseInt(getRespCode(resp));

        String resultMessage;
        byte[] usefulData = parseUsefulData(resp);
        // The message starts at index 38 of the data region here, not 32 as in load replies, and
        // the last byte is again dropped.
        byte[] msgData = Arrays.copyOfRange(usefulData, 38, usefulData.length - 1);
        try {
            resultMessage = new String(msgData, GB2312).trim();
            // The balance is read only on code 0, so failed queries return no bankBalance field.
            if (resultCode == 0) {
                // 银行余额是6个字节
                byte[] bankBalanceData = Arrays.copyOfRange(usefulData, 13, 19);
                // The six balance bytes are written as hex text and then read as a decimal long.
                // This only works when every hex digit is 0–9. Bytes 00 00 00 01 23 45 read as
                // 12345, and any A–F digit lands in the NumberFormatException branch.
                String bankBalanceStr = DataUtil.parseArrayToHexStr(bankBalanceData);
                long bankBalance = Long.parseLong(bankBalanceStr);
                objResult.addProperty("bankBalance", bankBalance);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            resultMessage = "parse msg failed";
            resultCode = -1;
        } catch (NumberFormatException e) {
            resultMessage = "parse amount failed";
            resultCode = -1;
        }


        Gson gson = new Gson();
        objResult.addProperty("resultCode", resultCode);
        objResult.addProperty("resultMessage", resultMessage);

        return gson.toJson(objResult);
    }

    /**
     * 银行卡绑定
     * @param bankAccount
     * @param personId
     * @param serialNo
     * @param name
     * @param idType
     * @param idNum
     * @param bankPwd
     * @param listener
     */
    public void bindBankAccount(String bankAccount, String personId, int serialNo, String name, String idType, String idNum, String bankPwd, SendResultListener listener) {
        StringBuilder msg = new StringBuilder();
        String encryptedBankPwd;
        if (bankPwd != null && !bankPwd.isEmpty()) {
            encryptedBankPwd = getEncryptedBankPwd(bankPwd);
        } else {
            // Eight bytes of 0x20 stand in for a missing password, the same 16-character width as
            // the encrypted value.
            encryptedBankPwd = "2020202020202020";
        }
        // Identification 3 marks binding packets; loads use 1 and queries use 0.
        String reqFrontPart = getReqFrontPart(0, 109, 3);

        // 姓名固定20字节,不足部分为0
        byte[] nameData = new byte[20];
        byte[] nameBytes = name.getBytes(Charset.forName(GB2312));
        // A GB2312 name longer than 20 bytes makes arraycopy throw IndexOutOfBoundsException.
        // Shorter names keep the trailing zero bytes.
        System.arraycopy(nameBytes, 0, nameData, 0, nameBytes.length);

        // Fields go out in this fixed order. The account's character count goes first as plain
        // decimal, so a 16-digit card adds "16". The card is then zero-padded to 20 digits,
        // personId to 10, the serial to 8 and idNum to 18. The encrypted or blank password comes
        // last.
        msg.append(reqFrontPart)
            .append("0200")
            .append("703800000280001E")
            .append(bankAccount.length())
            .append(DataUtil.bcd2Str(addZeroToStr(bankAccount, 20, true).getBytes(StandardCharsets.US_ASCII)))
            .append(addZeroToStr(personId, 10, true))
            .append(String.format("%08d", serialNo))
            .append(DataUtil.bcd2Str(nameData))
            .append(idType)
            .append(addZeroToStr(idNum, 18, true))
            .append(encryptedBankPwd);

        sendReq(DataUtil.parseStrToArray(msg.toString()),listener);
    }

    /**
     * Pads by adding one "0" per loop pass and never truncates. ("123", 5, true) runs twice and
     * gives "00123", ("123", 5, false) gives "12300", and an input already 5 or longer is returned
     * unchanged. A null origin throws NullPointerException.
     */
    public String addZeroToStr(String origin, int targetLength, boolean before){
        int originLength = origin.length();
        StringBuilder sb = new StringBuilder();
        if (originLength < targetLength){
            for (int i = originLength ; i < targetLength ;i++){
                sb.setLength(0);
                if (before){
                    sb.append("0");
                    sb.append(origin);
                }else {
                    sb.append(origin);
                    sb.append("0");
                }
                origin = sb.toString();
            }
        }
        return origin;
    }

    /**
     * 解绑银行卡
     *
     * @param cardId
     */
    public void unbindBankAccount(String cardId) {
    }

    /**
     * @param bankAccount 银行卡账户
     * @param amount      充值金额，分为单位
     * @param outTradeSer 订单编号
     * @param bankPwd     银行密码，为空时字段填充为0x20
     * @param listener    发送结果监听
     */
    @DebugLog
    public void loadMoney(int macFlowNo, String bankAccount, int amount, long outTradeSer, String bankPwd, SendResultListener listener) {
        String encryptedBankPwd;
        if (bankPwd != null && !bankPwd.isEmpty()) {
            encryptedBankPwd = getEncryptedBankPwd(bankPwd);
        } else {
            encryptedBankPwd = "2020202020202020";
        }

        StringBuilder msg = new StringBuilder();
        // The amount in cents becomes twelve digits: 1500 gives "00001500", and the prefix makes
        // it "000000001500".
        String amountStrInBCD = "0000" + String.format("%08d", amount);
        Log.d(TAG, "loadMoney: amount str in bcd=" + amountStrInBCD);
        // The declared length 143 is fixed, so bankAccount must have the length this body layout
        // assumes; it is appended as given with no padding.
        msg.append(getReqFrontPart(macFlowNo, 143, 1));
        msg.append("0200");//消费交易
        msg.append("7020000000c01000");//交易类型标识
        msg.append("19");//无磁支付标识,固定19
        msg.append(bankAccount);//卡号
        msg.append("0998155");
        msg.append(amountStrInBCD);//金额
        // outTradeSer is padded to at least six digits. Larger values add digits and no longer
        // match the fixed declared length.
        msg.append(String.format("%06d", outTradeSer));//流水号

        msg.append(macIDInASCII);//商户号
        msg.append(mcnStrInBCD);
        msg.append(encryptedBankPwd);//支付密码密文
        Log.d(TAG, "loadMoney: req=" + msg.toString());

        sendReq(DataUtil.parseStrToArray(msg.toString()), listener);
    }

    /**
     * 客户端方向的充值请求
     * @param personId
     * @param outTradeSer
     * @param userName
     * @param bankAccount
     * @param amount 充值金额，分为单位
     * @param candName
     * @param candNo
     * @param listener
     */
    public void sendLoadReqInJson(String personId, long outTradeSer, String userName, String bankAccount, int amount, String candName, String candNo, SendResultListener listener) {
        // Rejects empty IDs or those longer than 10 before building anything, so no request is
        // sent on bad input.
        if (TextUtils.isEmpty(personId) || personId.length() > 10){
            throw new IllegalArgumentException("personId not match regex");
        }
        Log.d(TAG, "sendLoadReqInJson: bank account=" + bankAccount);
        if (TextUtils.isEmpty(bankAccount) || bankAccount.length() > 20){
            throw new IllegalArgumentException("bank account not match regex");
        }

        // 分转换为元
        double transMoney = new BigDecimal(amount).divide(new BigDecimal(100)).setScale(3).doubleValue();

        Gson gson = new Gson();
        JsonObject obj = new JsonObject();
        obj.addProperty("transMoney",String.valueOf(transMoney));
        obj.addProperty("cardID",personId);
        // Sent as a JSON number, while transMoney and transName are sent as strings.
        obj.addProperty("sysinvoice",outTradeSer);
        //transName 1为充值
        obj.addProperty("transName",String.valueOf(1));
        obj.addProperty("bankNo",bankAccount);

        // The identity fields are added only when all three are non-empty. Otherwise the request
        // goes out without them and no length check is made.
        if (!TextUtils.isEmpty(candName) && !TextUtils.isEmpty(candNo) && !TextUtils.isEmpty(userName)){
            if (candNo.length() > 18 || TextUtils.isEmpty(candNo)){
                throw new IllegalArgumentException("idNum not match regex");
            }
            if (userName.length() > 20 || TextUtils.isEmpty(userName)){
                throw new IllegalArgumentException("name not match regex");
            }
            obj.addProperty("userName",userName);
            obj.addProperty("candName",candName);
            obj.addProperty("candNo",candNo);
        }

        String jsonReq = gson.toJson(obj);
        Log.d(TAG, "sendLoadReqInJson: req=>" + jsonReq);

        // getBytes uses the platform default charset. The JSON reply parsers decode with UTF-8.
        sendJsonReq(jsonReq.getBytes(),listener);
    }

    /**
     * 查询账户余额(json格式)
     */
    public void sendQueryBalanceReqInJson(String personId, String bankAccount, String candName, String candNo, SendResultListener listener){
        if (TextUtils.isEmpty(personId) || personId.length() > 10){
            throw new IllegalArgumentException("personId not match regex");
        }
        if (TextUtils.isEmpty(bankAccount) || bankAccount.length() > 20){
            throw new IllegalArgumentException("bank account not match regex");
        }


        Gson gson = new Gson();
        JsonObject obj = new JsonObject();
        //cardId
        obj.addProperty("cardID",personId);
        //transName 0为余额查询
        obj.addProperty("transName",0);

        // Either identity value being non-empty triggers the checks. candName may be at most one
        // character and candNo must be 1–18 characters. Both values are then read, so a null
        // candName with a given candNo throws NullPointerException.
        if (!TextUtils.isEmpty(candName) || !TextUtils.isEmpty(candNo)){
            if (candName.length() > 1){
                throw new IllegalArgumentException("idCardType not match regex");
            }
            if (candNo.length() > 18 || TextUtils.isEmpty(candNo)){
                throw new IllegalArgumentException("idNum not match regex");
            }
            obj.addProperty("candName",candName);
            obj.addProperty("candNo",candNo);
        }
        obj.addProperty("bankNo",bankAccount);


        String jsonReq = gson.toJson(obj);
        Log.d(TAG, "sendQueryBalanceReqInJson: jsonReq=>" + jsonReq);


        sendJsonReq(jsonReq.getBytes(),listener);
    }

    /**
     * 查询账户余额
     *
     * @param bankAccount
     * @param bankPwd
     * @param listener
     */
    public void queryBalanceNew(int frontSeq, String bankAccount, int outTradeSer, String bankPwd, String accountNo, String idCardNo_userName, String remarks, SendResultListener listener) {
        StringBuilder msg = new StringBuilder();
        String amountStrInBCD = "0000" + String.format("%08d", 0);
        String encryptedBankPwd;
        if (bankPwd != null && !bankPwd.isEmpty()) {
            encryptedBankPwd = getEncryptedBankPwd(bankPwd);
        } else {
            encryptedBankPwd = "2020202020202020";
        }
        // remarks is encoded as UTF-8 and then as hex, so nameLength is its byte count, not its
        // character count. "ab" gives 2, and two Chinese characters give 6.
        String nameInUTF8 = DataUtil.parseArrayToHexStr(remarks.getBytes(StandardCharsets.UTF_8));
        int nameLength = nameInUTF8.length() / 2;
        int idLength = 0;
        String transType = "7020000000c01000";
        if (!TextUtils.isEmpty(idCardNo_userName)) {
            // The non-empty ID switches to the other transaction-type field and adds an ID field
            // of idLength characters. US-ASCII encodes one byte per character, so idLength is also
            // the byte count.
            transType = "7020000000C0101C";
            idLength = idCardNo_userName.length();
        }

        Log.d(TAG, "queryBalanceNew: bankPwd encrypted");
        // The declared length grows with the variable fields. A 6-byte name and an 18-character ID
        // give 144 + 6 + 18 + 8 = 176. Any change to the appended fields must keep this sum in
        // step.
        msg.append(getReqFrontPart(frontSeq, 144 + nameLength + idLength + 8, 0));
        msg.append("0300");//查询交易
        msg.append(transType);//交易类型标识
        msg.append("19");//无磁支付标识,固定19
        msg.append(bankAccount);//卡号
        msg.append("0998154");
        msg.append(amountStrInBCD);//金额
        msg.append(String.format("%06d", outTradeSer));//流水号

        msg.append(macIDInASCII);//商户号
        msg.append(mcnStrInBCD);
        msg.append(encryptedBankPwd);//支付密码密文
        // The account field is a fixed four-digit prefix "0001" followed by accountNo's bytes.
        msg.append(new StringBuffer(String.format("%04d", 1)).append(DataUtil.bcd2Str(accountNo.getBytes(StandardCharsets.US_ASCII))));
        // Each variable field is preceded by its byte count in four decimal digits, so 6 becomes
        // "0006".
        msg.append(String.format("%04d", nameLength));
        msg.append(nameInUTF8);
        if (!TextUtils.isEmpty(idCardNo_userName)) {
            msg.append(String.format("%04d", idLength));
            msg.append(DataUtil.bcd2Str(idCardNo_userName.getBytes(StandardCharsets.US_ASCII)));
        }

        sendReq(DataUtil.parseStrToArray(msg.toString()), listener);
    }

    /**
     * 充值
     *
     * @param bankAccount 银行卡账户
     * @param amount      充值金额，分为单位
     * @param bankPwd     银行密码，为空时字段填充为0x20
     * @param listener    发送结果监听
     */
    public void loadMoneyNew(String payNo_userName, int macFlowFlowNo, String bankAccount, int amount, long outTradeSer, String bankPwd, String accountNo, String idCardNo, final SendResultListener listener) {
        String encryptedBankPwd;
        if (bankPwd != null && !bankPwd.isEmpty()) {
            encryptedBankPwd = getEncryptedBankPwd(bankPwd);
        } else {
            encryptedBankPwd = "2020202020202020";
        }

        StringBuilder msg = new StringBuilder();
        String amountStrInBCD = "0000" + String.format("%08d", amount);
        Log.d(TAG, "loadMoney: amount str in bcd=" + amountStrInBCD);

        // Unlike queryBalanceNew, the name here comes from payNo_userName. It is measured in UTF-8
        // bytes the same way, and the declared length depends on it.
        String nameInUTF8 = DataUtil.parseArrayToHexStr(payNo_userName.getBytes(StandardCharsets.UTF_8));
        Log.d(TAG, "loadMoneyNew: nameInUTF8=" + nameInUTF8);

        int nameLength = nameInUTF8.length() / 2;
        Log.d(TAG, "loadMoneyNew: nameInUTF8 length=" + nameLength);

        String transType = "7020000000c01000";
        int idLength = 0;
        if (!TextUtils.isEmpty(idCardNo)) {
            transType = "7020000000C0101C";
            idLength = idCardNo.length();
            Log.d(TAG, "loadMoneyNew: id num length=" + idCardNo.length());

        }
        // Uses the same formula as queryBalanceNew. A 9-byte name with no ID gives 144 + 9 + 0 + 8
        // = 161.
        int msgLength = 144 + nameLength + idLength + 8;
        Log.d(TAG, "loadMoneyNew: expect length=" + msgLength);
        msg.append(getReqFrontPart(macFlowFlowNo, msgLength, 1));
        msg.append("0200");//消费交易

        msg.append(transType);//交易类型标识
        msg.append("19");//无磁支付标识,固定19
        msg.append(bankAccount);//卡号
        msg.append("0998155");
        msg.append(amountStrInBCD);//金额
        msg.append(String.format("%06d", outTradeSer));//流水号

        msg.append(macIDInASCII);//商户号
        msg.append(mcnStrInBCD);
        msg.append(encryptedBankPwd);//支付密码密文
        msg.append(new StringBuffer(String.format("%04d", 1))
                .append(DataUtil.bcd2Str(accountNo.getBytes(StandardCharsets.US_ASCII))));

        msg.append(String.format("%04d", nameLength));
        msg.append(nameInUTF8);

        if (!TextUtils.isEmpty(idCardNo)) {
            String idCardNoInBCD = DataUtil.bcd2Str(idCardNo.getBytes(StandardCharsets.US_ASCII));
            // The ID count is taken in characters, which matches idLength and equals the byte
            // count under US-ASCII.
            msg.append(String.format("%04d", idCardNo.length()));
            msg.append(idCardNoInBCD);
        }

        sendReq(DataUtil.parseStrToArray(msg.toString()), listener);
    }

    @NonNull
    private String getReqFrontPart(int macFlowNo, int packageLength, int identification) {
        // The sequence number is zero-padded to seven digits. Values above 9999999 add digits and
        // shift every later header field.
        String indexStrInBCD = DataUtil.bcd2Str(String.format("%07d", macFlowNo).getBytes(StandardCharsets.US_ASCII));//流水号

        String components = "303000";

        String businessLength = "30" + mcnStrInBCD + "00" + fakePwd + indexStrInBCD
                + "30" + DataUtil.bcd2Str(String.valueOf(1).getBytes(StandardCharsets.US_ASCII))
                + "30" + DataUtil.bcd2Str(String.format("%12d", 8534).getBytes(StandardCharsets.US_ASCII))
                + "30";
        // The packet length goes first as two bytes, using the same flag getExpectLength uses to
        // read it back from replies.
        String packageLengthInHex = DataUtil.parseArrayToHexStr(DataUtil.splitIntegerToByteArray(packageLength, true, 2));//网络包长度
        // identification is written as a single digit here, and the callers pass only 0, 1 or 3.
        String identificationStr = DataUtil.bcd2Str(String.valueOf(identification).getBytes(StandardCharsets.US_ASCII));
        String anotherPath = DataUtil.parseArrayToHexStr(String.format("%06d", 0).getBytes(StandardCharsets.US_ASCII));

        // The order of these parts fixes the header layout. macIDInASCII is placed here, so
        // setMachineId must already have run.
        return packageLengthInHex + identificationStr + components + macIDInASCII + businessLength + anotherPath + "30303030303030";
    }


    public String getEncryptedBankPwd(String bankPwd) {
        Smart_Des des = new Smart_Des();
        String keyStr = DataUtil.bcd2Str("11111111".getBytes(StandardCharsets.US_ASCII));
        byte[] value = new byte[8];
        String bankPwdStr = DataUtil.bcd2Str(bankPwd.getBytes(StandardCharsets.US_ASCII));
        // The DES output fills the 8-byte buffer, which becomes 16 hex characters, the same width
        // as the blank filler used by callers. getBytes here uses the platform default charset.
        des.des_code(keyStr.getBytes(), bankPwdStr.getBytes(), value, '0');
        return DataUtil.parseArrayToHexStr(value);
    }


    public void queryBankMoney(int macFlowNo, String accountId, String bankPwd, SendResultListener listener) {
        StringBuilder msg = new StringBuilder();
        String amountStrInBCD = "0000" + String.format("%08d", 0);

        // This query is the fixed 144-byte layout with no name or ID fields. Unlike
        // queryBalanceNew, it takes no serial from the caller.
        msg.append(getReqFrontPart(macFlowNo, 144, 0));
        msg.append("0300");//查询交易
        msg.append("7020000000c01000");//交易类型标识
        msg.append("19");//无磁支付标识,固定19
        msg.append(accountId);//卡号
        msg.append("0998154");
        msg.append(amountStrInBCD);//金额
        msg.append(String.format("%06d", 5826));//流水号

        msg.append(macIDInASCII);//商户号
        msg.append(mcnStrInBCD);
        String encryptedBankPwd;
        if (bankPwd != null && !bankPwd.isEmpty()) {
            encryptedBankPwd = getEncryptedBankPwd(bankPwd);
        } else {
            encryptedBankPwd = "2020202020202020";
        }
        msg.append(encryptedBankPwd);//支付密码密文

        sendReq(DataUtil.parseStrToArray(msg.toString()), listener);
    }


    public void sendReq(byte[] req, SendResultListener callback) {
        // Each request gets a new task and, with long connect off, its own connection. Results
        // reach the caller only through the callback.
        SendReqTask sendServerTask = new SendReqTask(40, ip, port, callback);
        sendServerTask.setLongConnect(false);
        Log.d(TAG, "sendReq: req length=" + req.length + ",req==>" + DataUtil.parseArrayToHexStr(req));
        sendServerTask.execute(req);
    }

    public void sendJsonReq(byte[] req , SendResultListener listener){
        // Uses the JSON-specific task with a different first argument from sendReq, but the same
        // per-request, short-connection pattern.
        SendReqTask sendReqTask = new SendJsonReqTask(20,ip,port,listener);
        sendReqTask.setLongConnect(false);
        Log.d(TAG, "send json Req: req length=" + req.length + ",req==>" + DataUtil.parseArrayToHexStr(req));
        sendReqTask.execute(req);
    }
}
