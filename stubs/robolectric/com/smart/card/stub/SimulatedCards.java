// Stand-in for the NFC card, a device: simulated cards that Robolectric's NFC classes reach. A run
// or test presents one by delivering present(card) to the activity as Android delivers a tag.
// The shadows beside this file route the tag's IsoDep and MifareClassic traffic to the card.
package com.smart.card.stub;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.smart.mifare.Smart_Arith;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedCards {
    /** A card: answers the frames the reader sends. */
    public interface Card {
        byte[] uid();

        boolean isCpu();

        byte[] transceive(byte[] data) throws IOException;
    }

    /** The issuer's keys, as the front server hands them to a terminal, in card.setCardKey's form. */
    public static final String ISSUER_KEYS = "{\"MLK\":\"55555555555555556666666666666666\","
            + "\"MPK\":\"33333333333333334444444444444444\",\"MANK\":\"11111111111111112222222222222222\","
            + "\"AUTHINFO\":\"A1B2C3D4E5F6071829\"}";

    private static final Map<String, Card> inField = new ConcurrentHashMap<>();

    /** A CPU card of 张三 (person 2019062801, deal number 70123, PIN 123456) holding 50.00. */
    public static SimulatedCpuCard demoCpuCard() {
        return new SimulatedCpuCard("04A1B2C3", "0000000000001234", "55555555555555556666666666666666",
                "33333333333333334444444444444444", "11111111111111112222222222222222")
                .issue(70123, "2019062801", "张三", "20301231", 5000, "123456");
    }

    /**
     * An M1 card of 李四 (person 2019062802, deal number 0x01112B, PIN 654321) holding 10.00 in
     * wallet 0, its sectors keyed as the terminal computes them from the M1 system key.
     */
    public static SimulatedM1Card demoM1Card() {
        SimulatedM1Card card = new SimulatedM1Card("5A6B7C8D");
        byte[] uid = card.uid();
        Smart_Arith arith = new Smart_Arith();
        arith.SetSysmeter(SimulatedCpuCard.hex("A1B2C3D4E5F6071829"));
        int[][] sectors = {{11, 23}, {13, 23}, {14, 30}, {12, 5}};   // {sector, key algorithm}
        for (int[] sector : sectors) {
            byte[] key = new byte[12];
            arith.V22_CalKey(sector[1], uid, key);
            card.setKeys(sector[0], Arrays.copyOf(key, 6), Arrays.copyOfRange(key, 6, 12));
        }
        // expiry 30-12-31, deal number 01112B, card type 2, wallet 0: algorithm 5 in sector 12
        System.arraycopy(new byte[]{30, 12, 31, 0x01, 0x11, 0x2B, 2, 0x5C}, 0, card.block(11, 2), 0, 8);
        byte[] pin = SimulatedCpuCard.hex("654321");
        for (int i = 0; i < 3; i++) {
            card.block(11, 1)[i] = (byte) (pin[i] ^ uid[i]);
        }
        System.arraycopy("2019062802".getBytes(), 0, card.block(13, 0), 0, 10);
        System.arraycopy("李四".getBytes(Charset.forName("GBK")), 0, card.block(13, 1), 0, 4);
        card.block(12, 2)[0] = (byte) 0xE8;   // 1000 fen, low byte first
        card.block(12, 2)[1] = 0x03;
        return card;
    }

    /** The NFC intent of the card entering the reader's field. */
    public static Intent present(Card card) {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) (card.isCpu() ? 0x20 : 0x08));
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        int tech = card.isCpu() ? 3 /* ISO_DEP */ : 8 /* MIFARE_CLASSIC */;
        Tag tag = Tag.createMockTag(card.uid(), new int[]{1 /* NFC_A */, tech}, new Bundle[]{nfcA, new Bundle()}, 1L);
        inField.clear();
        inField.put(Arrays.toString(card.uid()), card);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** The card leaves the field. */
    public static void remove() {
        inField.clear();
    }

    static byte[] transceive(Tag tag, byte[] data) throws IOException {
        Card card = inField.get(Arrays.toString(tag.getId()));
        if (card == null) {
            throw new android.nfc.TagLostException("Tag was lost.");
        }
        return card.transceive(data);
    }

    static boolean isPresent(Tag tag) {
        return inField.containsKey(Arrays.toString(tag.getId()));
    }

}
