/*
 * Decodes a binary reply of at least 20 bytes into string fields, kept through plain getters and
 * setters. parseResponse slices the array at fixed offsets: a 2-byte status rendered as hex, a
 * 4-byte person ID, two 4-byte amounts scaled down by 100, a 6-byte time, and every byte from
 * offset 20 on as ASCII text. Input that is null or shorter than 20 bytes yields a response whose
 * status is STATUS_SERVER_ERROR and whose other fields stay null.
 */
package com.smart.socket;

import com.smart.util.DataUtil;
import com.smart.utils.StringUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class ThirdQRRespose {

    public static final String STATUS_SUCCESS="9000";
    /**
     * parseResponse sets this itself when the input is null or too short for the fixed header.
     */
    public static final String STATUS_SERVER_ERROR="6F01";

    /**
     * Hex text of the first two reply bytes, or STATUS_SERVER_ERROR for short input.
     */
    private String responseStatus;


    private String personID;
    /**
     * Amounts are held as the text of a double, so a raw value of 1234 becomes "12.34" and 500
     * becomes "5.0".
     */
    private String inMoney;
    private String outMoney;
    private String tradeTime;

    private String dealInfo;

    public static  ThirdQRRespose  parseResponse(byte[] recData){
        ThirdQRRespose  response=new ThirdQRRespose();

        // 20 is the fixed header: 2 status + 4 person + 4 in + 4 out + 6 time bytes; a reply of
        // exactly 20 bytes leaves dealInfo empty.
        if (recData == null || recData.length < 20) {
            response.setResponseStatus(STATUS_SERVER_ERROR);
            return response;
        }



        byte[] statusBytes = new byte[2];
        byte[] personIDBytes = new byte[4];
        byte[] inMoenyBytes = new byte[4];
        byte[] outMoenyBytes = new byte[4];
        byte[] timeBytes = new byte[6];
        // Whatever follows the header is the free-text part; a 26-byte reply gives 6 bytes here.
        byte[] dealInfoByte = new byte[recData.length-20];


        // Each copy starts where the last one ended, so the fields sit at offsets 0, 2, 6, 10, 14
        // and 20; changing one length moves every later field.
        System.arraycopy(recData,0,statusBytes,0,statusBytes.length);
        int statusIndex=0+statusBytes.length;
        System.arraycopy(recData,statusIndex,personIDBytes,0,personIDBytes.length);
        int personIndex = statusIndex + personIDBytes.length;
        System.arraycopy(recData,personIndex,inMoenyBytes,0,inMoenyBytes.length);
        int inMonyIndex = personIndex+inMoenyBytes.length;
        System.arraycopy(recData,inMonyIndex,outMoenyBytes,0,outMoenyBytes.length);
        int outMonyIndex = inMonyIndex + outMoenyBytes.length;
        System.arraycopy(recData,outMonyIndex,timeBytes,0,timeBytes.length);
        int timeIndex = outMonyIndex + timeBytes.length;
        System.arraycopy(recData,timeIndex,dealInfoByte,0,dealInfoByte.length);

        String status = StringUtils.bytesToHexString(statusBytes);
        String person = String.valueOf(DataUtil.parseIntegerFromByteArray(personIDBytes, true));
        // Dividing a BigDecimal integer by 100 always terminates, so divide needs no rounding
        // mode; a parsed 1234 gives 12.34.
        double inMoney = new BigDecimal(
                DataUtil.parseIntegerFromByteArray(inMoenyBytes, false)).divide(new BigDecimal(100)).doubleValue();
        double outMoney = new BigDecimal(
                DataUtil.parseIntegerFromByteArray(outMoenyBytes, false)).divide(new BigDecimal(100)).doubleValue();

        response.setResponseStatus(status);
        response.setPersonID(person);
        response.setInMoney(String.valueOf(inMoney));
        response.setOutMoney(String.valueOf(outMoney));
        // yyMMddHHmmss, one binary byte each, as DataUtil.initTime writes a trade time.
        StringBuilder time = new StringBuilder();
        for (byte b : timeBytes) {
            // Masking with 0xFF reads each byte as 0 to 255, so 0x09 gives "09"; a byte above 99
            // gives three digits and lengthens the string.
            time.append(String.format("%02d", b & 0xFF));
        }
        response.setTradeTime(time.toString());

        // US_ASCII decoding turns any byte above 0x7F into the replacement character rather than
        // failing.
        String dataInfo = new String(dealInfoByte, StandardCharsets.US_ASCII);
        response.setDealInfo(dataInfo);

        return  response;

     }


    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String personID) {
        this.personID = personID;
    }

    public String getInMoney() {
        return inMoney;
    }

    public void setInMoney(String inMoney) {
        this.inMoney = inMoney;
    }

    public String getOutMoney() {
        return outMoney;
    }

    public void setOutMoney(String outMoney) {
        this.outMoney = outMoney;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }

    public String getDealInfo() {
        return dealInfo;
    }

    public void setDealInfo(String dealInfo) {
        this.dealInfo = dealInfo;
    }

    @Override
    public String toString() {
        return "ThirdQRRespose{" +
                "responseStatus='" + responseStatus + '\'' +
                ", personID='" + personID + '\'' +
                ", inMoney='" + inMoney + '\'' +
                ", outMoney='" + outMoney + '\'' +
                ", tradeTime='" + tradeTime + '\'' +
                ", dealInfo='" + dealInfo + '\'' +
                '}';
    }
}
