/*
 * Reads and writes a MIFARE Classic card through Android's MifareClassic, authenticating each
 * sector before use with a key B that Smart_Arith derives from the system key and the card UID. A
 * system key must be loaded through setCardAuthKey (the constructor tries the saved preference),
 * and setTag must supply a tag; connect() then opens one MifareClassic per tag and keeps it until
 * the next setTag. Card number, expiry, trade number and card type come from sector 11, personal
 * fields from sector 13 and limits from sector 14. Wallets live in sectors named by descriptor
 * bytes in sector 11. Partial updates read a block, change some bytes and write the whole block
 * back.
 */
package com.smart.card.nonet;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.util.ArrayMap;

import com.smart.mifare.Smart_Arith;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.WebPlatformApp;
import com.smart.utils.StringUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * M1卡的读写：扇区B密钥由系统密钥与卡号计算（Smart_Arith，与MifareCardDataGenerator一致）。
 * <pre>
 * 卡号扇区11（算法23）: 块1 密码BCD3异或卡号前3字节；块2 有效期yy MM dd | 交易号3(高位在前) | 卡类型 | 钱包描述4（高4位算法号，低4位扇区）
 * 人员扇区13（算法23）: 块0 个人编号16；块1 姓名16(GBK)；块2 黑名单标志 | 性别 | 学历代码2 | 状态时间BCD6
 * 规则扇区14（算法30）: 块0 [11..12]单笔限额，[13..15]单日限额（低位在前）
 * 钱包扇区: 块2 余额3(低位在前) | 次数2 | … | CRC16[14..15]；块0为块2的备份
 * </pre>
 */
public class M1CardOperation implements SmartCardCommonInterface {
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * The person sector also logs in with CARD_NO_ARITH; only the rule sector uses RULE_ARITH, and
     * wallet sectors take their algorithm from their descriptor.
     */
    static final int CARD_NO_SECTOR = 11, CARD_NO_ARITH = 23, PERSON_SECTOR = 13, RULE_SECTOR = 14, RULE_ARITH = 30;

    /** 当前操作的钱包编号 */
    public int walletNo;
    private ArrayMap<String, Integer> waterMoneySectors;
    protected final Smart_Arith arith = new Smart_Arith();
    protected Tag tag;
    /**
     * Built lazily by connect() from tag and dropped by setTag, so one connection is reused for
     * every call on the same card.
     */
    protected MifareClassic mfc;
    /**
     * Set once any valid key is accepted and never cleared; login refuses to run while it is
     * false.
     */
    private boolean hasSystemKey;

    /** Starts with the M1 system key that the terminal's registration saved, if any. */
    public M1CardOperation() {
        Bundle key = new Bundle();
        key.putInt(CardInfo.KEY_CARD_AUTH_TYPE, CardInfo.M1_AUTH_KEY);
        // When no key was saved, the fallback value fails the 18-character check, so no key is set
        // and every sector access throws until setCardAuthKey receives a valid one.
        key.putString(CardInfo.KEY_CARD_AUTH_VALUE,
                PreferenceUtils.getString(WebPlatformApp.getInstance(), BizParamsConst.AUTH_KEY.name(), ""));
        setCardAuthKey(key);
    }

    @Override
    public void setTag(Tag tag) {
        this.tag = tag;
        // Dropping the old MifareClassic makes the next connect() build one for the new tag
        // instead of reusing the previous card's.
        mfc = null;
    }

    @Override
    public TagTechnology getCardTech() {
        return mfc;
    }

    public void setWaterMoneySectors(ArrayMap<String, Integer> sectors) {
        waterMoneySectors = sectors;
    }

    /** Takes the M1 system key (keyType 4, 18 hex characters). */
    @Override
    public boolean setCardAuthKey(Bundle... authKey) {
        // Each bundle is checked in turn. A later valid key replaces an earlier one, and bundles
        // of another type or length are skipped without clearing a key already loaded.
        for (Bundle key : authKey) {
            if (key.getInt(CardInfo.KEY_CARD_AUTH_TYPE) == CardInfo.M1_AUTH_KEY
                    && key.getString(CardInfo.KEY_CARD_AUTH_VALUE, "").length() == 18) {
                arith.SetSysmeter(StringUtils.hexStringToByte(key.getString(CardInfo.KEY_CARD_AUTH_VALUE)));
                hasSystemKey = true;
            }
        }
        // True if this call or any earlier call has loaded a key, not only this one.
        return hasSystemKey;
    }

    // ---- sectors ----

    protected MifareClassic connect() throws IOException {
        if (tag == null) {
            throw new IOException("no card");
        }
        if (mfc == null) {
            mfc = MifareClassic.get(tag);
        }
        if (mfc == null) {
            // MifareClassic.get gives null for a tag without MIFARE Classic support.
            throw new IOException("not a M1 card");
        }
        if (!mfc.isConnected()) {
            mfc.connect();
        }
        return mfc;
    }

    private void login(int sector, int arithNum) throws IOException {
        if (!hasSystemKey) {
            throw new IOException("m1 system key not set");
        }
        byte[] cardKey = new byte[12];
        // V22_CalKey fills 12 bytes from the algorithm number and the UID; only bytes 6..11 are
        // used, as key B.
        arith.V22_CalKey(arithNum, tag.getId(), cardKey);
        // Every readBlock and writeBlock authenticates its sector here. That is what lets patch
        // and changeMoney write through mfc directly right after a readBlock on the same sector.
        if (!connect().authenticateSectorWithKeyB(sector, Arrays.copyOfRange(cardKey, 6, 12))) {
            throw new IOException("sector " + sector + " authentication failed");
        }
    }

    protected byte[] readBlock(int sector, int arithNum, int block) throws IOException {
        login(sector, arithNum);
        // Block is relative to the sector: sectorToBlock gives the sector's first absolute block,
        // e.g. sector 11 of a 1K card starts at block 44, so its block 2 is 46.
        return mfc.readBlock(mfc.sectorToBlock(sector) + block);
    }

    protected void writeBlock(int sector, int arithNum, int block, byte[] data) throws IOException {
        login(sector, arithNum);
        // Arrays.copyOf pads shorter data with zeros and drops bytes beyond 16, the size of an M1
        // block.
        mfc.writeBlock(mfc.sectorToBlock(sector) + block, Arrays.copyOf(data, 16));
    }

    private static int bigEndian(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Example: bytes 00 01 2C give 0x012C = 300.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static int littleEndian(byte[] data, int offset, int length) {
        int value = 0;
        // Walks from the last byte so the first byte ends lowest: bytes 10 27 00 give 0x002710 =
        // 10000.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static String text(byte[] data, int offset, int length) {
        int end = offset + length;
        // Trailing zero and space bytes are treated as padding; a field made only of padding
        // yields an empty string.
        while (end > offset && (data[end - 1] == 0 || data[end - 1] == ' ')) {
            end--;
        }
        return new String(data, offset, end - offset, GBK);
    }

    private byte[] cardNoBlock() throws IOException {
        return readBlock(CARD_NO_SECTOR, CARD_NO_ARITH, 2);
    }

    /** The sector and key algorithm of wallet packetNum, from the card-number sector; null if absent. */
    private int[] packet(int packetNum) throws IOException {
        // Descriptor bytes start at byte 7 of the card-number block, so packetNum must stay within
        // 0..8. Larger values index past the 16-byte block and throw
        // ArrayIndexOutOfBoundsException, not IOException.
        int descriptor = cardNoBlock()[7 + packetNum] & 0xFF;
        int type = descriptor >> 4;
        // The high nibble is the key algorithm and the low nibble the sector: descriptor 0x2C
        // gives {12, 2}. A high nibble of 0 or 0xF marks no wallet.
        return type == 0 || type == 0x0F ? null : new int[]{descriptor & 0x0F, type};
    }

    public boolean isPacketExist(int packetNum) {
        try {
            return packet(packetNum) != null;
        } catch (IOException e) {
            // Any card or authentication failure is reported the same way as a missing wallet.
            return false;
        }
    }

    // ---- reads ----

    @Override
    public int readCardInfo(CardInfo cardInfo) throws IOException {
        // Steps run in order on the same connection: card-number and person sectors, then gender,
        // then limits, then the wallet chosen by walletNo.
        readCardInfo2(cardInfo);
        byte[] person = readBlock(PERSON_SECTOR, CARD_NO_ARITH, 2);
        cardInfo.setGender(person[1]);
        byte[] rule = readBlock(RULE_SECTOR, RULE_ARITH, 0);
        // Single-transaction limit is in bytes 11..12 and the daily limit in 13..15, both low byte
        // first, as changeDealRule writes them.
        cardInfo.setsLimitMoney(littleEndian(rule, 11, 2));
        cardInfo.setdLimitMoney(littleEndian(rule, 13, 3));
        Bundle packet = new Bundle();
        // When the wallet is absent the code is -1 and the bundle stays empty, so getInt yields 0
        // for money and trade count.
        int code = readPacketInfo(packet);
        cardInfo.setCardMoney(packet.getInt(CardInfo.KEY_CARD_MONEY));
        cardInfo.setTradeCount(packet.getInt(CardInfo.KEY_CARD_TRADE_COUNT));
        return code;
    }

    @Override
    public int readCardInfo2(CardInfo cardInfo) throws IOException {
        byte[] cardNo = cardNoBlock();
        cardInfo.setDealNum(bigEndian(cardNo, 3, 3));
        cardInfo.setCardType(cardNo[6] & 0xFF);
        // Expiry bytes are binary year, month and day values, each printed with two digits after a
        // fixed "20"; updateCardExp writes them back the same way.
        cardInfo.setCardExp(String.format("20%02d%02d%02d", cardNo[0], cardNo[1], cardNo[2]));
        cardInfo.setPersonalNum(text(readBlock(PERSON_SECTOR, CARD_NO_ARITH, 0), 0, 16));
        // Sector 13 was authenticated by the readBlock just above, so its block 1 is read directly
        // without a second login.
        cardInfo.setName(text(mfc.readBlock(mfc.sectorToBlock(PERSON_SECTOR) + 1), 0, 16));
        cardInfo.setCardSerialNo(StringUtils.bytesToHexString(tag.getId()));
        return 0;
    }

    @Override
    public int readBasicInfo2(Bundle bundle) throws IOException {
        // Fills a scratch CardInfo and copies only the basic fields into the bundle; limits and
        // balance are not read here.
        CardInfo info = new CardInfo();
        readCardInfo2(info);
        bundle.putInt(CardInfo.KEY_DEAL_NUM, info.getDealNum());
        bundle.putString(CardInfo.KEY_CARD_EXP, info.getCardExp());
        bundle.putString(CardInfo.KEY_PERSONAL_NUM, info.getPersonalNum());
        bundle.putString(CardInfo.KEY_NAME, info.getName());
        bundle.putInt(CardInfo.KEY_CARD_TYPE, info.getCardType());
        return 0;
    }

    @Override
    public int readPacketInfo(Bundle packet) throws IOException {
        // The wallet comes from the walletNo field, so callers set that first.
        int[] wallet = packet(walletNo);
        if (wallet == null) {
            return -1;
        }
        byte[] data = readBlock(wallet[0], wallet[1], 2);
        packet.putInt(CardInfo.KEY_CARD_MONEY, littleEndian(data, 0, 3));
        // Balance is stored low byte first but the trade count high byte first; changeMoney writes
        // both the same way.
        packet.putInt(CardInfo.KEY_CARD_TRADE_COUNT, bigEndian(data, 3, 2));
        return 0;
    }

    @Override
    public int readMainPacketInfo2(Bundle mainPin) throws IOException {
        return readPacketInfo(mainPin);
    }

    @Override
    public int readOtherPacket(Bundle otherPacketPin) throws IOException {
        throw new IOException("this method do not support M1 card");
    }

    @Override
    public int readDealNo(Bundle dealNOPin) throws IOException {
        dealNOPin.putInt(CardInfo.KEY_DEAL_NUM, bigEndian(cardNoBlock(), 3, 3));
        return 0;
    }

    @Override
    public int readDealNoAndCardStatus(Bundle dealNoPin) throws IOException {
        readDealNo(dealNoPin);
        // Byte 0 of person block 2 is the status byte. writeBlackCardFlag sets it to 0 or 1 and
        // updateCardStatusBlack to markNumber; as a signed byte, values from 0x80 read as
        // negative.
        dealNoPin.putInt(CardInfo.KEY_CARD_STATUS, readBlock(PERSON_SECTOR, CARD_NO_ARITH, 2)[0]);
        return 0;
    }

    @Override
    public int readBlackCardFlag(Bundle blackPin) throws IOException {
        // Any nonzero status counts as blacklisted, including a markNumber written by
        // updateCardStatusBlack.
        blackPin.putBoolean(CardInfo.KEY_BLACK_CARD_FLAG, readBlock(PERSON_SECTOR, CARD_NO_ARITH, 2)[0] != 0);
        return 0;
    }

    @Override
    public int readShowCardNo(Bundle showCardNoPin) throws IOException {
        showCardNoPin.putString(CardInfo.KEY_PERSONAL_NUM, text(readBlock(PERSON_SECTOR, CARD_NO_ARITH, 0), 0, 16));
        return 0;
    }

    @Override
    public int readCardName(Bundle cardNamePin) throws IOException {
        cardNamePin.putString(CardInfo.KEY_NAME, text(readBlock(PERSON_SECTOR, CARD_NO_ARITH, 1), 0, 16));
        return 0;
    }

    @Override
    public int readCardType(Bundle cardTypePin) throws IOException {
        cardTypePin.putInt(CardInfo.KEY_CARD_TYPE, cardNoBlock()[6] & 0xFF);
        return 0;
    }

    @Override
    public int readCardExp(Bundle cardExpPin) throws IOException {
        byte[] cardNo = cardNoBlock();
        cardExpPin.putString(CardInfo.KEY_CARD_EXP, String.format("20%02d%02d%02d", cardNo[0], cardNo[1], cardNo[2]));
        return 0;
    }

    @Override
    public int readGender(Bundle genderPin) throws IOException {
        genderPin.putInt(CardInfo.KEY_GENDER, readBlock(PERSON_SECTOR, CARD_NO_ARITH, 2)[1]);
        return 0;
    }

    @Override
    public int readCardDegreeCode(Bundle readDegreePin) throws IOException {
        // Degree code is in bytes 2..3, high byte first, matching updateCardDegreeCode.
        readDegreePin.putInt(CardInfo.KEY_ID_CODE, bigEndian(readBlock(PERSON_SECTOR, CARD_NO_ARITH, 2), 2, 2));
        return 0;
    }

    /** An M1 card holds no id, bank card, or department fields. */
    @Override
    public int readCardIdNo(Bundle cardIdNopin) {
        return -1;
    }

    @Override
    public int readBankCardNo(Bundle bankCartPin) {
        return -1;
    }

    @Override
    public int readDeptCode(Bundle deptCodePin) {
        return -1;
    }

    @Override
    public int readDeptName(Bundle deptNamePin) {
        return -1;
    }

    @Override
    public int updateCardIdNo(String cardIdNo) {
        return -1;
    }

    @Override
    public int updateBankCardNo(String bankCardNo) {
        return -1;
    }

    @Override
    public int updateDeptCode(String departCode) {
        return -1;
    }

    @Override
    public int updateDeptName(String departName) {
        return -1;
    }

    @Override
    public int changeSubsidyStatus(int subsidyType, int subsidyId, int subsidyStatus) {
        return -1;
    }

    /** An M1 card needs no PSAM. */
    @Override
    public void closePsam() {
    }

    // ---- writes ----

    /** Rewrites bytes from offset of a block with value. */
    private int patch(int sector, int arithNum, int block, int offset, byte[] value) throws IOException {
        // readBlock authenticates the sector, so the write below needs no second login. Offset
        // plus value length must not exceed 16, or arraycopy throws.
        byte[] data = readBlock(sector, arithNum, block);
        System.arraycopy(value, 0, data, offset, value.length);
        mfc.writeBlock(mfc.sectorToBlock(sector) + block, data);
        return 0;
    }

    @Override
    public int writeBlackCardFlag(Bundle blackPin) throws IOException {
        boolean black = blackPin.getBoolean(CardInfo.KEY_BLACK_CARD_FLAG);
        return patch(PERSON_SECTOR, CARD_NO_ARITH, 2, 0, new byte[]{(byte) (black ? 1 : 0)});
    }

    @Override
    public int updateCardStatusBlack(int markNumber, String blackRuleCode) throws IOException {
        // Builds bytes 0..9 of person block 2: the status byte, the unchanged gender and
        // degree-code bytes 1..3, and six BCD bytes of blackRuleCode at 4..9.
        byte[] value = new byte[10];
        value[0] = (byte) markNumber;
        // arraycopy takes six bytes from the BCD form and throws if it is shorter.
        System.arraycopy(StringUtils.str2Bcd(blackRuleCode), 0, value, 4, 6);
        byte[] data = readBlock(PERSON_SECTOR, CARD_NO_ARITH, 2);
        // Gender and degree code are read back first so the 10-byte patch rewrites them with their
        // current values.
        value[1] = data[1];
        value[2] = data[2];
        value[3] = data[3];
        return patch(PERSON_SECTOR, CARD_NO_ARITH, 2, 0, value);
    }

    @Override
    public int updateCardGender(int gender) throws IOException {
        return patch(PERSON_SECTOR, CARD_NO_ARITH, 2, 1, new byte[]{(byte) gender});
    }

    @Override
    public int updateCardDegreeCode(int degreeCode) throws IOException {
        return patch(PERSON_SECTOR, CARD_NO_ARITH, 2, 2, new byte[]{(byte) (degreeCode >> 8), (byte) degreeCode});
    }

    @Override
    public int updateShowCardNo(String showCardNo) throws IOException {
        // GBK bytes are zero-padded or cut to 16 by writeBlock; text() trims the padding when read
        // back.
        writeBlock(PERSON_SECTOR, CARD_NO_ARITH, 0, showCardNo.getBytes(GBK));
        return 0;
    }

    @Override
    public int updateCardName(String name) throws IOException {
        writeBlock(PERSON_SECTOR, CARD_NO_ARITH, 1, name.getBytes(GBK));
        return 0;
    }

    @Override
    public int updateCardType(int type) throws IOException {
        return patch(CARD_NO_SECTOR, CARD_NO_ARITH, 2, 6, new byte[]{(byte) type});
    }

    @Override
    public int updateCardExp(String cardExp) throws IOException {
        // Expects at least 8 characters laid out as yyyyMMdd. The first two year digits are
        // skipped, because the card keeps a two-digit year.
        byte[] value = {(byte) Integer.parseInt(cardExp.substring(2, 4)), (byte) Integer.parseInt(cardExp.substring(4, 6)),
                (byte) Integer.parseInt(cardExp.substring(6, 8))};
        return patch(CARD_NO_SECTOR, CARD_NO_ARITH, 2, 0, value);
    }

    /** Each limit is 2 bytes, the daily one 3, both low byte first. */
    @Override
    public int changeDealRule(int eachLimit, int dailyLimit) throws IOException {
        // Example: eachLimit 5000 (0x1388) writes 88 13, and dailyLimit 100000 (0x0186A0) writes
        // A0 86 01. Higher bits are dropped.
        return patch(RULE_SECTOR, RULE_ARITH, 0, 11, new byte[]{(byte) eachLimit, (byte) (eachLimit >> 8),
                (byte) dailyLimit, (byte) (dailyLimit >> 8), (byte) (dailyLimit >> 16)});
    }

    // ---- PIN ----

    private byte[] storedPin(String pin) {
        // Rejects anything but exactly six digits before the card is touched.
        if (pin == null || !pin.matches("\\d{6}")) {
            throw new IllegalArgumentException("the password must be 6 digits");
        }
        byte[] value = StringUtils.str2Bcd(pin);
        byte[] uid = tag.getId();
        // The stored form XORs the first three BCD bytes with the first three UID bytes, so the
        // same PIN is stored differently on each card.
        for (int i = 0; i < 3; i++) {
            value[i] ^= uid[i];
        }
        return value;
    }

    /** 0 when the PIN is right, 1 when it is wrong. */
    @Override
    public int verifyPassword(String pin) throws IOException {
        byte[] expected = storedPin(pin);
        // Compares only bytes 0..2 of block 1; the rest of the block plays no part.
        return Arrays.equals(expected, Arrays.copyOf(readBlock(CARD_NO_SECTOR, CARD_NO_ARITH, 1), 3)) ? 0 : 1;
    }

    /** A wrong old PIN throws IllegalArgumentException; the card keeps no retry count. */
    @Override
    public int updateCardPassWord(String oldPws, String newPws) throws IOException {
        // The new PIN is checked and encoded first, so a malformed new PIN throws before the card
        // is read.
        byte[] newPin = storedPin(newPws);
        if (verifyPassword(oldPws) != 0) {
            throw new IllegalArgumentException("old password wrong");
        }
        // Only bytes 0..2 of block 1 are replaced.
        return patch(CARD_NO_SECTOR, CARD_NO_ARITH, 1, 0, newPin);
    }

    // ---- wallet ----

    @Override
    public int addMoney(int money) throws IOException {
        return changeMoney(walletNo, money);
    }

    @Override
    public int minusMoney(int money) throws IOException {
        // A positive amount becomes a debit in changeMoney.
        return changeMoney(walletNo, -money);
    }

    @Override
    public int writeMainPacketInfo2(Bundle mainPin) throws IOException {
        // Unlike addMoney, both the wallet and the signed amount in fen come from the bundle, and
        // walletNo is ignored.
        return changeMoney(mainPin.getInt(SmartCardController.PACKET_NUM), mainPin.getInt(SmartCardController.TRADE_MONEY_IN_FEN));
    }

    @Override
    public int writeOtherPacketAmount(Bundle bundle) throws IOException {
        return writeMainPacketInfo2(bundle);
    }

    /** Adds money (fen; negative takes) to a wallet, counts the trade and renews the CRC and the backup block. */
    private int changeMoney(int packetNum, int money) throws IOException {
        int[] wallet = packet(packetNum);
        if (wallet == null) {
            return -1;
        }
        byte[] data = readBlock(wallet[0], wallet[1], 2);
        // Example: balance 500 fen plus money -800 gives -300, so 0x9401 is returned and nothing
        // is written.
        int balance = littleEndian(data, 0, 3) + money;
        if (balance < 0) {
            return 0x9401;
        }
        // The count rises on credits and debits alike; 0xFFFF plus one is stored as 0.
        int count = bigEndian(data, 3, 2) + 1;
        data[0] = (byte) balance;
        data[1] = (byte) (balance >> 8);
        data[2] = (byte) (balance >> 16);
        data[3] = (byte) (count >> 8);
        data[4] = (byte) count;
        byte[] crc = new byte[2];
        // CRC16 covers bytes 0..13 after balance and count are updated, and goes into bytes 14..15
        // in the order calc_crc16 fills crc.
        arith.calc_crc16(14, data, crc);
        data[14] = crc[0];
        data[15] = crc[1];
        int first = mfc.sectorToBlock(wallet[0]);
        // Main block 2 is written before its backup block 0. Both writes rely on the
        // authentication done by readBlock above.
        mfc.writeBlock(first + 2, data);
        mfc.writeBlock(first, data);
        return 0;
    }
}
