/*
 * Robolectric tests that pin the frame format handled by DataHandler412Impl and the byte helpers
 * it rests on. The first test builds a frame from a JSON payload and reads it back. It then
 * damages copies to see which code verifyDataFormat returns. The second test checks CRC16,
 * SmartDes encryption, MAC chaining and key derivation against known values. The third covers hex
 * and BCD conversion.
 */
package com.smart.cmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.smart.cmd.Impl412.DataHandler412Impl;
import com.smart.loadmoney.SmartDes;
import com.smart.util.CRCTool;
import com.smart.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The 412 frame and the algorithms under it: CRC16, the DES MAC and key derivation, hex and BCD. */
@RunWith(RobolectricTestRunner.class)
public class Frame412Test {

    @Test
    public void framesAreBuiltAndCheckedAndDamageIsFound() {
        DataHandler412Impl handler = new DataHandler412Impl();
        byte[] payload = "{\"ryid\":\"1\"}".getBytes(StandardCharsets.UTF_8);
        byte[] frame = handler.assembleFullData(CmdDataBean.newInstance(0, payload, "a1b2c3d4", (byte) 0x2f));
        // The first 8 bytes carry the command word 0x2F and the id a1b2c3d4 in the order the test
        // passed them.
        assertEquals("A02FA1B2C3D40010", StringUtils.bytesToHexString(Arrays.copyOf(frame, 8)));
        assertEquals(0, handler.verifyDataFormat(frame));
        // Only the first payload.length bytes are compared, so any bytes after the payload go
        // unchecked.
        assertArrayEquals(payload, Arrays.copyOf(handler.getUsefulData(frame), payload.length));
        assertEquals(0x2f, handler.getCommandWord(frame));

        // A flipped bit inside the body gives 4, a changed first byte gives 1, two bytes cut from
        // the end give 2, and an oversized length field gives 3. A result of 0 means the frame
        // passed.
        byte[] damaged = frame.clone();
        damaged[9] ^= 1;
        assertEquals(4, handler.verifyDataFormat(damaged));
        damaged = frame.clone();
        damaged[0] = (byte) 0xC0;
        assertEquals(1, handler.verifyDataFormat(damaged));
        assertEquals(2, handler.verifyDataFormat(Arrays.copyOf(frame, frame.length - 2)));
        damaged = frame.clone();
        damaged[6] = 1;   // the length field claims more than the frame holds
        assertEquals(3, handler.verifyDataFormat(damaged));
    }

    @Test
    public void crcDesMacAndKeyDerivationGiveTheStandardValues() {
        // "123456789" is the usual CRC check input, and 29B1 is its check value for
        // CRC-16/CCITT-FALSE.
        assertEquals("29B1", StringUtils.bytesToHexString(CRCTool.calcCRC16("123456789".getBytes(StandardCharsets.US_ASCII))));

        byte[] mac = new byte[8];
        SmartDes.Cal_MAK(new byte[8], new byte[8], 8, new byte[8], mac);
        assertEquals("8CA64DE9C1B123A7", StringUtils.bytesToHexString(mac));
        // Two-key 3-DES with both halves equal is DES: the FIPS 81 example block.
        byte[] key = StringUtils.hexStringToByte("0123456789ABCDEF0123456789ABCDEF");
        byte[] first = new byte[8];
        new SmartDes().TriDes(key, StringUtils.hexStringToByte("4E6F772069732074"), first, 0);
        assertEquals("3FA40E8A984D4815", StringUtils.bytesToHexString(first));
        // Two blocks chain: the second is encrypted after the first's result is mixed in.
        byte[] second = StringUtils.hexStringToByte("68652074696D6520");
        for (int i = 0; i < 8; i++) {
            second[i] ^= first[i];
        }
        byte[] chained = new byte[8];
        new SmartDes().TriDes(key, second, chained, 0);
        // Cal_MAK over the same two blocks, using the 8-byte key, must equal the chain built by
        // hand above.
        SmartDes.Cal_MAK(new byte[8], StringUtils.hexStringToByte("4E6F77206973207468652074696D6520"), 16,
                StringUtils.hexStringToByte("0123456789ABCDEF"), mac);
        assertArrayEquals(chained, mac);

        byte[] seed = new byte[16];
        byte[] motherKey = StringUtils.hexStringToByte("0123456789ABCDEFFEDCBA9876543210");
        // The derived 16-byte key is checked half by half. Its right half must be the encryption
        // of the input's bitwise complement: 00 becomes FF, A1 becomes 5E, B2 becomes 4D, C3
        // becomes 3C and D4 becomes 2B.
        new SmartDes().Cal_SeekKey(motherKey, StringUtils.hexStringToByte("00000000A1B2C3D4"), seed);
        byte[] right = new byte[8];
        new SmartDes().TriDes(motherKey, StringUtils.hexStringToByte("FFFFFFFF5E4D3C2B"), right, 0);
        assertArrayEquals(right, Arrays.copyOfRange(seed, 8, 16));
        byte[] back = new byte[8];
        // Decrypting the left half with mode 1 gives the input back, so the left half is the
        // input's encryption.
        new SmartDes().TriDes(motherKey, Arrays.copyOf(seed, 8), back, 1);
        assertEquals("00000000A1B2C3D4", StringUtils.bytesToHexString(back));
    }

    @Test
    public void hexAndBcdConvert() {
        assertEquals("00FF7A", StringUtils.bytesToHexString(new byte[]{0, (byte) 0xFF, 0x7A}));
        // An odd count of digits gets a leading zero, so "123" packs as 0123.
        assertArrayEquals(new byte[]{0x01, 0x23}, StringUtils.str2Bcd("123"));
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x0C}, StringUtils.HexString2Bytes("ab0C"));
    }
}
