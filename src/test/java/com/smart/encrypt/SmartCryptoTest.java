/*
 * Checks SmartCrypto's numbered algorithms and its digest. Each of algorithms 1 to 5 must
 * round-trip a JSON string and give a ciphertext unlike the other four. A wrong key or an unknown
 * number must fail, and digest must return lower-case hex.
 */
package com.smart.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;

@RunWith(RobolectricTestRunner.class)
public class SmartCryptoTest {
    private final SmartCrypto crypto = new SmartCrypto();

    @Test
    public void eachAlgorithmIsItsOwnCipherAndDecryptUndoesIt() throws Exception {
        Set<String> ciphertexts = new HashSet<>();
        for (int algorithm = 1; algorithm <= 5; algorithm++) {
            String c = crypto.encrypt(algorithm, "a key longer than thirty-two bytes!", "{\"account\":\"admin\"}");
            ciphertexts.add(c);
            assertEquals("{\"account\":\"admin\"}", crypto.decrypt(algorithm, "a key longer than thirty-two bytes!", c));
        }
        assertEquals(5, ciphertexts.size());
        // DES: the DES key is the first 8 bytes of the key string.
        assertEquals(crypto.encrypt(1, "98761234", "x"), crypto.encrypt(1, "98761234-and-more", "x"));
        // With the wrong key, decryption fails on the padding check instead of returning other
        // text.
        assertThrows(BadPaddingException.class, () -> crypto.decrypt(3, "wrong", crypto.encrypt(3, "right", "text")));
        assertThrows(IllegalArgumentException.class, () -> crypto.encrypt(6, "98761234", "x"));
    }

    @Test
    public void shaGivesTheHexDigest() throws Exception {
        // These are the standard test vectors for "abc"; only the SHA-256 prefix is checked.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", crypto.digest("abc", "MD5"));
        assertTrue(crypto.digest("abc", "SHA-256").startsWith("ba7816bf"));
    }
}
