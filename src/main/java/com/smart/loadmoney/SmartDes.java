/*
 * Provides DES block operations: a DES-CBC MAC over a byte range, a two-key 3DES operation on one
 * block, and a key derivation built on that 3DES. All of them go through crypt, which makes one
 * ECB/NoPadding pass, so every input handed to it is exactly eight bytes. Results are written into
 * arrays the caller supplies, not returned.
 */
package com.smart.loadmoney;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES计算：MAC（ANSI X9.9，DES-CBC）、子密钥分散与3DES
 */
public class SmartDes {

    /**
     * DES-CBC MAC: out8 = the last block of the DES-CBC encryption (key: the first 8 bytes of key)
     * of the first len bytes of data, zero-padded to whole blocks, chained from iv8.
     */
    public static void Cal_MAK(byte[] iv8, byte[] data, int len, byte[] key, byte[] out8) {
        // The chain value starts as a copy of the IV; copyOf fills a shorter iv8 with zeros.
        byte[] block = Arrays.copyOf(iv8, 8);
        // len is rounded up to whole blocks, so len 13 gives 16 bytes. copyOf zero-fills past the
        // end of data, and the fill also clears any data bytes beyond len.
        byte[] padded = Arrays.copyOf(data, (len + 7) / 8 * 8);
        Arrays.fill(padded, len, padded.length, (byte) 0);
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                block[j] ^= padded[i + j];
            }
            // With len 13 the loop runs twice, at offsets 0 and 8; with len 0 padded is empty, so
            // out8 receives the IV unchanged.
            block = crypt("DES", Arrays.copyOf(key, 8), block, Cipher.ENCRYPT_MODE);
        }
        System.arraycopy(block, 0, out8, 0, 8);
    }

    /**
     * 密钥分散: seedKey = 3DES(motherKey16, data8) || 3DES(motherKey16, ~data8)
     */
    public void Cal_SeekKey(byte[] motherKey, byte[] data, byte[] seedKey) {
        byte[] left = Arrays.copyOf(data, 8);
        byte[] right = new byte[8];
        for (int i = 0; i < 8; i++) {
            // The right half is the bitwise complement of the first eight data bytes; for example,
            // 0x12 becomes 0xED.
            right[i] = (byte) ~left[i];
        }
        // Both halves are encrypted (mode 0) under the same 16-byte key, so seedKey must hold at
        // least 16 bytes.
        TriDes(motherKey, left, seedKey, 0);
        byte[] rightKey = new byte[8];
        TriDes(motherKey, right, rightKey, 0);
        System.arraycopy(rightKey, 0, seedKey, 8, 8);
    }

    /**
     * 双倍长密钥3DES计算8字节数据，mode为0加密，其他解密
     */
    public void TriDes(byte[] key16, byte[] data8, byte[] out8, int mode) {
        byte[] key24 = new byte[24];
        // Copying the first eight key bytes to the end gives K1 K2 K1, which runs the DESede
        // provider as two-key 3DES.
        System.arraycopy(key16, 0, key24, 0, 16);
        System.arraycopy(key16, 0, key24, 16, 8);
        byte[] result = crypt("DESede", key24, Arrays.copyOf(data8, 8),
                mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        System.arraycopy(result, 0, out8, 0, 8);
    }

    private static byte[] crypt(String algorithm, byte[] key, byte[] block, int mode) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            // Provider errors are raised as an unchecked exception, so the public methods declare
            // no checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
