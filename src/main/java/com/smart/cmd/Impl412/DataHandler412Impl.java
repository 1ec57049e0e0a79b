/*
 * Reads and builds frames laid out as head byte, command byte, four device-ID bytes, a two-byte
 * length, the payload, then a four-byte payload MAC when assembling, two CRC16 bytes and a tail
 * byte. Verification checks size, head, tail, declared length and CRC in that order, and returns
 * the code of the first failure. Assembly writes the length as payload plus 4 and reserves four
 * bytes after the payload. It fills that slot with calcUsefulDataMAC's result before computing the
 * CRC, so the CRC also covers the MAC. Because the length field counts the MAC, getUsefulData on
 * an assembled frame returns the payload followed by its MAC.
 */
package com.smart.cmd.Impl412;

import android.util.Log;

import com.smart.cmd.AbstractProtocolDataHandler;
import com.smart.cmd.CmdDataBean;
import com.smart.util.CRCTool;
import com.smart.util.DataUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 412数据格式的处理
 */

public class DataHandler412Impl implements AbstractProtocolDataHandler {
    private static final String TAG = "DataHandler412Impl";
    //计算有效数据MAC所用的密钥
    private static final byte[] KEY = new byte[8];

    @Override
    public byte[] calcDataCRC(byte[] data) {
        return CRCTool.calcCRC16(data);
    }

    @Override
    public boolean verifyDataCRC(byte[] data) {
        //CRC校验的范围为包头至校验码之前,校验码位于倒数第三位和倒数第二位
        byte[] range = Arrays.copyOfRange(data, 0, data.length - 3);
        // Same layout as the head check implies: the CRC sits in the second- and third-to-last
        // bytes and covers everything before them.
        byte[] crc = Arrays.copyOfRange(data, data.length - 3, data.length - 1);
        return Arrays.equals(crc, calcDataCRC(range));
    }

    @Override
    public int getExpectedDataLength(byte[] data) {
        byte[] res = new byte[2];
        // Bytes 6 and 7 are decoded by DataUtil with its flag set to true; the array needs at
        // least 8 bytes, which getUsefulData checks before calling.
        System.arraycopy(data, 6, res, 0, res.length);
        int value = DataUtil.parseIntegerFromByteArray(res, true);
        return value;
    }

    @Override
    public int verifyDataFormat(byte[] data) {
        /*返回0代表数据符合协议
        返回1代表包头错误
        返回2代表包尾错误
        返回3代表有效数据长度不符合
        返回4代表CRC校验错误*/
        //包头、指令字、设备ID、长度、CRC16及包尾至少占11字节
        if (data.length < 11) {
            // 11 bytes is the minimum: head 1, command 1, device ID 4, length 2, CRC 2 and tail 1.
            return 3;
        }
        int firstHead = data[0] & 0xff;
        //包头为a0或b0
        if (firstHead != 0xa0 && firstHead != 0xb0) {
            return 1;
        }

        int tail = data[data.length - 1] & 0xff;
        if (tail != 0xa1 && tail != 0xb1) {
            return 2;
        }

        //校验有效数据的长度
        byte[] usefulData = getUsefulData(data);
        int expectedDataLength = getExpectedDataLength(data);
        Log.d(TAG, "verifyDataFormat: expected length=" + expectedDataLength + ",usefulData length=" + usefulData.length);
        // The useful data is clamped to the bytes after offset 8, so a declared length that
        // exceeds the frame gives a shorter array and code 3.
        if (expectedDataLength != usefulData.length) {
            return 3;
        }

        if (!verifyDataCRC(data)) {
            return 4;
        }

        return 0;
    }

    @Override
    public byte[] getUsefulData(byte[] data) {
        if(data==null){
            return null;
        }
        if (data.length < 8) {
            return new byte[0];
        }
        //第七、八位为有效数据的长度，有效数据从第九位开始
        int dataLength = Math.max(0, Math.min(getExpectedDataLength(data), data.length - 8));
        byte[] usefulData = new byte[dataLength];
        System.arraycopy(data, 8, usefulData, 0, usefulData.length);
        return usefulData;
    }

    @Override
    public int getCommandWord(byte[] data) {
        if(data==null){
            return -1;
        }
        //第二位为指令字
        int res = data[1] & 0xff;
        return res;
    }

    @Override
    public CmdDataBean parseArrayToDataBean(byte[] data) {
        int type = CmdDataBean.UP_STREAM;
        // a0/a1 maps to upstream and b0/b1 to downstream; any other pair falls back to upstream.
        if (data[0] == (byte)0xa0 && data[data.length - 1] == (byte)0xa1) {
            type = CmdDataBean.UP_STREAM;
        } else if (data[0] == (byte)0xb0 && data[data.length - 1] == (byte)0xb1) {
            type = CmdDataBean.DOWN_STREAM;
        } else {
            type = CmdDataBean.UP_STREAM;
        }
        byte[] usefulData = getUsefulData(data);
        //第三至第六位为设备ID
        byte[] deviceID = new byte[4];
        // Bytes 2 to 5 become a hex string through DataUtil before being stored in the bean.
        System.arraycopy(data, 2, deviceID, 0, deviceID.length);

        return CmdDataBean.newInstance(type, usefulData, DataUtil.parseArrayToHexStr(deviceID), data[1]);
    }

    @Override
    public CmdDataBean assembleData(int type, byte cmdCode, byte[] deviceID, byte[] sendData) {
        // The device ID is stored as a hex string; assembleFullData turns it back into bytes with
        // DataUtil.parseStrToArray.
        return CmdDataBean.newInstance(type, sendData, DataUtil.parseArrayToHexStr(deviceID), cmdCode);
    }

    private byte[] calcUsefulDataMAC(byte[] usefulData) {
        //长度不是8字节的整数倍时，补80及若干00至8字节的整数倍
        int remainder = usefulData.length % 8;
        StringBuilder macStrBuilder = new StringBuilder();
        if (remainder >= 1) {
            macStrBuilder.append("80");
            for (int i = 1; i < 8 - remainder; i++) {
                macStrBuilder.append("00");
            }
        }

        //拼接有效数据和需要添加的字节
        ByteBuffer mBuffer = ByteBuffer.allocate(usefulData.length + macStrBuilder.length() / 2);
        mBuffer.put(usefulData);
        mBuffer.put(DataUtil.parseHexStrToArray(macStrBuilder.toString()));
        byte[] mac = DataUtil.getMAC(mBuffer.array(), KEY);
        //取前四个字节
        mac = Arrays.copyOfRange(mac, 0, 4);
        return mac;
    }

    @Override
    public byte[] assembleFullData(CmdDataBean value) {
        // The length field counts the payload plus the four MAC bytes, so a 3-byte payload writes
        // 7 as two bytes.
        int dataLength = value.origData.length + 4;
        byte[] hexDataLength = DataUtil.splitIntegerToByteArray(dataLength, true, 2);
        //添加包头包尾
        int firstCmdWord = 0x00;
        int secondCmdWord = 0x00;
        if (value.type == CmdDataBean.UP_STREAM) {
            firstCmdWord = 0xa0;
            secondCmdWord = 0xa1;
        } else if (value.type == CmdDataBean.DOWN_STREAM) {
            firstCmdWord = 0xb0;
            secondCmdWord = 0xb1;
        } else {
            // Types other than upstream and downstream get c0/c1 framing.
            firstCmdWord = 0xc0;
            secondCmdWord = 0xc1;
        }
        byte[] macByte = DataUtil.parseStrToArray(value.getDeviceID());
        //末尾留出4字节用于有效数据的MAC
        ByteBuffer buffer = ByteBuffer.allocate(8 + value.origData.length + 4);
        buffer.put((byte)firstCmdWord);
        buffer.put(value.cmdCode);
        buffer.put(macByte);
        buffer.put(hexDataLength);
        buffer.put(value.origData);

        //添加CRC等数据,在此之前填入有效数据的MAC
        byte[] dataForCrc = buffer.array();
        // Three more bytes for CRC and tail; a 3-byte payload gives a 15-byte CRC input and an
        // 18-byte frame.
        buffer = ByteBuffer.allocate(8 + value.origData.length + 4 + 3);
        byte[] mac = calcUsefulDataMAC(value.origData);
        // The MAC is written into the reserved slot before the CRC is computed, so the CRC covers
        // it.
        System.arraycopy(mac, 0, dataForCrc, 8 + value.origData.length, mac.length);
        byte[] crc = calcDataCRC(dataForCrc);
        buffer.put(dataForCrc, 0, dataForCrc.length);
        buffer.put(crc);
        buffer.put((byte)secondCmdWord);
        return buffer.array();
    }
}
