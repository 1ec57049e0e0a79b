/*
 * Runs one DES block through the JCE. The key and the data are each cut or zero-padded to 8 bytes.
 * The 8-byte result is copied into out, which must hold at least 8 bytes.
 */
package com.smart.util;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES单块计算：以key的前8字节对data的前8字节加解密
 */
public class Smart_Des {

    /** mode '0' encrypts, any other decrypts; the 8-byte result goes to out. */
    public void des_code(byte[] key, byte[] data, byte[] out, char mode) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode == '0' ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
            System.arraycopy(cipher.doFinal(Arrays.copyOf(data, 8)), 0, out, 0, 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
