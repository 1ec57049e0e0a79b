/*
 * sendCmd is an alias that forwards unchanged to directToCPU, so tag setup, lazy connecting and
 * link reuse work the same way.
 */
package com.smart.card.netdepend;

import com.smart.card.nonet.CpuCardOpration;

import java.io.IOException;

/**
 * CPU卡探测：沿用CpuCardOpration经IsoDep发送APDU的通道，UC_MF为其选择MF指令
 */
public class CpuCardOperator extends CpuCardOpration {

    /** 发送APDU，返回含SW1SW2的应答 */
    public byte[] sendCmd(byte[] apdu) throws IOException {
        // An IOException is thrown when no tag is set. A non-ISO-DEP tag gets the fixed two-byte
        // answer from directToCPU.
        return directToCPU(apdu);
    }
}
