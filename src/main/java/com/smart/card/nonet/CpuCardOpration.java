/*
 * Maps every field of the wallet card onto a {short file id, offset, length} triple. read issues
 * READ BINARY for a triple and strips the status word, while write sends a protected UPDATE BINARY
 * whose MAC the PSAM computes from a fresh card challenge. The public read methods throw
 * IOException when a file read fails and otherwise return 0. Writes, PIN commands and money
 * commands instead return 0 or the card's status word. All commands share the tag set by setTag
 * and an IsoDep link that is opened lazily and reused until a failed answer closes it. Anything
 * that writes or moves money needs a PSAM from setPsam first.
 */
package com.smart.card.nonet;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.util.Log;

import com.smart.psamcard.IPsamManager;
import com.smart.psamcard.SmartNoPsamImpl;
import com.smart.util.DataUtil;
import com.smart.utils.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

/**
 * CPU卡（电子钱包应用DF03）的读写：APDU经IsoDep发送，金额与维护操作的MAC由PSAM计算。
 * <pre>
 * 文件（短文件标识，READ BINARY 00B0，带MAC的UPDATE BINARY 04D6）:
 *   0x15 基本信息: 应用序列号8 | 交易号4 | 有效期BCD4(yyyyMMdd) | 卡类型1 | 黑名单标志1 | 个人编号20 | 状态时间BCD6
 *   0x16 持卡人:   姓名20(GBK) | 性别1 | 证件号18 | 学历代码2 | 银行卡号19 | 部门代码10 | 部门名称30(GBK)
 *   0x17 限额:     单笔4 | 单日4
 *   0x18 其他钱包: 余额4 | 次数2
 *   0x19 主钱包计数(只读): 消费次数2 | 充值次数2
 * 主钱包: GET BALANCE 805C，圈存 8050/8052，消费 8050/8054；PIN: 校验0020，修改805E。
 * </pre>
 */
public class CpuCardOpration implements SmartCardCommonInterface {
    private static final String TAG = "CpuCardOpration";
    /**
     * All text fields are encoded as GBK, where a Chinese character takes two bytes, so the
     * 20-byte NAME holds ten of them.
     */
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * SELECT by file identifier (00 A4 00 00 02): 3F00 is the master file and DF03 the wallet
     * application. No method in this class sends either command.
     */
    public static final byte[] UC_MF = StringUtils.hexStringToByte("00A40000023F00");
    public static final byte[] UC_DF03 = StringUtils.hexStringToByte("00A4000002DF03");

    /** {short file id, offset, length} of each field. */
    static final int[] APP_SERIAL = {0x15, 0, 8}, DEAL_NUM = {0x15, 8, 4}, CARD_EXP = {0x15, 12, 4},
            CARD_TYPE = {0x15, 16, 1}, BLACK_FLAG = {0x15, 17, 1}, PERSONAL_NUM = {0x15, 18, 20},
            STATUS_TIME = {0x15, 38, 6}, NAME = {0x16, 0, 20}, GENDER = {0x16, 20, 1}, ID_NO = {0x16, 21, 18},
            DEGREE_CODE = {0x16, 39, 2}, BANK_NO = {0x16, 41, 19}, DEPT_CODE = {0x16, 60, 10},
            DEPT_NAME = {0x16, 70, 30}, LIMITS = {0x17, 0, 8}, OTHER_PACKET = {0x18, 0, 6}, COUNTS = {0x19, 0, 4};

    /**
     * Kept equal to whether a PSAM is set. Callers read it, but this class only writes it.
     */
    public boolean needPsam;
    private IPsamManager psam;
    private Tag tag;
    private IsoDep isoDep;

    public void setPsam(IPsamManager psamManager) {
        psam = psamManager;
        // Setting a PSAM also resets it, and passing null clears the PSAM that write and trade
        // depend on.
        needPsam = psamManager != null;
        if (psam != null) {
            psam.reset();
        }
    }

    @Override
    public void closePsam() {
        if (psam != null) {
            psam.close();
        }
    }

    @Override
    public void setTag(Tag tag) {
        // The old IsoDep is dropped, so the next command builds and connects one for the new tag.
        this.tag = tag;
        isoDep = null;
    }

    @Override
    public TagTechnology getCardTech() {
        return isoDep;
    }

    /** Sends an APDU to the card; the answer ends with the status word. */
    public byte[] directToCPU(byte[] apdu) throws IOException {
        if (tag == null) {
            throw new IOException("no card");
        }
        if (isoDep == null) {
            // IsoDep.get returns null for a tag without ISO-DEP. The null is not cached, so each
            // command asks again.
            isoDep = IsoDep.get(tag);
        }
        if (isoDep == null) {
            return new byte[]{0x6A, (byte) 0x82};   // not a CPU card: no such application
        }
        if (!isoDep.isConnected()) {
            // The link is opened only once and stays open for the following commands.
            isoDep.connect();
        }
        return isoDep.transceive(apdu);
    }

    public boolean isOperationDone(byte[] resp) {
        // Two bytes are the minimum for a status word, so null and short answers count as
        // failures.
        return resp != null && resp.length >= 2 && status(resp) == 0x9000;
    }

    /** Closes the link after a failed answer; returns whether the answer was a success. */
    public boolean closeIfNotOk(byte[] resp) {
        boolean done = isOperationDone(resp);
        // Clearing the field makes the next directToCPU reconnect from the tag.
        if (!done && isoDep != null) {
            try {
                isoDep.close();
            } catch (IOException e) {
                Log.w(TAG, "closeIfNotOk: " + e.getMessage());
            }
            isoDep = null;
        }
        return done;
    }

    private static int status(byte[] resp) {
        // The last two bytes are read as a big-endian word. For example, ...90 00 gives 0x9000 and
        // 6A 82 gives 0x6A82.
        return ((resp[resp.length - 2] & 0xFF) << 8) | (resp[resp.length - 1] & 0xFF);
    }

    @Override
    public boolean setCardAuthKey(Bundle... authKey) {
        // Only a SmartNoPsamImpl accepts card keys. With any other PSAM, or none, this returns
        // false.
        return psam instanceof SmartNoPsamImpl && ((SmartNoPsamImpl) psam).setCardAuthKey(authKey);
    }

    // ---- files ----

    private byte[] read(int[] field) throws IOException {
        // P1 = 0x80 | SFI selects the file by its short id, P2 is the offset and Le the length.
        // NAME {0x16, 0, 20} becomes 00 B0 96 00 14.
        byte[] resp = directToCPU(new byte[]{0x00, (byte) 0xB0, (byte) (0x80 | field[0]), (byte) field[1], (byte) field[2]});
        if (!isOperationDone(resp)) {
            throw new IOException("read file " + Integer.toHexString(field[0]) + " failed, sw=" + Integer.toHexString(status(resp)));
        }
        // The status word is removed, so the result has exactly the field's length.
        return Arrays.copyOf(resp, resp.length - 2);
    }

    /** UPDATE BINARY with the maintain MAC over the command, keyed by the card's application serial. */
    private int write(int[] field, byte[] value) throws IOException {
        // A PSAM is required for maintenance writes.
        if (psam == null) {
            throw new IOException("no psam for maintain mac");
        }
        // The serial is read again on every write instead of being cached, so the MAC always
        // matches the card currently on the reader.
        byte[] serial = read(APP_SERIAL);
        // GET CHALLENGE asks for 4 random bytes, which the card then expects the MAC to be
        // computed with.
        byte[] random = directToCPU(StringUtils.hexStringToByte("0084000004"));
        if (!isOperationDone(random)) {
            // When the challenge fails, the status word is returned and nothing is written.
            return status(random);
        }
        // Lc counts the 4 MAC bytes appended later. The value is cut or zero-padded to the field
        // length, so DEGREE_CODE {0x16, 39, 2} gives 04 D6 96 27 06 plus 2 data bytes.
        byte[] command = ByteBuffer.allocate(5 + field[2]).put((byte) 0x04).put((byte) 0xD6).put((byte) (0x80 | field[0]))
                .put((byte) field[1]).put((byte) (field[2] + 4)).put(Arrays.copyOf(value, field[2])).array();
        // copyOf(random, 4) drops the status word from the challenge answer.
        byte[] mac = psam.calcMaintainMac(Arrays.copyOf(random, 4), serial, command);
        // Only the first 4 bytes of the PSAM MAC are sent, so the command is the header and data
        // followed by the MAC.
        byte[] resp = directToCPU(ByteBuffer.allocate(command.length + 4).put(command).put(mac, 0, 4).array());
        return isOperationDone(resp) ? 0 : status(resp);
    }

    /**
     * Trailing zero bytes and spaces are trimmed, so the zero padding added by write disappears. A
     * field that is all padding reads as "".
     */
    private String text(int[] field, Charset charset) throws IOException {
        byte[] data = read(field);
        int end = data.length;
        while (end > 0 && (data[end - 1] == 0 || data[end - 1] == ' ')) {
            end--;
        }
        return new String(data, 0, end, charset);
    }

    private int number(int[] field) throws IOException {
        return DataUtil.parseIntegerFromByteArray(read(field), true);
    }

    private int writeText(int[] field, String value, Charset charset) throws IOException {
        return write(field, value.getBytes(charset));
    }

    private int writeNumber(int[] field, int value) throws IOException {
        // The integer is split to exactly the field's byte count.
        return write(field, DataUtil.splitIntegerToByteArray(value, true, field[2]));
    }

    // ---- reads ----

    @Override
    public int readCardInfo(CardInfo cardInfo) throws IOException {
        // The basic fields are read first. Any failed file read throws before the wallet is read.
        readCardInfo2(cardInfo);
        cardInfo.setGender(number(GENDER));
        cardInfo.setIdNum(text(ID_NO, GBK));
        cardInfo.setBankNum(text(BANK_NO, GBK));
        cardInfo.setDeptCode(text(DEPT_CODE, GBK));
        cardInfo.setDeptName(text(DEPT_NAME, GBK));
        byte[] limits = read(LIMITS);
        cardInfo.setsLimitMoney(DataUtil.parseIntegerFromByteArray(Arrays.copyOfRange(limits, 0, 4), true));
        cardInfo.setdLimitMoney(DataUtil.parseIntegerFromByteArray(Arrays.copyOfRange(limits, 4, 8), true));
        // When reading the balance fails, the bundle stays empty, so money and trade count are set
        // to 0 and the status word is returned.
        Bundle packet = new Bundle();
        int code = readPacketInfo(packet);
        cardInfo.setCardMoney(packet.getInt(CardInfo.KEY_CARD_MONEY));
        cardInfo.setTradeCount(packet.getInt(CardInfo.KEY_CARD_TRADE_COUNT));
        return code;
    }

    @Override
    public int readCardInfo2(CardInfo cardInfo) throws IOException {
        cardInfo.setDealNum(number(DEAL_NUM));
        cardInfo.setPersonalNum(text(PERSONAL_NUM, GBK));
        cardInfo.setName(text(NAME, GBK));
        cardInfo.setCardExp(DataUtil.bcd2PaddedStr(read(CARD_EXP)));
        cardInfo.setCardType(number(CARD_TYPE));
        // The serial is the tag's UID in hex, not data from a file.
        cardInfo.setCardSerialNo(StringUtils.bytesToHexString(tag.getId()));
        return 0;
    }

    @Override
    public int readBasicInfo2(Bundle bundle) throws IOException {
        bundle.putInt(CardInfo.KEY_DEAL_NUM, number(DEAL_NUM));
        bundle.putString(CardInfo.KEY_CARD_EXP, DataUtil.bcd2PaddedStr(read(CARD_EXP)));
        bundle.putString(CardInfo.KEY_PERSONAL_NUM, text(PERSONAL_NUM, GBK));
        bundle.putString(CardInfo.KEY_NAME, text(NAME, GBK));
        bundle.putInt(CardInfo.KEY_CARD_TYPE, number(CARD_TYPE));
        return 0;
    }

    @Override
    public int readPacketInfo(Bundle packet) throws IOException {
        // GET BALANCE with P2 = 02 for the wallet and Le 4. The answer is a 4-byte balance
        // followed by the status word.
        byte[] resp = directToCPU(StringUtils.hexStringToByte("805C000204"));
        if (!isOperationDone(resp)) {
            return status(resp);
        }
        byte[] counts = read(COUNTS);
        int minus = DataUtil.parseIntegerFromByteArray(Arrays.copyOfRange(counts, 0, 2), true);
        int add = DataUtil.parseIntegerFromByteArray(Arrays.copyOfRange(counts, 2, 4), true);
        packet.putInt(CardInfo.KEY_CARD_MONEY, DataUtil.parseIntegerFromByteArray(Arrays.copyOf(resp, 4), true));
        packet.putInt(CardInfo.KEY_CARD_MINUS_MONEY_COUNT, minus);
        packet.putInt(CardInfo.KEY_CARD_ADD_MONEY_COUNT, add);
        // The trade count is the sum of the two counters. For example, 12 purchases and 3 loads
        // give 15.
        packet.putInt(CardInfo.KEY_CARD_TRADE_COUNT, minus + add);
        return 0;
    }

    @Override
    public int readMainPacketInfo2(Bundle mainPin) throws IOException {
        // The main-wallet read uses the same keys as readPacketInfo.
        return readPacketInfo(mainPin);
    }

    @Override
    public int readOtherPacket(Bundle otherPacketPin) throws IOException {
        // The first 4 bytes are the balance and the next 2 the use count, the same layout
        // writeOtherPacketAmount writes.
        byte[] packet = read(OTHER_PACKET);
        otherPacketPin.putInt(CardInfo.KEY_CARD_MONEY, DataUtil.parseIntegerFromByteArray(Arrays.copyOf(packet, 4), true));
        otherPacketPin.putInt(CardInfo.KEY_CARD_TRADE_COUNT, DataUtil.parseIntegerFromByteArray(Arrays.copyOfRange(packet, 4, 6), true));
        return 0;
    }

    @Override
    public int readDealNo(Bundle dealNOPin) throws IOException {
        dealNOPin.putInt(CardInfo.KEY_DEAL_NUM, number(DEAL_NUM));
        return 0;
    }

    @Override
    public int readDealNoAndCardStatus(Bundle dealNoPin) throws IOException {
        readDealNo(dealNoPin);
        // The card status is the raw blacklist-flag byte, not a boolean.
        dealNoPin.putInt(CardInfo.KEY_CARD_STATUS, number(BLACK_FLAG));
        return 0;
    }

    @Override
    public int readBlackCardFlag(Bundle blackPin) throws IOException {
        // Any nonzero flag counts as blacklisted.
        blackPin.putBoolean(CardInfo.KEY_BLACK_CARD_FLAG, number(BLACK_FLAG) != 0);
        return 0;
    }

    @Override
    public int readShowCardNo(Bundle showCardNoPin) throws IOException {
        showCardNoPin.putString(CardInfo.KEY_PERSONAL_NUM, text(PERSONAL_NUM, GBK));
        return 0;
    }

    @Override
    public int readCardName(Bundle cardNamePin) throws IOException {
        cardNamePin.putString(CardInfo.KEY_NAME, text(NAME, GBK));
        return 0;
    }

    @Override
    public int readCardType(Bundle cardTypePin) throws IOException {
        cardTypePin.putInt(CardInfo.KEY_CARD_TYPE, number(CARD_TYPE));
        return 0;
    }

    @Override
    public int readCardExp(Bundle cardExpPin) throws IOException {
        cardExpPin.putString(CardInfo.KEY_CARD_EXP, DataUtil.bcd2PaddedStr(read(CARD_EXP)));
        return 0;
    }

    @Override
    public int readGender(Bundle genderPin) throws IOException {
        genderPin.putInt(CardInfo.KEY_GENDER, number(GENDER));
        return 0;
    }

    @Override
    public int readCardIdNo(Bundle cardIdNopin) throws IOException {
        cardIdNopin.putString(CardInfo.KEY_ID_NUM, text(ID_NO, GBK));
        return 0;
    }

    @Override
    public int readCardDegreeCode(Bundle readDegreePin) throws IOException {
        readDegreePin.putInt(CardInfo.KEY_ID_CODE, number(DEGREE_CODE));
        return 0;
    }

    @Override
    public int readBankCardNo(Bundle bankCartPin) throws IOException {
        bankCartPin.putString(CardInfo.KEY_BANK_NUM, text(BANK_NO, GBK));
        return 0;
    }

    @Override
    public int readDeptCode(Bundle deptCodePin) throws IOException {
        deptCodePin.putString(CardInfo.KEY_CARD_DEPT_CODE, text(DEPT_CODE, GBK));
        return 0;
    }

    @Override
    public int readDeptName(Bundle deptNamePin) throws IOException {
        deptNamePin.putString(CardInfo.KEY_CARD_DEPT_NAME, text(DEPT_NAME, GBK));
        return 0;
    }

    // ---- maintenance writes ----

    @Override
    public int writeBlackCardFlag(Bundle blackPin) throws IOException {
        boolean black = blackPin.getBoolean(CardInfo.KEY_BLACK_CARD_FLAG);
        // The flag is stored as 1 or 0 in its one-byte field.
        return writeNumber(BLACK_FLAG, black ? 1 : 0);
    }

    @Override
    public int updateCardStatusBlack(int markNumber, String blackRuleCode) throws IOException {
        // The flag is written before the status time. If the first write fails, its status word is
        // returned and the time is not written.
        int code = writeNumber(BLACK_FLAG, markNumber);
        // The code is written as BCD into the 6-byte STATUS_TIME, so 12 digits fill the field
        // exactly. write cuts anything longer and zero-pads anything shorter.
        return code != 0 ? code : write(STATUS_TIME, StringUtils.str2Bcd(blackRuleCode));
    }

    @Override
    public int changeDealRule(int eachLimit, int dailyLimit) throws IOException {
        // ByteBuffer is big-endian, so an eachLimit of 5000 is stored as 00 00 13 88 in the first
        // four bytes and the daily limit in the last four.
        return write(LIMITS, ByteBuffer.allocate(8).putInt(eachLimit).putInt(dailyLimit).array());
    }

    @Override
    public int updateShowCardNo(String showCardNo) throws IOException {
        // A value longer than the field is cut to its byte length, which can split a two-byte GBK
        // character. Shorter values are zero-padded.
        return writeText(PERSONAL_NUM, showCardNo, GBK);
    }

    @Override
    public int updateCardName(String name) throws IOException {
        return writeText(NAME, name, GBK);
    }

    @Override
    public int updateCardIdNo(String cardIdNo) throws IOException {
        return writeText(ID_NO, cardIdNo, GBK);
    }

    @Override
    public int updateBankCardNo(String bankCardNo) throws IOException {
        return writeText(BANK_NO, bankCardNo, GBK);
    }

    @Override
    public int updateDeptCode(String departCode) throws IOException {
        return writeText(DEPT_CODE, departCode, GBK);
    }

    @Override
    public int updateDeptName(String departName) throws IOException {
        return writeText(DEPT_NAME, departName, GBK);
    }

    @Override
    public int updateCardExp(String cardExp) throws IOException {
        // Stored as 4 BCD bytes, so "20301231" becomes 20 30 12 31.
        return write(CARD_EXP, StringUtils.str2Bcd(cardExp));
    }

    @Override
    public int updateCardGender(int gender) throws IOException {
        return writeNumber(GENDER, gender);
    }

    @Override
    public int updateCardType(int type) throws IOException {
        return writeNumber(CARD_TYPE, type);
    }

    @Override
    public int updateCardDegreeCode(int degreeCode) throws IOException {
        return writeNumber(DEGREE_CODE, degreeCode);
    }

    /** The card has no subsidy file. */
    @Override
    public int changeSubsidyStatus(int subsidyType, int subsidyId, int subsidyStatus) {
        // This is -1, a value no status word takes, and the card is not contacted.
        return -1;
    }

    // ---- PIN ----

    private static byte[] pinBytes(String pin) {
        // Exactly six digits give three BCD bytes. For example, "123456" becomes 12 34 56.
        if (pin == null || !pin.matches("\\d{6}")) {
            throw new IllegalArgumentException("the password must be 6 digits");
        }
        return StringUtils.str2Bcd(pin);
    }

    /** 0 when the PIN is right; else the card's status word (63Cx: x tries left, 6983: locked). */
    @Override
    public int verifyPassword(String pin) throws IOException {
        // VERIFY header 00 20 00 00 03 followed by the 3 PIN bytes, 8 bytes in total.
        byte[] resp = directToCPU(ByteBuffer.allocate(8).put(StringUtils.hexStringToByte("0020000003")).put(pinBytes(pin)).array());
        return isOperationDone(resp) ? 0 : status(resp);
    }

    /** A wrong old PIN throws CpuVerifyCardException with the tries left. */
    @Override
    public int updateCardPassWord(String oldPws, String newPws) throws IOException {
        // 80 5E 01 00 07, then the old PIN (3 bytes), an FF separator and the new PIN (3 bytes),
        // 12 bytes in total.
        byte[] command = ByteBuffer.allocate(12).put(StringUtils.hexStringToByte("805E010007")).put(pinBytes(oldPws))
                .put((byte) 0xFF).put(pinBytes(newPws)).array();
        byte[] resp = directToCPU(command);
        int sw = status(resp);
        // A 63Cx answer throws with x, so 63C2 reports 2 tries left. Any other non-9000 word, such
        // as 6983, is returned.
        if ((sw & 0xFFF0) == 0x63C0) {
            throw new CpuVerifyCardException(sw & 0x0F);
        }
        return sw == 0x9000 ? 0 : sw;
    }

    // ---- wallet ----

    @Override
    public int addMoney(int money) throws IOException {
        return trade(true, money);
    }

    @Override
    public int minusMoney(int money) throws IOException {
        return trade(false, money);
    }

    /**
     * A load (initialize for load 8050 00, credit 8052 with MAC2) or a purchase (initialize for
     * purchase 8050 01, debit 8054 with MAC1), the MAC from the PSAM's session key.
     */
    private int trade(boolean isLoad, int money) throws IOException {
        // A PSAM is required for both the MAC and the terminal number.
        if (psam == null) {
            throw new IOException("no psam for money mac");
        }
        byte[] serial = read(APP_SERIAL);
        // The trade time is set before the MAC is computed, so the MAC and the later time bytes
        // come from the same moment.
        psam.setTradeTime(new Date());
        // 80 50 with P1 00 for a load or 01 for a purchase, P2 02, and Lc 0B. The data is key
        // index 01, a 4-byte amount and the PSAM device number, and Le is 10 or 0F. The 17-byte
        // buffer is only filled exactly when the device number has 6 bytes.
        byte[] init = ByteBuffer.allocate(17).put((byte) 0x80).put((byte) 0x50).put((byte) (isLoad ? 0x00 : 0x01))
                .put((byte) 0x02).put((byte) 0x0B).put((byte) 0x01).putInt(money).put(psam.getPsamDeviceNo())
                .put((byte) (isLoad ? 0x10 : 0x0F)).array();
        byte[] resp = directToCPU(init);
        if (!isOperationDone(resp)) {
            return status(resp);
        }
        // Bytes 4 and 5 of the initialize answer are the card's transaction counter, which goes
        // into the MAC.
        byte[] seq = Arrays.copyOfRange(resp, 4, 6);
        // The two answers have different layouts: the card random is at bytes 8 to 11 after a load
        // initialize and at 11 to 14 after a purchase initialize.
        byte[] random = isLoad ? Arrays.copyOfRange(resp, 8, 12) : Arrays.copyOfRange(resp, 11, 15);
        byte[] mac = psam.calcMoneyMac(isLoad, serial, random, seq, psam.getCalcMoneyMacCmd(isLoad, money));
        byte[] time = psam.getTradeTimeArray();
        byte[] finish = isLoad
                ? ByteBuffer.allocate(17).put(StringUtils.hexStringToByte("805200000B")).put(time).put(mac, 0, 4).put((byte) 0x04).array()
                : ByteBuffer.allocate(21).put(StringUtils.hexStringToByte("805401000F"))
                .putInt((int) (System.currentTimeMillis() / 1000)).put(time)
                .put(mac, 0, 4).put((byte) 0x08).array();
        resp = directToCPU(finish);
        return isOperationDone(resp) ? 0 : status(resp);
    }

    @Override
    public int writeMainPacketInfo2(Bundle mainPin) throws IOException {
        int money = mainPin.getInt(SmartCardController.TRADE_MONEY_IN_FEN);
        // The sign picks the operation: 500 loads 500, -500 is a purchase of 500, and 0 goes to
        // addMoney.
        return money >= 0 ? addMoney(money) : minusMoney(-money);
    }

    @Override
    public int writeOtherPacketAmount(Bundle bundle) throws IOException {
        Bundle packet = new Bundle();
        readOtherPacket(packet);
        // Both values are read from the bundles. For example, a balance of 300 and a delta of -500
        // give -200.
        int balance = packet.getInt(CardInfo.KEY_CARD_MONEY) + bundle.getInt(SmartCardController.TRADE_MONEY_IN_FEN);
        if (balance < 0) {
            // A negative result returns 0x9401 and nothing is written.
            return 0x9401;
        }
        // Writes the 4-byte big-endian balance and the use count plus one as 2 bytes, so a count
        // of 7 becomes 8.
        return write(OTHER_PACKET, ByteBuffer.allocate(6).putInt(balance)
                .putShort((short) (packet.getInt(CardInfo.KEY_CARD_TRADE_COUNT) + 1)).array());
    }
}
