/*
 * Holds one protocol frame. Direction type, command byte and raw payload are fixed at creation
 * through newInstance, while device ID, machine number, payload MAC, CRC and assembled bytes stay
 * mutable for handlers to fill in. The 411 handler reads the machine number while assembling and
 * writes 0xff back into it when it is zero. The 412 handler stores the device ID as a string and
 * turns it back into bytes when it assembles a frame.
 */
package com.smart.cmd;

/**
 * 指令数据格式实体
 */

public class CmdDataBean {
    //上行数据
    public static final int UP_STREAM = 0;
    //下行数据
    public static final int DOWN_STREAM = 1;

    //数据类型，目前主要分为上行和下行数据
    public final int type;

    //指令字
    public final byte cmdCode;

    //数据载荷,未经组装和处理的原始数据
    public final byte[] origData;

    //设备ID
    private String deviceID;

    /**
     * Machine number written as the second byte of a 411 frame; the default zero is replaced by
     * 0xff during assembly.
     */
    private byte macNum;

    private byte[] origDataMac;

    /**
     * Returns the same array reference as the public field, so a change through either is seen by
     * every holder of this bean.
     */
    public byte[] getOrigData() {
        return origData;
    }

    //CRC16校验码
    private byte[] crc;

    //最终组装好的数据
    private byte[] fullData;

    /**
     * 创建指令实体
     *
     * @param type     指令类型 参见CmdDataBean
     * @param origData 指令载荷 未经过组装的原始数据
     * @param deviceID 设备ID
     * @param cmdCode  指令字
     * @return 创建好的指令实体
     */
    public static CmdDataBean newInstance(int type,
                                          byte[] origData,
                                          String deviceID,
                                          byte cmdCode) {

        // The constructor is private, so this factory is the only way to build a bean.
        return new CmdDataBean(type, origData, deviceID, cmdCode);
    }

    private CmdDataBean(int type,
                         byte[] origData,
                         String deviceID,
                         byte cmdCode) {
        this.type = type;
        this.cmdCode = cmdCode;
        // The caller's array is stored as is, not copied.
        this.origData = origData;
        this.deviceID = deviceID;
    }

    public byte getMacNum() {
        return macNum;
    }

    public void setMacNum(byte macNum) {
        this.macNum = macNum;
    }

    public byte[] getCrc() {
        return crc;
    }

    public void setCrc(byte[] crc) {
        this.crc = crc;
    }

    public byte[] getFullData() {
        return fullData;
    }

    public void setFullData(byte[] fullData) {
        this.fullData = fullData;
    }

    public byte[] getOrigDataMac() {
        return origDataMac;
    }

    public void setOrigDataMac(byte[] origDataMac) {
        this.origDataMac = origDataMac;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

}
