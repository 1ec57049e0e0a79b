package com.smart.cmd.Impl412;

/**
 * 412指令字集合
 */

public class CmdWord412 {
    /**指令字*/
    /**成员注册*/
    public static final int RIGIST = 0x01;
    /**成员签入*/
    public static final int SIGNE_IN = 0x02;
    /**成员签出*/
    public static final int SIGNE_OUT = 0x03;
    /**刷卡消费*/
    public static final int CARD_CONSUME = 0x04;
    /**刷脸消费*/
    public static final int FACE_CONSUME = 0x09;
    /**APP扫码本店*/
    public static final int PHONE_SCAN_GANJU = 0x05;
    /**APP扫码他店*/
    public static final int PHONE_SCAN_ORTHER = 0x07;
    /**本店扫码APP*/
    public static final int GANJU_SCAN_PHONE = 0x06;
    /**他店扫码APP*/
    public static final int ORTHER_SCAN_PHONE = 0x08;
}
