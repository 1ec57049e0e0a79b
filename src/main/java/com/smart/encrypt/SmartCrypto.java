/*
 * Encrypts and decrypts UTF-8 text with a DES, 3DES or AES cipher chosen by number, exchanging
 * ciphertext as Base64. It also hashes text to lowercase hex. Both directions build a fresh Cipher
 * through cipher(), so decryption succeeds only with the same number and key string used to
 * encrypt.
 */
package com.smart.encrypt;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密工具：algorithmNum选择算法，密文为Base64
 * <pre>
 *     1 DES/ECB      2 DES/CBC      3 3DES(DESede)/ECB      4 AES/ECB      5 AES/CBC
 * </pre>
 * The key is the UTF-8 bytes of the key string, cut or padded with zeros to the cipher's key size
 * (8 for DES, 24 for 3DES, 16/24/32 for AES); CBC uses the first block of the key as its IV.
 */
public class SmartCrypto {

    /**
     * Index 0 is empty so algorithm numbers index the array directly; cipher() rejects 0 and
     * anything past 5.
     */
    private static final String[] TRANSFORMATIONS = {null, "DES/ECB/PKCS5Padding", "DES/CBC/PKCS5Padding",
            "DESede/ECB/PKCS5Padding", "AES/ECB/PKCS5Padding", "AES/CBC/PKCS5Padding"};

    public String encrypt(int algorithmNum, String key, String data)
            throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, algorithmNum, key).doFinal(data.getBytes("UTF-8"));
        // Base64.DEFAULT breaks the output into lines; decode accepts that form back.
        return Base64.encodeToString(out, Base64.DEFAULT);
    }

    public String decrypt(int algorithmNum, String key, String data)
            throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        byte[] out = cipher(Cipher.DECRYPT_MODE, algorithmNum, key).doFinal(Base64.decode(data, Base64.DEFAULT));
        return new String(out, "UTF-8");
    }

    /** The hex digest of text by algorithm ("MD5", "SHA-1", "SHA-256"…). */
    public String digest(String text, String algorithm) throws UnsupportedEncodingException {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, so the width pad restores them: a 16-byte MD5
            // digest uses %032x.
            return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    private static Cipher cipher(int mode, int algorithmNum, String key) throws UnsupportedEncodingException {
        if (algorithmNum < 1 || algorithmNum >= TRANSFORMATIONS.length) {
            throw new IllegalArgumentException("unknown algorithmNum " + algorithmNum);
        }
        String transformation = TRANSFORMATIONS[algorithmNum];
        // The algorithm is the part before the first slash, e.g. "DESede".
        String algorithm = transformation.substring(0, transformation.indexOf('/'));
        byte[] keyBytes = key.getBytes("UTF-8");
        // AES picks the smallest size that holds the key: 10 bytes give 16, 20 give 24, 30 give
        // 32, and 40 are cut to 32.
        int keySize = algorithm.equals("DES") ? 8 : algorithm.equals("DESede") ? 24
                : keyBytes.length > 24 ? 32 : keyBytes.length > 16 ? 24 : 16;
        // Zero-pads short keys and drops extra bytes.
        keyBytes = Arrays.copyOf(keyBytes, keySize);
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, algorithm);
            if (transformation.contains("/CBC/")) {
                // The IV is the padded key's first block: 8 bytes for DES, 16 for AES.
                cipher.init(mode, secretKey, new IvParameterSpec(Arrays.copyOf(keyBytes, cipher.getBlockSize())));
            } else {
                cipher.init(mode, secretKey);
            }
            return cipher;
        } catch (GeneralSecurityException e) {
            // Bad keys or unavailable transformations become IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
