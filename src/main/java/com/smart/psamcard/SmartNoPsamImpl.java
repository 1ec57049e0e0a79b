/*
 * Implements the PSAM interface in software, deriving keys and MACs with SmartDes routines instead
 * of sending card commands; sendCmd returns null for every command. Load, pay and maintain master
 * keys arrive through setCardAuthKey. reset must run before a money MAC, because it creates the
 * SmartDes instance and sets the default device number. getCalcMoneyMacCmd builds 18 bytes from a
 * sequence number, the device number and the time from setTradeTime. The money MAC derives a seed
 * key from a master key, then a process key, then an 8-byte MAC.
 */
package com.smart.psamcard;

import android.os.Bundle;
import android.util.Log;

import com.smart.jna.IUserDes;
import com.smart.loadmoney.SmartDes;
import com.smart.utils.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SmartNoPsamImpl implements IPsamManager{
    private static final String TAG = "SmartNoPsamImpl";
    /**
     * Six-byte device number, null until reset or setMachineID runs; getCalcMoneyMacCmd copies it
     * into each result.
     */
    private byte[] psamDeviceMacNo;
    /**
     * Created only in reset and used by getSeedKey and getProcessKey.
     */
    private SmartDes mDes;

    private byte[] mDateArray;

    /**
     * Master keys stored by setCardAuthKey; each stays null until set, and the MAC method using it
     * throws IOException while it is null.
     */
    private byte[] loadKey;
    private byte[] payKey;
    private byte[] maintainKey;

    @Override
    public int open() {
        return 0;
    }

    @Override
    public int close() {
        return 0;
    }

    @Override
    public int reset() {
        Log.i(TAG, "reset: ");
        // Each reset replaces any id given through setMachineID and starts a fresh SmartDes.
        psamDeviceMacNo = StringUtils.hexStringToByte("000000000001");
        mDes = new SmartDes();

        return 0;
    }

    public void setMachineID(String machineID){
        String localMacID = "000000000001";
        // Any id whose length is not 12 characters falls back to the default, so only a
        // 12-character id is used as given.
        if(machineID.length() != localMacID.length()){
            machineID = localMacID;
        }
        psamDeviceMacNo = StringUtils.hexStringToByte(machineID);
    }

    @Override
    public byte[] sendCmd(byte[] cmd) {
        return null;
    }

    @Override
    public byte[] calcMoneyMac(byte[] amount, byte[] cardSerial, byte[] tradeSeq, byte keyIndex, byte macFlag, byte[] cardTranceInfo) throws IOException {
        return new byte[0];
    }

    @Override
    public byte[] calcMoneyMac(boolean isLoad, byte[] seedData, byte[] cardRandom, byte[] terminalSeq, byte[] cardTranceInfo) throws IOException {
        byte[] key;
        if(isLoad){
            if(loadKey == null)
                throw new IOException("cpu load money key not set");
            key = loadKey;
        }else {
            if (payKey == null)
                throw new IOException("cpu pay money key not set");
            key = payKey;
        }

        //getSeedKey one 分散密钥
        byte[] seedKey = getSeedKey(key,seedData);

        //getProcessKey 过程密钥
        byte[] processKeyCmd = new byte[8];
        // The 8-byte process-key input holds cardRandom, then terminalSeq, then its last two bytes
        // become 80 00 for a load or 00 00 for a payment; with a 4-byte random and a 2-byte
        // sequence, bytes 0-3 are the random, 4-5 the sequence and 6-7 the flag.
        System.arraycopy(cardRandom,0,processKeyCmd,0,cardRandom.length);
        System.arraycopy(terminalSeq,0,processKeyCmd,cardRandom.length,terminalSeq.length);
        if(isLoad){
            processKeyCmd[processKeyCmd.length-2] = (byte) 0x80;
        }else {
            processKeyCmd[processKeyCmd.length-2] = 0x00;
        }
        processKeyCmd[processKeyCmd.length-1] = 0x00;

        // Triple DES over that input under the seed key gives the process key; the MAC is then
        // taken over cardTranceInfo.
        byte[] processKey = getProcessKey(seedKey,processKeyCmd);
        Log.d(TAG, "calcMoneyMac: processKeyCmd="+StringUtils.bytesToHexString(processKeyCmd));
        Log.d(TAG, "calcMoneyMac: cmd="+StringUtils.bytesToHexString(cardTranceInfo));
        //calcMoneyMac
        return getMAC(cardTranceInfo,processKey);
    }

    @Override
    public byte[] getCalcMoneyMacCmd(boolean isLoad, int readCardSeq){

        // Layout: 4-byte sequence, 1 type byte, 6-byte device number, 7-byte trade time.
        byte[] totalCmd = new byte[4+1+6+7];
        byte[] sequenceData = new byte[4];
        int seq = readCardSeq;


        // Splits a non-negative sequence into big-endian bytes; 70000 gives div1 273 and div2 1,
        // so the bytes are 00 01 11 70.
        int div1 =  seq/256;
        int div2 = div1/256;
        byte byte0 = (byte) (div2/256);
        byte byte1 =(byte) div2 ;
        byte byte2 = (byte) div1;
        byte byte3 = (byte) (seq%256);
        sequenceData[0] = byte0;
        sequenceData[1] = byte1;
        sequenceData[2] = byte2;
        sequenceData[3] = byte3;

        System.arraycopy(sequenceData,0,totalCmd,0,sequenceData.length);
        if(isLoad){
            // Type byte 0x02 marks a load and 0x06 a payment.
            totalCmd[4] = 0x02;
        }else {
            totalCmd[4] = 0x06;
        }

        // Needs reset or setMachineID and setTradeTime to have run first, since both source arrays
        // are null before that.
        System.arraycopy(psamDeviceMacNo,0,totalCmd,1+sequenceData.length,psamDeviceMacNo.length);
        System.arraycopy(mDateArray,0,totalCmd,1+sequenceData.length+psamDeviceMacNo.length,mDateArray.length);

        return totalCmd;
    }

    /**
     * Output buffer of 64 bytes that SmartDes fills from the master key and the diversification
     * data.
     */
    byte[] getSeedKey(byte[] motherKey,byte[] serial){
        byte[] seedKey = new byte[64];
        mDes.Cal_SeekKey(motherKey,serial,seedKey);

        return seedKey;
    }

    byte[] getProcessKey(byte[] seedKey,byte[] processKeyCmd){
        byte[] processKey = new byte[64];
        mDes.TriDes(seedKey,processKeyCmd,processKey,0);

        return processKey;
    }

    /**
     * Computes an 8-byte MAC over the whole of cmd under the process key, passing initKey in as
     * the starting block.
     */
    public byte[] getMAC(byte[] cmd, byte[] processKey){
        byte[] result = new byte[8];
        byte[] initKey=new byte[8];
        for(int i=0;i<8;i++)
            initKey[i]=0;
        SmartDes.Cal_MAK(initKey, cmd, cmd.length, processKey, result);

        return result;
    }
    @Override
    public byte[] calcMaintainMac(byte[] ramNum, byte[] keyData, byte[] cardTranceInfo) throws IOException {
        byte[] seedKey = new byte[64];

        if(maintainKey == null){
            throw new IOException("cpu card maintain key not set");
        }

        // Uses the static IUserDes.Smart_Des rather than mDes, so this path does not depend on
        // reset.
        IUserDes.Smart_Des.Cal_SeekKey(maintainKey,keyData,seedKey);
        byte[] result = new byte[16];

        Log.d(TAG, "calcMaintainMac: ramNum="+StringUtils.bytesToHexString(ramNum));
        // ramNum goes into a zeroed 8-byte buffer, so a 4-byte random is followed by four zero
        // bytes; more than 8 bytes makes the copy throw.
        byte[] realRamNum = new byte[8];
        System.arraycopy(ramNum,0,realRamNum,0,ramNum.length);
        IUserDes.Smart_Des.TripleMACVB(seedKey,realRamNum,cardTranceInfo.length,cardTranceInfo,result);
        Log.d(TAG, "calcMaintainMac: calc mac="+StringUtils.bytesToHexString(result));
        // Only the first 4 of the 16 result bytes are returned.
        byte[] realMac = new byte[4];
        System.arraycopy(result,0,realMac,0,realMac.length);

        return realMac;
    }

    @Override
    public void setTradeTime(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(IPsamManager.DATE_FORMAT);
        String dateStr = dateFormat.format(date);

        mDateArray = StringUtils.HexString2Bytes(dateStr);
    }

    @Override
    public byte[] getTradeTimeArray() {
        return mDateArray;
    }

    /**
     * Returns false for null or no bundles, or at the first keyValue under 18 characters; keys
     * from bundles handled before that stay stored.
     */
    public boolean setCardAuthKey(Bundle... bundles){
        if(bundles == null)
            return false;

        if(bundles.length == 0){
            return false;
        }

        for (Bundle bundle : bundles) {
            // Bundle.getString returns null for a missing key, so a bundle without keyValue makes
            // length() throw.
            if(bundle.getString("keyValue").length() < 18)
                return false;

            int keyType = bundle.getInt("keyType");
            // Type 0x01 sets the load key, 0x02 the maintain key and 0x07 the pay key; other types
            // are skipped but still allow a true result, and a repeated type keeps its last value.
            switch (keyType){
                case 0x01:
                    Log.d(TAG, "cpu load key setted");
                    loadKey = StringUtils.hexStringToByte(bundle.getString("keyValue"));
                    break;
                case 0x02:
                    maintainKey = StringUtils.hexStringToByte(bundle.getString("keyValue"));
                    break;
                case 0x07:
                    payKey = StringUtils.hexStringToByte(bundle.getString("keyValue"));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public byte[] getPsamDeviceNo() {
        return psamDeviceMacNo;
    }

    @Override
    public void setPsamDeviceNo(byte[] psamDeviceNo) {

    }
}
