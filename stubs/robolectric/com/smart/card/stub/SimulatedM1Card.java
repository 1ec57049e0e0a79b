// Stand-in for a MIFARE Classic 1K card (a device): 16 sectors of 4 blocks, each sector's trailer
// holding its keys A and B. It answers the frames MifareClassic sends: authenticate (60/61),
// read (30) and write (A0), a sector readable and writable only after it is authenticated.
package com.smart.card.stub;

import java.io.IOException;
import java.util.Arrays;

public class SimulatedM1Card implements SimulatedCards.Card {
    private final byte[] uid;
    private final byte[][] blocks = new byte[64][16];
    private int authenticatedSector = -1;

    public SimulatedM1Card(String uidHex) {
        uid = SimulatedCpuCard.hex(uidHex);
        for (int sector = 0; sector < 16; sector++) {
            setKeys(sector, new byte[]{-1, -1, -1, -1, -1, -1}, new byte[]{-1, -1, -1, -1, -1, -1});
        }
    }

    /** Sets a sector's keys A and B (6 bytes each). */
    public SimulatedM1Card setKeys(int sector, byte[] keyA, byte[] keyB) {
        byte[] trailer = blocks[sector * 4 + 3];
        System.arraycopy(keyA, 0, trailer, 0, 6);
        System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, trailer, 6, 4);
        System.arraycopy(keyB, 0, trailer, 10, 6);
        return this;
    }

    /** Block i of sector, as the issuer writes it. */
    public byte[] block(int sector, int block) {
        return blocks[sector * 4 + block];
    }

    @Override
    public byte[] uid() {
        return uid;
    }

    @Override
    public boolean isCpu() {
        return false;
    }

    @Override
    public byte[] transceive(byte[] frame) throws IOException {
        int command = frame[0] & 0xFF;
        int block = frame[1] & 0xFF;
        if (block >= 64) {
            throw new IOException("Transceive failed");
        }
        int sector = block / 4;
        switch (command) {
            case 0x60:
            case 0x61: {
                byte[] trailer = blocks[sector * 4 + 3];
                byte[] key = command == 0x60 ? Arrays.copyOf(trailer, 6) : Arrays.copyOfRange(trailer, 10, 16);
                if (!Arrays.equals(Arrays.copyOfRange(frame, 2, 6), uid) || !Arrays.equals(Arrays.copyOfRange(frame, 6, 12), key)) {
                    authenticatedSector = -1;
                    throw new IOException("Transceive failed");
                }
                authenticatedSector = sector;
                return new byte[0];
            }
            case 0x30:
                requireAuthenticated(sector);
                return blocks[block].clone();
            case 0xA0:
                requireAuthenticated(sector);
                blocks[block] = Arrays.copyOfRange(frame, 2, 18);
                return new byte[0];
            default:
                throw new IOException("Transceive failed");
        }
    }

    private void requireAuthenticated(int sector) throws IOException {
        if (sector != authenticatedSector) {
            throw new IOException("Transceive failed");
        }
    }
}
