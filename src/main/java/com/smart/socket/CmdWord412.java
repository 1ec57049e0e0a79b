/*
 * Command word values for a frame's command byte; CARD_CONSUME (4) is the only value parseResponse
 * accepts. PHONE_SCAN_OTHER is written in decimal as 10, which is 0x0A.
 */
package com.smart.socket;

public class CmdWord412 {
    public final static int MACHINE_REGISTER=0x01;   //机器注册
    public final static int SIGNIN=0x02;//签到
    public final static int SIGNE_OUT	=0x03	;//签退
    public final static int CARD_CONSUME	=0x04;	//卡消费
    public final static int PHONE_SCAN_GANJU	=0x05	;//手机扫描订饭机二维码消费
    public final static int GANJU_SCAN_PHONE	=0x06	;//订饭机扫描手机二维码消费
    public final static int OTHER_SCAN_PHONE	=0x07	;//其他终端扫描订饭机二维码消费
    public final static int FACE_CONSUME	=0x09	;//人脸识别消费
    public final static int PHONE_SCAN_OTHER	=10	;//其他手机扫描二维码消费
}
