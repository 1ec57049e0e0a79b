/*
 * Reads and builds frames laid out as head byte, machine number, command byte, one-byte payload
 * length, payload, two CRC16 bytes and a tail byte. verifyDataFormat runs its checks in a fixed
 * order: size, head, tail, declared length against the bytes present, then CRC. It returns the
 * code of the first check that fails, and it relies on getUsefulData and getExpectedDataLength for
 * the length check. assembleFullData builds the frame in two passes: first the body, then a larger
 * buffer that appends the CRC of that body and the tail.
 */
package com.smart.cmd.Impl411;

import android.util.Log;

import com.smart.cmd.AbstractProtocolDataHandler;
import com.smart.cmd.CmdDataBean;
import com.smart.util.CRCTool;
import com.smart.util.DataUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 411数据格式的处理
 */

public class DataHandler411Impl implements AbstractProtocolDataHandler {
    private final static String TAG = "DataHandler411Impl";

    //设备ID
    private String deviceId;

    @Override
    public byte[] calcDataCRC(byte[] data) {
        return CRCTool.calcCRC16(data);
    }

    @Override
    public boolean verifyDataCRC(byte[] data) {
        //CRC校验的范围为包头至校验码之前,校验码位于倒数第三位和倒数第二位
        byte[] range = Arrays.copyOfRange(data, 0, data.length - 3);
        // The CRC covers everything before the last three bytes; for a 9-byte frame the range is
        // bytes 0 to 5, the CRC is bytes 6 to 7, and byte 8 is the tail.
        byte[] crc = Arrays.copyOfRange(data, data.length - 3, data.length - 1);
        return Arrays.equals(crc, calcDataCRC(range));
    }

    @Override
    public int verifyDataFormat(byte[] data) {
        /*
        0：数据格式正确；
        1：包头格式错误；
        2：包尾格式错误；
        3：有效数据长度不符合
        4：CRC校验错误*/
        //包头、机号、指令字、长度、CRC16及包尾至少占7字节
        if (data.length < 7) {
            // Frames shorter than the minimum are rejected here, before any fixed index below can
            // be read.
            return 3;
        }
        int firstHead = data[0] & 0xff;
        // Masking with 0xff lets the signed byte be compared with the unsigned values 0xc0 and
        // 0xc2.
        if (firstHead != 0xc0 && firstHead != 0xc2) {
            return 1;
        }

        int tail = data[data.length - 1] & 0xff;
        if (tail != 0xc1 && tail != 0xc3) {
            return 2;
        }

        //校验有效数据的长度
        byte[] usefulData = getUsefulData(data);
        // getUsefulData clamps to the bytes after offset 4, so a declared length larger than what
        // is present produces a shorter array and code 3.
        if (getExpectedDataLength(data) != usefulData.length) {
            return 3;
        }

        if (!verifyDataCRC(data)) {
            return 4;
        }

        return 0;
    }

    @Override
    public int getExpectedDataLength(byte[] data) {
        // Byte 3 read unsigned, so the declared payload length ranges from 0 to 255.
        int dataLength = data[3] & 0xff;
        return dataLength;
    }

    @Override
    public byte[] getUsefulData(byte[] data) {
        if(data==null){
            return null;
        }
        if (data.length < 4) {
            // Without byte 3 there is no length to read, so the result is empty.
            return new byte[0];
        }
        //第四位为有效数据的长度
        int dataLength = Math.max(0, Math.min(getExpectedDataLength(data), data.length - 4));
        byte[] usefulData = new byte[dataLength];
        System.arraycopy(data, 4, usefulData, 0, usefulData.length);
        return usefulData;
    }

    @Override
    public int getCommandWord(byte[] data) {
        if(data==null){
            // -1 cannot clash with a real command, because those fall in 0 to 255 after masking.
            return -1;
        }
        //第三位为指令字
        int res = data[2] & 0xff;
        return res;
    }

    @Override
    public CmdDataBean parseArrayToDataBean(byte[] data) {
        int type = CmdDataBean.UP_STREAM;
        // c2/c3 maps to upstream and c0/c1 to downstream; any other head and tail pair keeps the
        // upstream default.
        if (data[0] == (byte)0xc2 && data[data.length - 1] == (byte)0xc3) {
            type = CmdDataBean.UP_STREAM;
        } else if (data[0] == (byte)0xc0 && data[data.length - 1] == (byte)0xc1) {
            type = CmdDataBean.DOWN_STREAM;
        }
        byte cmdCode = data[2];
        return CmdDataBean.newInstance(type, getUsefulData(data), null, cmdCode);
    }

    @Override
    public CmdDataBean assembleData(int type, byte cmdCode, byte[] deviceID, byte[] sendData) {
        // Only type, command and payload are kept; the device ID argument is dropped and stored as
        // null.
        return CmdDataBean.newInstance(type, sendData, null, cmdCode);
    }

    @Override
    public byte[] assembleFullData(CmdDataBean value) {
        // The first buffer is sized for head, machine number, command, length byte and payload, so
        // array() later returns it completely filled.
        ByteBuffer buf = ByteBuffer.allocate(4 + value.origData.length);
        int firstCmdWord = 0x00, secondCmdWord = 0x00;
        //添加包头包尾
        if (value.type == CmdDataBean.UP_STREAM) {
            firstCmdWord = 0xc0;
            secondCmdWord = 0xc1;
        } else if (value.type == CmdDataBean.DOWN_STREAM) {
            firstCmdWord = 0xc2;
            secondCmdWord = 0xc3;
        }

        // Zero is treated as unset, and 0xff is written back into the bean as well as into the
        // frame.
        if (value.getMacNum() == 0) {
            value.setMacNum((byte) 0xff);
        }

        buf.put((byte)firstCmdWord);
        buf.put(value.getMacNum());

        //添加指令载荷
        //添加指令字
        buf.put(value.cmdCode);
        //添加数据的长度
        buf.put((byte)value.origData.length);
        //添加指令有效比特码
        if (value.origData.length > 0) {
            buf.put(value.origData);
        }

        //添加CRC等数据,在此之前进行CRC16的校验
        byte[] dataForCrc = buf.array();
        // Three more bytes than the body, for two CRC bytes and the tail; a 2-byte payload gives a
        // 6-byte CRC input and a 9-byte frame.
        buf = ByteBuffer.allocate(4 + value.origData.length + 3);
        byte[] crc = calcDataCRC(dataForCrc);
        buf.put(dataForCrc, 0, dataForCrc.length);
        buf.put(crc);
        // When type is neither upstream nor downstream, both head and tail bytes stay 0x00.
        buf.put((byte)secondCmdWord);
        byte[] fullData = buf.array();
        Log.d(TAG, "assembleFullData: full data=" + DataUtil.parseArrayToHexStr(fullData));
        return fullData;
    }
}
