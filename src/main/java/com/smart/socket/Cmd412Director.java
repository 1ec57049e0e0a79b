/*
 * Runs a CmdBuilder's steps in the order the CRC needs, using a machine id cut from the host CPU
 * serial; callers then read the frame through getFullData.
 */
package com.smart.socket;

import com.smart.util.DataUtil;
import com.smart.utils.SystemUtil;

public class Cmd412Director {
    private byte[] machineId;

    public Cmd412Director() {
        //创建默认机器码，机器码由机器系統序列號產生，共4位，以byte数组存储
        machineId = DataUtil.parseHexStrToArray(SystemUtil.getCPUSerial().substring(4, 12));
    }

    public void createSendCmd(CmdBuilder cmdBuilder, int commandNumber, byte[] dataBody) {
        cmdBuilder.startCode();
        cmdBuilder.cmdWord(commandNumber);
        cmdBuilder.machineId(machineId);
        // Adding 4 accounts for the MAC the builder appends to the body.
        cmdBuilder.dataLength(dataBody.length + 4);
        cmdBuilder.dataBody(dataBody);
        cmdBuilder.dataCRC();
        cmdBuilder.endCode();
    }
}
