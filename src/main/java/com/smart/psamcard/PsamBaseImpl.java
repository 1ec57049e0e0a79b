/*
 * Implements the card-backed side of the PSAM interface on top of sendCmd, which subclasses
 * supply, by building APDU byte arrays and checking status words in their hex form. calcMoneyMac
 * packs a 34-byte command and sends it. calcMaintainMac runs two exchanges: it loads a key, then
 * asks for a MAC over padded data, following a 61xx status with a GET RESPONSE built by
 * getRespCmd. The trade time stored by setTradeTime is shared state that the money command reads,
 * so it must be set first. sendResetCmd starts a background task that reads three records and,
 * when all succeed, stores the device number and sets isReset.
 */
package com.smart.psamcard;

import android.os.AsyncTask;
import android.util.Log;

import com.smart.utils.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * PSAM卡或者CARD卡进行操作的基类
 *
 */
public abstract class PsamBaseImpl implements IPsamManager {
    /**
     * Device number taken from the reset task's reply without its two status bytes;
     * setPsamDeviceNo can also replace it.
     */
    protected byte[] psamDeviceMacNo;
    /**
     * Packed trade time from setTradeTime; null until that runs.
     */
    protected byte[] mDateArray;

    /**
     * Becomes true only in ResetPsamTask after all three reads return 9000; nothing here sets it
     * back to false.
     */
    protected boolean isReset;
    private static final String TAG = "PsamBaseImpl";
    @Override
    public byte[] calcMoneyMac(byte[] amount, byte[] cardSerial, byte[] tradeSeq, byte keyIndex, byte macFlag, byte[] cardTranceInfo) throws IOException {
        byte[] cmdFromPsam = initCalcMoneyMacCmd(amount, cardSerial, tradeSeq, keyIndex, macFlag, cardTranceInfo);

        return sendCmd(cmdFromPsam);
    }

    protected byte[] initCalcMoneyMacCmd(byte[] amount, byte[] cardSerial, byte[] tradeSeq, byte keyIndex, byte macFlag, byte[] randomPackTac) {
        byte[] initCmd = StringUtils.hexStringToByte("80700000");
        // Layout of the 34 bytes: header 80 70 00 00, Lc 0x1C (28) at 4, card serial at 5-8, trade
        // sequence at 9-10, random at 11-14, 0x06 at 15, time at 16-22, 01 00 at 23-24, amount at
        // 25-28, zeros at 29-32 and 0x08 last; fields stay apart only with 4-, 2-, 4-, 7- and
        // 4-byte inputs.
        byte[] cmdTotal = new byte[34];
        // setTradeTime must have run first; a null time array makes the copy below throw.
        byte[] dateArray = getTradeTimeArray();
        System.arraycopy(initCmd,0,cmdTotal,0,initCmd.length);
        cmdTotal[initCmd.length] = 0x1c;

        System.arraycopy(cardSerial,0,cmdTotal,initCmd.length+1,cardSerial.length);
        System.arraycopy(tradeSeq,0,cmdTotal,initCmd.length+5,tradeSeq.length);
        System.arraycopy(randomPackTac,0,cmdTotal,initCmd.length+7,randomPackTac.length);
        cmdTotal[initCmd.length+11] = 0x06;
        System.arraycopy(dateArray,0,cmdTotal,initCmd.length+12,dateArray.length);
        cmdTotal[initCmd.length+19] = 0x01;
        cmdTotal[initCmd.length+20] = 0x00;
        System.arraycopy(amount,0,cmdTotal,initCmd.length+21,amount.length);
        cmdTotal[cmdTotal.length-1] = 0x08;
        return cmdTotal;
    }

    @Override
    public byte[] calcMoneyMac(boolean isLoad, byte[] seedData, byte[] cardRandom, byte[] terminalSeq, byte[] cardTranceInfo) throws IOException {
        return new byte[0];
    }


    @Override
    public byte[] calcMaintainMac(byte[] ramNum, byte[] keyData, byte[] cardTranceInfo) throws IOException {
        //80 1A 25 01 08 keyData
        byte[] initCmd = new byte[13];
        // The 13-byte command is these five header bytes followed by keyData at offset 5, so
        // keyData may be at most 8 bytes.
        byte[] header = new byte[]{(byte) 0x80, 0x1A, 0x25, 0x01, 0x08};

        System.arraycopy(header, 0, initCmd, 0, header.length);
        System.arraycopy(keyData, 0, initCmd, 5, keyData.length);

        Log.i(TAG, "init DES CMD=" + StringUtils.bytesToHexString(initCmd));
        byte[] resp = sendCmd(initCmd);
        //总长度：ramNum+00000000+cardTranceiInfo
        if (resp != null && StringUtils.bytesToHexString(resp).contains("9000")) {
            // The MAC input is built as a hex string: ramNum, then four zero bytes, then
            // cardTranceInfo.
            String totalCmd = StringUtils.bytesToHexString(ramNum);
            totalCmd = totalCmd.concat("00000000");

            StringBuilder sb = new StringBuilder(totalCmd);
            sb.append(StringUtils.bytesToHexString(cardTranceInfo));
            // Half the hex length is the byte count. For example a 4-byte random, 4 zeros and 5
            // data bytes make 13 bytes, remainder 5, so 80 00 00 is appended for 16; a multiple of
            // 8 gets no padding.
            int remainder = (sb.length() / 2) % 8;
            if (remainder >= 1) {//最后比八的倍数长一点，就在后面加8000..补零
                sb.append("80");
                for (int i = 1; i < 8 - remainder; i++) {
                    sb.append("00");
                }
            }
            //ramNum+00000000+cardTranceInfo
            byte[] macInput = StringUtils.hexStringToByte(sb.toString());

            byte[] initDesMacCmd = new byte[5 + macInput.length];

            // Header 80 FA 05 00 plus the input length as two hex digits, which holds for inputs
            // up to 255 bytes.
            byte[] headerArray = StringUtils.hexStringToByte("80FA0500" + String.format("%02x", macInput.length));
            System.arraycopy(headerArray, 0, initDesMacCmd, 0, headerArray.length);
            System.arraycopy(macInput, 0, initDesMacCmd, headerArray.length, macInput.length);

            Log.i(TAG, "get mac cmd to psam=" + StringUtils.bytesToHexString(initDesMacCmd));

            byte[] macResp = sendCmd(initDesMacCmd);
            if (macResp != null) {
                if (!StringUtils.bytesToHexString(macResp).contains("9000")) {
                    // A reply without 9000 that ends in 61 xx is followed by GET RESPONSE for xx
                    // bytes, and that reply replaces macResp.
                    if (macResp[macResp.length - 2] == 0x61) {
                        byte[] respMacCmd = getRespCmd(macResp[macResp.length - 1]);
                        macResp = sendCmd(respMacCmd);
                    }
                }
            }

            // No reply, an error status or an empty GET RESPONSE carries no MAC.
            if (macResp == null || macResp.length < 4) {
                Log.i(TAG, "get mac from psam not ok");
                return null;
            }
            byte[] macByte = new byte[4];
            // With 8 or more bytes the MAC is taken from bytes 4 to 7, otherwise from bytes 0 to
            // 3.
            if (macResp.length >= 8) {
                System.arraycopy(macResp, 4, macByte, 0, macByte.length);
            } else {
                System.arraycopy(macResp, 0, macByte, 0, macByte.length);
            }
            return macByte;

        } else {
            Log.i(TAG, "init DES not ok");
            return null;
        }
    }


    @Override
    public void setTradeTime(Date date) {
        // Formats in the device's default time zone to 14 digits, which fill the 7-byte time slot
        // of the money command.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        String dateStr = dateFormat.format(date);

        mDateArray = StringUtils.HexString2Bytes(dateStr);
    }

    @Override
    public byte[] getTradeTimeArray() {
        return mDateArray;
    }

    @Override
    public byte[] getCalcMoneyMacCmd(boolean isLoad, int readCardSeq) {
        return new byte[0];
    }

    @Override
    public byte[] getPsamDeviceNo() {
        return psamDeviceMacNo;
    }

    @Override
    public void setPsamDeviceNo(byte[] psamDeviceNo) {
        this.psamDeviceMacNo = psamDeviceNo;
    }

    public byte[] getmDateArray() {
        return mDateArray;
    }

    /**
     * 获取响应的APDU命令
     * 参数为4f...中的61...
     *
     * @return
     */
    protected byte[] getRespCmd(byte needLengthHex) {
        byte[] header = StringUtils.hexStringToByte("00C00000");
        // Five bytes: 00 C0 00 00 and the length at index 4; a reply ending 61 10 gives 00 C0 00
        // 00 10.
        ByteBuffer buffer = ByteBuffer.allocate(5);
        buffer.put(header, 0, header.length)
                .put(header.length, needLengthHex);

        return buffer.array();
    }

    protected int sendResetCmd() {
        // Returns 0 at once, before any card read; success shows later only through isReset and
        // the stored device number.
        new ResetPsamTask().execute();
        return 0;
    }

    class ResetPsamTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... cmd) {
            long startTime = System.currentTimeMillis();
            try {
                // The three commands are sent in this order on a background thread; any null reply
                // or IOException ends the task with false.
                byte[] cmdPsam = sendCmd(READ_PSAM_CMD);
                byte[] cmdDevice = sendCmd(READ_PSAM_DEVICE_NO_CMD);
                byte[] cmdFin = sendCmd(READ_PSAM_FIN_CMD);

                if (cmdPsam != null && cmdDevice != null && cmdFin != null) {
                    // Only the third reply gets the 61 xx follow-up with GET RESPONSE.
                    if (cmdFin[cmdFin.length - 2] == 0x61) {
                        byte[] respCmd = getRespCmd(cmdFin[cmdFin.length - 1]);
                        Log.i(TAG, "sendResetCmd: getRespCmd=" + StringUtils.bytesToHexString(respCmd));
                        cmdFin = sendCmd(respCmd);
                    }

                    String respCmdPsamString = StringUtils.bytesToHexString(cmdPsam);
                    String respCmdDeviceString = StringUtils.bytesToHexString(cmdDevice);
                    String respCmdFinString = StringUtils.bytesToHexString(cmdFin);

                    if (respCmdPsamString.contains("9000") &&
                            respCmdDeviceString.contains("9000") && respCmdFinString.contains("9000")) {
                        // The device number is the device-number reply minus its trailing two
                        // status bytes.
                        setPsamDeviceNo(Arrays.copyOf(cmdDevice, cmdDevice.length - 2));
                        Log.i(TAG, "psam deviceNum result=" + StringUtils.bytesToHexString(cmdDevice));
                        Log.i(TAG, "sendResetCmd: total time="+(System.currentTimeMillis()-startTime));

                        isReset = true;
                        return true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
