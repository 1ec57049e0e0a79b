package com.smart.psamcard;

import com.smart.utils.StringUtils;

import java.io.IOException;
import java.util.Date;

/**
 * 操作TF安全模块接口
 *
 */

public interface IPsamManager {
    /**
     * Fixed APDUs sent during reset: two binary reads, a select and a get-challenge, given as hex.
     */
    byte[] READ_PSAM_CMD = StringUtils.hexStringToByte("00B095000E");
    byte[] READ_PSAM_DEVICE_NO_CMD = StringUtils.hexStringToByte("00B0960006");

    byte[] READ_PSAM_FIN_CMD = StringUtils.hexStringToByte("00A4040010D156000001B1B1B9A4B4F3D6A7B8B620");
    byte[] GENERATE_RAMDOM_MAC = StringUtils.hexStringToByte("0084000004");

    /*===========================================下面为对psam进行操作，目前为智能卡========================================================*/
    String DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * 打开Psam卡
     * 0 成功
     * 非0 错误代码
     *
     * @return
     */
    int open();

    /**
     * 关闭psam
     * 0 成功
     * 非0 错误代码
     *
     * @return
     */
    int close();

    /**
     * 重置Psam
     *  0 成功
     *  非0 错误代码
     */
    int reset();

    /**
     * 发送命令到PSAM卡
     *
     * @return
     */
    byte[] sendCmd(byte[] cmd) throws IOException;

    /**
     * 计算充值，扣款mac1
     *
     * @param amount          金额
     * @param cardSerial      卡ID 4字节
     * @param tradeSeq        传输交易序号2字节
     * @param keyIndex        密钥索引号 1字节
     * @param macFlag         算mac1填写算法标识 1字节
     * @param cardTranceInfo  交易信息
     * @return
     */
    byte[] calcMoneyMac(byte[] amount, byte[] cardSerial, byte[] tradeSeq,byte keyIndex,byte macFlag,byte[] cardTranceInfo) throws IOException;

    /**
     * 计算充值，扣款mac1 方式2，卡与PSAM卡分离
     *
     * @param isLoad    是否是充值，true，充值；false：扣款
     * @param seedData  分散数据，用于分散卡的密钥来取得充值或者扣款密钥
     * @param cardRandom 卡随机组
     * @param terminalSeq 终端流水号
     * @param cardTranceInfo  交易信息
     * @return
     * @throws IOException
     */
    byte[] calcMoneyMac(boolean isLoad,byte[] seedData,byte[] cardRandom,byte[] terminalSeq,byte[] cardTranceInfo) throws IOException;

    /**
     * 计算运维mac,后台传入数据
     *
     * @param ramNum  卡随机数
     * @param keyData 算mac密钥：过程密钥
     * @param cardTranceInfo  指令
     * @return
     */
    byte[] calcMaintainMac(byte[] ramNum,byte[] keyData,byte[] cardTranceInfo) throws IOException;

    /**
     * 设置当前交易时间
     * @param date
     */
    void setTradeTime(Date date);

    /**
     * 的到当前交易时间
     * @return
     */
    byte[] getTradeTimeArray();

    /**
     * Builds the transaction data block that goes into the money MAC for the given card read
     * sequence.
     */
    byte[] getCalcMoneyMacCmd(boolean isLoad,int readCardSeq) throws IOException;

    /**
     * Returns the device number read from the module, with the status word already removed.
     */
    byte[] getPsamDeviceNo();

    void setPsamDeviceNo(byte[] psamDeviceNo);
}
