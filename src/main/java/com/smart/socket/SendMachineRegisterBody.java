/*
 * Collects the fields of a terminal registration request and encodes them in the fixed byte order
 * the request body needs. Values are gathered on the nested Builder and copied into a new body by
 * build, and they can still be changed afterwards through the body's chaining setters.
 * getByteArrayDataBody writes the fields into a 38-byte buffer. On the way it encodes the three
 * number strings as GBK into 8-byte zero-filled arrays kept on the instance.
 */
package com.smart.socket;

import com.smart.util.DataUtil;
import com.smart.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SendMachineRegisterBody {

    /**
     * Charset name passed to String.getBytes for the customer, merchant and admin numbers.
     */
    public static final String CHARSET_GBK = "gbk";
    private int terminalType;
    private int dealModel; // 消费方式 1byte
    private int tradePattern;//交易模式		1byte
    private int mediumType;//介质类型   2byte
    private String customerNo;  //客户号  8byte
    private String merchantNumber; //商户号  8byte
    private String admin;//管理员号   8byte
    private int singleLimit;//单笔限制   4byte
    private String programVer;
    private int terminalStatus; //终端工作状态  1byte
    /**
     * Zero-filled 8-byte slots that getByteArrayDataBody fills in place. Shorter encodings leave
     * trailing zero bytes, and toString prints whatever the arrays currently hold.
     */
    byte[] customerNoArray = new byte[8];
    byte[] merchantNumberArray = new byte[8];
    byte[] adminArray = new byte[8];

    /**
     * Copies each builder value once, so later changes to the builder do not affect this body.
     */
    public SendMachineRegisterBody(Builder builder) {

        this.terminalType = builder.terminalType;
        this.dealModel = builder.dealModel;
        this.tradePattern = builder.tradePattern;
        this.mediumType = builder.mediumType;
        this.customerNo = builder.customerNo;
        this.merchantNumber = builder.merchantNumber;
        this.admin = builder.admin;
        this.singleLimit = builder.singleLimit;
        this.programVer = builder.programVer;
        this.terminalStatus = builder.terminalStatus;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public SendMachineRegisterBody setTerminalType(int terminalType) {
        this.terminalType = terminalType;
        return this;
    }

    public int getDealModel() {
        return dealModel;
    }

    public SendMachineRegisterBody setDealModel(int dealModel) {
        this.dealModel = dealModel;
        return this;
    }

    public int getTradePattern() {
        return tradePattern;
    }

    public SendMachineRegisterBody setTradePattern(int tradePattern) {
        this.tradePattern = tradePattern;
        return this;
    }

    public int getMediumType() {
        return mediumType;
    }

    public SendMachineRegisterBody setMediumType(int mediumType) {
        this.mediumType = mediumType;
        return this;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public SendMachineRegisterBody setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
        return this;
    }

    public String getMerchantNumber() {
        return merchantNumber;
    }

    public SendMachineRegisterBody setMerchantNumber(String merchantNumber) {
        this.merchantNumber = merchantNumber;
        return this;
    }

    public String getAdmin() {
        return admin;
    }

    public SendMachineRegisterBody setAdmin(String admin) {
        this.admin = admin;
        return this;
    }

    public int getSingleLimit() {
        return singleLimit;
    }

    public SendMachineRegisterBody setSingleLimit(int singleLimit) {
        this.singleLimit = singleLimit;
        return this;
    }

    public String getProgramVer() {
        return programVer;
    }

    public SendMachineRegisterBody setProgramVer(String programVer) {
        this.programVer = programVer;
        return this;
    }

    public int getTerminalStatus() {
        return terminalStatus;
    }

    public SendMachineRegisterBody setTerminalStatus(int terminalStatus) {
        this.terminalStatus = terminalStatus;
        return this;
    }

    @Override
    public String toString() {
        return "SendMachineRegisterBody{" +
                "terminalType=" + terminalType +
                ", dealModel=" + dealModel +
                ", tradePattern=" + tradePattern +
                ", mediumType=" + mediumType +
                ", customerNo='" + customerNo + '\'' +
                ", merchantNumber='" + merchantNumber + '\'' +
                ", admin='" + admin + '\'' +
                ", singleLimit=" + singleLimit +
                ", programVer='" + programVer + '\'' +
                ", terminalStatus=" + terminalStatus +
                ", customerNoArray=" + Arrays.toString(customerNoArray) +
                ", merchantNumberArray=" + Arrays.toString(merchantNumberArray) +
                ", adminArray=" + Arrays.toString(adminArray) +
                '}';
    }

    /**
     * 按报文数据顺序组装数据体
     */
    public byte[] getByteArrayDataBody() {

        // The fixed fields take 34 bytes: 1+1+1+2 header bytes, three 8-byte numbers, a 4-byte
        // limit and 1 status byte. That leaves exactly 4 bytes for the program version. A version
        // that decodes to more than 4 bytes makes put throw BufferOverflowException, and a shorter
        // one leaves zero bytes at the end.
        ByteBuffer byteBuffer = ByteBuffer.allocate(38);

        // The (byte) cast keeps only the low 8 bits, so a value of 300 is written as 44.
        byteBuffer.put((byte) terminalType);
        byteBuffer.put((byte) dealModel);
        byteBuffer.put((byte) tradePattern);
        byteBuffer.put(DataUtil.splitIntegerToByteArray(mediumType,true,2));

        byte[] customer;
        byte[] merchant;
        byte[] admin;
        try {
            // Each string must be non-null, since getBytes on null throws NullPointerException,
            // and must encode to at most 8 GBK bytes. ASCII digits take one byte each and Chinese
            // characters take two.
            customer = customerNo.getBytes(CHARSET_GBK);
            merchant = merchantNumber.getBytes(CHARSET_GBK);
            admin = this.admin.getBytes(CHARSET_GBK);
        } catch (UnsupportedEncodingException e) {
            // If GBK is unavailable, all three numbers are sent as eight zero bytes each.
            customer = new byte[8];
            merchant = new byte[8];
            admin = new byte[8];
        }
        // Copying more than 8 bytes throws IndexOutOfBoundsException, while shorter values are
        // padded by the zeros already in the arrays.
        System.arraycopy(customer, 0, customerNoArray, 0, customer.length);
        System.arraycopy(merchant, 0, merchantNumberArray, 0, merchant.length);
        System.arraycopy(admin, 0, adminArray, 0, admin.length);

        byteBuffer.put(customerNoArray);
        byteBuffer.put(merchantNumberArray);
        byteBuffer.put(adminArray);
        // Uses the same helper and flag as mediumType but produces 4 bytes.
        byteBuffer.put(DataUtil.splitIntegerToByteArray(singleLimit, true, 4));
        byteBuffer.put(StringUtils.HexString2Bytes(programVer));
        byteBuffer.put((byte) terminalStatus);

        // Returns the whole backing array, so its length is always 38 even when fewer bytes were
        // written.
        return byteBuffer.array();
    }

    /**
     * Mutable holder whose fields default to 0 and null. build can be called more than once, and
     * each call produces an independent body.
     */
    public static class Builder {
        private int terminalType;
        private int dealModel;
        private int tradePattern;
        private int mediumType;
        private String customerNo;
        private String merchantNumber;
        private String admin;
        private int singleLimit;
        private String programVer;
        private int terminalStatus;


        public Builder() {
        }

        public int getTerminalType() {
            return terminalType;
        }

        public Builder setTerminalType(int terminalType) {
            this.terminalType = terminalType;
            return  this;
        }

        public int getDealModel() {
            return dealModel;
        }

        public Builder setDealModel(int dealModel) {
            this.dealModel = dealModel;
            return  this;
        }

        public int getTradePattern() {
            return tradePattern;
        }

        public Builder setTradePattern(int tradePattern) {
            this.tradePattern = tradePattern;
            return  this;
        }

        public int getMediumType() {
            return mediumType;
        }

        public Builder setMediumType(int mediumType) {
            this.mediumType = mediumType;
            return  this;
        }

        public String getCustomerNo() {
            return customerNo;
        }

        public Builder setCustomerNo(String customerNo) {
            this.customerNo = customerNo;
            return  this;
        }

        public String getMerchantNumber() {
            return merchantNumber;
        }

        public Builder setMerchantNumber(String merchantNumber) {
            this.merchantNumber = merchantNumber;
            return  this;
        }

        public String getAdmin() {
            return admin;
        }

        public Builder setAdmin(String admin) {
            this.admin = admin;
            return  this;
        }

        public int getSingleLimit() {
            return singleLimit;
        }

        public Builder setSingleLimit(int singleLimit) {
            this.singleLimit = singleLimit;
            return  this;
        }

        public String getProgramVer() {
            return programVer;
        }

        public Builder setProgramVer(String programVer) {
            this.programVer = programVer;
            return  this;
        }

        public int getTerminalStatus() {
            return terminalStatus;
        }

        public Builder setTerminalStatus(int terminalStatus) {
            this.terminalStatus = terminalStatus;
            return  this;
        }

        /**
         * Does not check that the string fields are set; a missing one shows up only when
         * getByteArrayDataBody runs.
         */
        public SendMachineRegisterBody build(){
            return new SendMachineRegisterBody(this);
        }

    }
}
