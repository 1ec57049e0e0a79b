/*
 * Each public operation here connects through the inherited connect(), authenticates one sector,
 * does its block I/O and closes the link in finally. The card is therefore never left open between
 * calls. login decides which key is used: with a 12-byte key, the first six bytes are used as key
 * A and the last six as key B. Every failure is logged and turned into an empty list or false
 * instead of an exception. Block numbers in beans are offsets within the sector and are added to
 * sectorToBlock for the absolute block. updatePwd rewrites the sector trailer while keeping the
 * access bytes as read.
 */
package com.smart.card.netdepend;

import android.nfc.tech.MifareClassic;

import com.smart.card.nonet.M1CardOperation;
import com.smart.databean.MifareSectorDataBean;
import com.smart.mifare.MifareCardDataGenerator;
import com.smart.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * M1卡按扇区读写：密钥由调用方给出，authType为"A"或"B"，authKey为6字节密钥或A+B共12字节，
 * 连接沿用M1CardOperation。块号为扇区内序号，读出的数据不含扇区尾块。
 */
public class MifareCardOperator extends M1CardOperation {

    /** 读扇区数据块，卡片不在或登录失败时返回空列表 */
    public List<MifareSectorDataBean.BlockDataBean> readSectorData(int secNo, String authType, String authKey) {
        // Returned as it is when login fails, so the caller cannot tell an absent card from a
        // wrong key.
        List<MifareSectorDataBean.BlockDataBean> blocks = new ArrayList<>();
        MifareClassic card = login(secNo, authType, authKey);
        if (card == null) {
            return blocks;
        }
        try {
            // The last block of each sector is the trailer and is skipped. A 4-block sector yields
            // blocks 0 to 2, and a 16-block sector yields blocks 0 to 14.
            for (int i = 0; i < card.getBlockCountInSector(secNo) - 1; i++) {
                MifareSectorDataBean.BlockDataBean block = new MifareSectorDataBean.BlockDataBean();
                block.setBlockNum(i);
                // The absolute block is the sector's first block plus i. For example, sector 2 on
                // a 4-block layout starts at block 8, so i = 1 reads block 9.
                block.setBlockDataArray(card.readBlock(card.sectorToBlock(secNo) + i));
                blocks.add(block);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Blocks read before the failure are dropped, so the caller only ever gets a full
            // sector or nothing.
            blocks.clear();
        } finally {
            close(card);
        }
        return blocks;
    }

    /** 写扇区数据块，每块须为16字节；任一块不合要求时一块也不写 */
    public boolean writeCard(int secNo, String cardSn, String authType, String authKey,
                             List<MifareSectorDataBean.BlockDataBean> blocks) {
        // All blocks are checked before connecting, so a bad block means the card is never
        // touched.
        for (MifareSectorDataBean.BlockDataBean block : blocks) {
            if (block.getBlockDataArray() == null || block.getBlockDataArray().length != 16) {
                return false;
            }
        }
        MifareClassic card = login(secNo, authType, authKey);
        if (card == null) {
            return false;
        }
        try {
            for (MifareSectorDataBean.BlockDataBean block : blocks) {
                // Blocks are written in list order. If a write throws partway through, the earlier
                // blocks stay written and the method returns false.
                card.writeBlock(card.sectorToBlock(secNo) + block.getBlockNum(), block.getBlockDataArray());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(card);
        }
    }

    /**
     * 修改扇区密钥：newKey为12字节时换A、B两个密钥，为6字节时只换authType那一个，
     * 另一个取当前登录密钥（12字节时）或尾块读出值，控制字不变
     */
    public boolean updatePwd(int secNo, String cardSn, String authType, String authKey, String newKey) {
        MifareClassic card = login(secNo, authType, authKey);
        if (card == null) {
            return false;
        }
        try {
            // The trailer is the sector's last block. For example, sector 1 with 4 blocks starts
            // at block 4, so its trailer is 4 + 4 - 1 = 7.
            int trailerBlock = card.sectorToBlock(secNo) + card.getBlockCountInSector(secNo) - 1;
            byte[] trailer = card.readBlock(trailerBlock);
            // The login key goes back into its slot first, or into both slots when authKey has 12
            // bytes. A 6-byte newKey then changes only its own slot. A 12-byte newKey overwrites
            // both slots.
            putKey(trailer, authType, StringUtils.hexStringToByte(authKey));
            putKey(trailer, authType, StringUtils.hexStringToByte(newKey));
            // Bytes 6 to 9, the access conditions, are written back as read. After this, the
            // sector only accepts the new key or keys.
            card.writeBlock(trailerBlock, trailer);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(card);
        }
    }

    /** 登录扇区，失败时关闭连接并返回null */
    private MifareClassic login(int secNo, String authType, String authKey) {
        MifareClassic card = null;
        try {
            // The connection is opened before the key is parsed, so any failure after this point
            // closes it below.
            card = connect();
            byte[] key = StringUtils.hexStringToByte(authKey);
            boolean keyA = MifareCardDataGenerator.KEY_A.equalsIgnoreCase(authType);
            if (key.length == 12) {
                // A 12-byte key is split in two: "A" takes bytes 0 to 5, and any other authType
                // takes bytes 6 to 11. A 6-byte key is used as it is.
                key = keyA ? Arrays.copyOf(key, 6) : Arrays.copyOfRange(key, 6, 12);
            }
            // Any authType other than KEY_A, compared ignoring case, authenticates with key B.
            if (keyA ? card.authenticateSectorWithKeyA(secNo, key) : card.authenticateSectorWithKeyB(secNo, key)) {
                return card;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Reached on a failed authentication or an exception. close copes with a null card.
        close(card);
        return null;
    }

    /** 尾块中A密钥在0-5字节，B密钥在10-15字节 */
    private static void putKey(byte[] trailer, String keyType, byte[] key) {
        // A key of any length other than 6 or 12 leaves the trailer unchanged.
        if (key.length == 12) {
            System.arraycopy(key, 0, trailer, 0, 6);
            System.arraycopy(key, 6, trailer, 10, 6);
        } else if (key.length == 6) {
            System.arraycopy(key, 0, trailer, MifareCardDataGenerator.KEY_A.equalsIgnoreCase(keyType) ? 0 : 10, 6);
        }
    }

    /**
     * Null-tolerant, and a failure while closing is only logged.
     */
    private static void close(MifareClassic card) {
        try {
            if (card != null) {
                card.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
