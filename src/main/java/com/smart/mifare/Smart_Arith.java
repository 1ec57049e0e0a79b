package com.smart.mifare;

import com.smart.util.CRCTool;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * M1卡算法：由系统密钥和卡号计算扇区登录密钥，以及钱包块的CRC16
 */
public class Smart_Arith {
    private byte[] systemKey = new byte[9];

    /** 设置9字节的系统密钥 */
    public void SetSysmeter(byte[] sysKey) {
        // Copied to exactly 9 bytes: shorter input is zero-padded and extra bytes are ignored.
        systemKey = Arrays.copyOf(sysKey, 9);
    }

    /**
     * 计算扇区登录密钥: cardKey[0..5]为A密钥，[6..11]为B密钥。
     * Input block: the card id (4 bytes), the algorithm number, the 9th system-key byte, 00 00;
     * key A is the first 6 bytes of its DES encryption under the first 8 system-key bytes, key B
     * those of the inverted block.
     */
    public void V22_CalKey(int metertype, byte[] cardId, byte[] cardKey) {
        // Only the first 4 bytes of cardId are used; bytes 6 and 7 stay zero.
        byte[] block = Arrays.copyOf(Arrays.copyOf(cardId, 4), 8);
        // Only the low byte is kept, e.g. 0x122 → 0x22.
        block[4] = (byte) metertype;
        block[5] = systemKey[8];
        byte[] inverse = new byte[8];
        for (int i = 0; i < 8; i++) {
            inverse[i] = (byte) ~block[i];
        }
        // cardKey must hold at least 12 bytes.
        System.arraycopy(des(block), 0, cardKey, 0, 6);
        System.arraycopy(des(inverse), 0, cardKey, 6, 6);
    }

    /** CRC16 of the first len bytes of data into crc[0] (high byte) and crc[1]. */
    public int calc_crc16(int len, byte[] data, byte[] crc) {
        // copyOf truncates, or zero-pads when len exceeds data.length.
        byte[] value = CRCTool.calcCRC16(Arrays.copyOf(data, len));
        crc[0] = value[0];
        crc[1] = value[1];
        // The same CRC as an unsigned int, e.g. bytes 0x12 0x34 → 0x1234.
        return ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
    }

    private byte[] des(byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // The first 8 system-key bytes form the DES key; the 9th goes into the input block.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(systemKey, 8), "DES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
