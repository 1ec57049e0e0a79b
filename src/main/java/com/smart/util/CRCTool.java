/*
 * Computes a 16-bit CRC bit by bit, most significant bit first, with no final XOR.
 */
package com.smart.util;

/**
 * CRC16校验（CRC-16/CCITT-FALSE：多项式0x1021，初值0xFFFF），结果高字节在前
 */
public class CRCTool {

    public static byte[] calcCRC16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // crc is never masked. Bits above 15 never flow back down, and only the low 16
                // bits are read at the end.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
