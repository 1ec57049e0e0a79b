package com.smart.cmd;

/**
 * 数据处理接口，不同协议提供不同的实现
 */

public interface AbstractProtocolDataHandler {
    /**
     * 计算字节数据的CRC16校验
     * @param data 待校验的数据
     * @return 返回对应的CRC16的数组
     */
    byte[] calcDataCRC(byte[] data);

    /**
     * 验证长数据的CRC16的有效性
     * @param data 待校验的数据
     * @return 是否有效
     */
    boolean verifyDataCRC(byte[] data);

    /**
     * 验证当前数组是否为有效数据,验证数据的顺序为，包头包尾，实际有效的数据长度以及CRC16校验
     * 返回0代表数据符合协议，1代表包头错误，2代表包尾错误，3代表有效数据长度不符合，4代表CRC校验错误
     * @param data 待验证的数组
     * @return 验证的结果
     */
    int verifyDataFormat(byte[] data);

    /**
     * 返回数组对应的有效数据的长度
     * @param data 给定的数据
     * @return 有效数据长度
     */
    int getExpectedDataLength(byte[] data);

    /**
     * 返回当前数组中的有效数据
     * @param data 给定的数组
     * @return 携带有效消息的数据
     */
    byte[] getUsefulData(byte[] data);

    /**
     * 返回数组的当前指令字
     * @param data 给定的数据
     * @return 返回数据的指令字
     */
    int getCommandWord(byte[] data);

    /**
     * 解析给定数据为CmdDataBean
     * @param data 给定数据
     * @return 解析得到的数据
     */
    CmdDataBean parseArrayToDataBean(byte[] data);

    /**
     * 根据给定值组装需要发送的对应的实体
     *
     * @param type       数据类型
     * @param cmdCode    指令字
     * @param deviceID   设备ID
     * @param sendData   待发送有效数据
     * @return 返回指定的实体
     */
    CmdDataBean assembleData(int type, byte cmdCode, byte[] deviceID, byte[] sendData);

    /**
     * 组装给定的数据为最终的数据流
     * @param value 待组装数据
     * @return 组装后的数据流
     */
    byte[] assembleFullData(CmdDataBean value);
}
