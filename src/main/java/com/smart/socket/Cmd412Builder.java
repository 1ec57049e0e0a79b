/*
 * Assembles an outgoing frame: start byte 0xA0, command word, machine id, a two-byte body length,
 * the body with a four-byte MAC appended, a CRC16, and end byte 0xA1. Each step method stores one
 * part in a field. dataCRC reads startCode, cmdWord, machineId and dataBody, so it must run after
 * those steps, as Cmd412Director orders them. getFullData then joins the stored parts into one
 * array.
 */
package com.smart.socket;

import com.smart.util.CRCTool;
import com.smart.util.DataUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Cmd412Builder extends CmdBuilder {
    /**
     * Key handed to DataUtil.getMAC for every body MAC this builder computes.
     */
    private static final byte[] KEY = new byte[8];

    private byte startCode;    //起始码
    private byte cmdWord;      //命令码
    private byte[] machineId; //机器码
    /**
     * Must equal the body length after the MAC is added, raw length + 4, because getFullData sizes
     * its buffer from this field and not from dataBody.
     */
    private int dataBodylength;  //数据体长度域
    private byte[] dataBody;      //数据域
    private byte[] dataCRC;       //校验码域
    private byte endCode;       //结束码域


    @Override
    void startCode() {
        startCode = (byte) 0xA0;
    }

    @Override
    void cmdWord(int cmdWord) {
        this.cmdWord = (byte) cmdWord;
    }

    @Override
    void machineId(byte[] machineId) {
        this.machineId = machineId;
    }

    @Override
    void dataLength(int dataBodyLength) {
        this.dataBodylength = dataBodyLength;
    }

    @Override
    void dataBody(byte[] dataBody) {
        // Stores the body with its MAC already appended, so both the CRC and the frame cover the
        // MAC.
        this.dataBody = getDataBodyHasMac(dataBody);
    }

    @Override
    void dataCRC() {
        dataCRC = calcDataCRC(startCode, cmdWord, machineId, dataBody);
    }

    @Override
    void endCode() {
        endCode = (byte) 0xA1;
    }

    @Override
    byte getStartCode() {
        return startCode;
    }

    @Override
    public byte[] getFullData() {

        //创建byteBuffer长度为 dataBody+11
        ByteBuffer dataBuffer = ByteBuffer.allocate(dataBodylength + 8 + 3);
        byte[] byteDataBodylength = DataUtil.splitIntegerToByteArray(dataBodylength, true, 2);
        dataBuffer.put(startCode);
        dataBuffer.put(cmdWord);
        dataBuffer.put(machineId);
        dataBuffer.put(byteDataBodylength);
        dataBuffer.put(dataBody);
        dataBuffer.put(dataCRC);
        dataBuffer.put(endCode);
        return dataBuffer.array();
    }

    byte[] calcDataCRC(byte startCode, int cmdeWord, byte[] machineId, byte[] dataBodyhasMAC_bitarray) {
        //创建CRC数组，包含 起始码，命令码，机器码，数据域长度域，数据域
        int dataBodyHasMAC_byteLength = dataBodyhasMAC_bitarray.length;
        // The length encoded here comes from the array actually passed in, not from the
        // dataBodylength field.
        byte[] datalength = DataUtil.splitIntegerToByteArray(dataBodyHasMAC_byteLength, true, 2);
        ByteBuffer dataCRCBuffer = ByteBuffer.allocate(dataBodyHasMAC_byteLength + 8);

        dataCRCBuffer.put(startCode);
        dataCRCBuffer.put((byte) cmdeWord);
        dataCRCBuffer.put(machineId);
        dataCRCBuffer.put(datalength);
        dataCRCBuffer.put(dataBodyhasMAC_bitarray);

        return CRCTool.calcCRC16(dataCRCBuffer.array());
    }

    /**
     * 创建包含 数据和數據mac 的byte数组
     *
     * @param dataBody
     * @return
     */
    byte[] getDataBodyHasMac(byte[] dataBody) {
        byte[] mac = calcDataMAC(dataBody);
        ByteBuffer dataBodyBuffer = ByteBuffer.allocate(dataBody.length + 4);
        dataBodyBuffer.put(dataBody);
        dataBodyBuffer.put(mac);
        return dataBodyBuffer.array();
    }

    private byte[] calcDataMAC(byte[] dataBody) {
        //步骤1：长度不是8的倍数时，先补0x80，再补0x00到8的倍数
        StringBuilder patch = new StringBuilder();
        // A 20-byte body leaves remainder 4, so 0x80 and three 0x00 bytes are added to reach 24. A
        // remainder of 7 adds only 0x80, and an exact multiple of 8 adds nothing.
        int zeroBitToPatch = dataBody.length % 8;
        //如果 dataBody的长度scale8 not zero 则补0
        if (zeroBitToPatch >= 1) {
            patch.append("80");
            for (int i = 1; i < 8 - zeroBitToPatch; i++) {
                patch.append("00");
            }
        }
        //合并原数据 和補位数字
        ByteBuffer dataPatchBuffer = ByteBuffer.allocate(dataBody.length + patch.length() / 2);
        //dataPatch 包含了数据和补位数字
        byte[] patchArr = DataUtil.parseHexStrToArray(patch.toString());
        dataPatchBuffer.put(dataBody);
        dataPatchBuffer.put(patchArr);

        //步骤2
        byte[] mac = DataUtil.getMAC(dataPatchBuffer.array(), KEY);
        //得到4位长度的mac
        mac = Arrays.copyOfRange(mac, 0, 4);
        return mac;
    }
}
