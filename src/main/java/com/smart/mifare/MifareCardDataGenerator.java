/*
 * Derives Mifare sector login keys from a card number, and decodes or rewrites raw 16-byte block
 * data. Each result is returned as a JSON string whose resultCode is 0000 or 0001. A single shared
 * instance holds one Smart_Arith object: setSystemKey hands it the system key bytes, and that same
 * object then computes every 12-byte key pair and every block CRC. The key methods build a
 * MifareSectorDataBean that names a sector, a rule number and the six key bytes for A or B. The
 * request methods find blocks 0, 1 or 2 by number in the caller's list and read fixed byte
 * offsets; the write methods change the caller's arrays in place and then wrap them in a new
 * sector bean.
 */
package com.smart.mifare;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.smart.databean.JsonRespBean;
import com.smart.databean.MifareSectorDataBean;
import com.smart.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Mifare卡数据管理器(单例对象)。通过以下详细过程理解本类:<p>
 * 1-调用
 * {@link com.smart.mifare.MifareCardDataGenerator#setSystemKey(String)}
 * 设置系统密钥<p>
 * 2-通过
 * {@link com.smart.mifare.MifareCardDataGenerator#getCardNoAccessInfo(String)}
 * 方法获得卡号扇区权限<p>
 * 3-请求卡号数据<p>
 * 4-
 * {@link MifareCardDataGenerator#requestCardID(String, List)}
 * 解析卡号信息<p>
 * <p>
 * 其他卡权限信息获取,通过
 * {@link com.smart.mifare.MifareCardDataGenerator#getSectorAccessInfo(String, int, int)}
 * 方法获得。
 */
public class MifareCardDataGenerator {
    /**
     * These keys and codes are used in result objects built by hand with JsonObject; CODE_SUCCESS
     * and CODE_FAILED are also passed to JsonRespBean.
     */
    public static final String KEY_RESULT_CODE = "resultCode";
    public static final String KEY_RESULT_MSG = "resultMessage";
    public static final String CODE_SUCCESS = "0000";
    public static final String CODE_FAILED = "0001";
    /**
     * Key-type selectors that getSectorAccessInfo matches while ignoring case.
     */
    public static final String KEY_A = "A";
    public static final String KEY_B = "B";
    /**
     * One instance per generator, shared by every key and CRC calculation in this class.
     */
    private Smart_Arith arithTool;
    /**
     * Hex text last passed to setSystemKey; it stays null until that call.
     */
    private String systemKey;

    private MifareCardDataGenerator() {
        arithTool = new Smart_Arith();
    }

    private static MifareCardDataGenerator mInstance;

    /**
     * 单例对象
     *
     * @return MifareCardDataGenerator
     */
    public static MifareCardDataGenerator newInstance() {
        // The first call creates the instance, and every later call returns that same object.
        if (mInstance == null) {
            synchronized (MifareCardDataGenerator.class) {
                mInstance = new MifareCardDataGenerator();
            }
        }
        return mInstance;
    }


    public String getSystemKey() {
        return systemKey;
    }

    /**
     * 设置系统密钥
     *
     * @param systemKey 系统密钥
     */
    public void setSystemKey(String systemKey) {
        this.systemKey = systemKey;
        // hexStringToByte decodes the hex text, and the resulting bytes go to the shared arithTool
        // used by every later calculation.
        arithTool.SetSysmeter(StringUtils.hexStringToByte(systemKey));
    }

    /**
     * 计算扇区登录密钥
     *
     * @param metertype 计算器类型
     * @param cardId    卡号
     * @return 密钥
     */
    public byte[] calcSectorLoginKey(int metertype, String cardId) {
        // V22_CalKey fills this 12-byte buffer; getSectorAccessInfo treats bytes 0-5 as key A and
        // bytes 6-11 as key B.
        byte[] cardKey = new byte[12];
        arithTool.V22_CalKey(metertype, StringUtils.hexStringToByte(cardId), cardKey);
        return cardKey;
    }

    /**
     * 计算扇区登录密钥
     *
     * @param metertype 计算器类型
     * @param cardId    卡id
     * @param keyType   密钥类型
     * @return 密钥
     */
    public String calcSectorLoginKeyStr(int metertype, String cardId, int keyType) {
        // Returns all 12 bytes as hex, so the string holds 24 hex digits covering both keys.
        return StringUtils.bytesToHexString(calcSectorLoginKey(metertype, cardId));
    }

    /**
     * 获取卡号扇区信息
     *
     * @param cardId 卡号
     * @return 卡号扇区信息
     */
    MifareSectorDataBean getCardNoSectorAccessInfo(String cardId) {
        // Sector 11 with rule 23; through the three-argument overload, this uses key B.
        return getSectorAccessInfo(cardId, 11, 23);
    }

    /**
     * 根据内部秘钥卡号和计算器以及密钥类型，生成6字节的登录数组
     *
     * @param cardId      卡号，16进制字符串
     * @param sectorId    扇区
     * @param arithNumber 密钥索引。用于计算这个卡的所使用哪一个规则将密钥计算出来
     * @return 扇区信息
     */
    public MifareSectorDataBean getSectorAccessInfo(String cardId, int sectorId, int arithNumber) {
        // Defaults the key type to B.
        return getSectorAccessInfo(cardId, sectorId, arithNumber, KEY_B);
    }

    /**
     * 根据内部秘钥卡号和计算器以及密钥类型，生成6字节的登录数组
     *
     * @param cardId      卡号，16进制字符串
     * @param sectorId    扇区
     * @param arithNumber 密钥索引。用于计算这个卡的所使用哪一个规则将密钥计算出来
     * @param sectorKey   密钥类型 如”A” / ”B”.默认为B
     * @return 扇区信息
     */
    public MifareSectorDataBean getSectorAccessInfo(String cardId, int sectorId, int arithNumber, String sectorKey) {
        MifareSectorDataBean sectorBean = new MifareSectorDataBean(sectorId, arithNumber);
        // The key is computed from the rule number read back from the bean, not from the argument
        // directly.
        byte[] key = calcSectorLoginKey(sectorBean.getArithNum(), cardId);
        sectorBean.setKeyType(sectorKey);

        byte[] sectorKeyBytes = new byte[6];
        // B takes bytes 6-11 of the 12-byte result and A takes bytes 0-5, with case ignored. Any
        // other string leaves the six bytes unfilled, and a null sectorKey throws
        // NullPointerException here.
        if (sectorKey.equalsIgnoreCase(KEY_B)) {
            System.arraycopy(key, 6, sectorKeyBytes, 0, sectorKeyBytes.length);
        } else if (sectorKey.equalsIgnoreCase(KEY_A)) {
            System.arraycopy(key, 0, sectorKeyBytes, 0, sectorKeyBytes.length);
        }
        sectorBean.setAuthKeyArray(sectorKeyBytes);

        return sectorBean;
    }

    /**
     * 获取卡号扇区权限
     *
     * @param cardId 卡号字符串
     * @return json数据,包含卡号扇区权限
     */
    public String getCardNoAccessInfo(String cardId) {
        MifareSectorDataBean sectorBean = getCardNoSectorAccessInfo(cardId);
        // Only fields marked with @Expose in JsonRespBean and MifareSectorDataBean reach the
        // output.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JsonRespBean<MifareSectorDataBean> jsonRespBean = new JsonRespBean<>("0000");
        jsonRespBean.setRespObj(sectorBean);
        return gson.toJson(jsonRespBean);
    }

    /**
     * 解析获取的卡号数据
     *
     * @param cardId        卡号
     * @param blockDataBeen 卡块数据
     * @return json数据，包含卡基本信息和套餐信息
     */
    public String requestCardID(String cardId, List<MifareSectorDataBean.BlockDataBean> blockDataBeen) {
        JsonObject jsonObject = new JsonObject();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // 获取区块2的数据源
        byte[] sourceArray = null;
        // Takes the first block numbered 2 and stops, so any later duplicates are ignored.
        for (MifareSectorDataBean.BlockDataBean blockDatum : blockDataBeen) {
            if (blockDatum.getBlockNum() == 2) {
                sourceArray = blockDatum.getBlockDataArray();
                break;
            }
        }
        // 没找到区块2的数据，直接返回失败
        if (sourceArray == null) {
            jsonObject.addProperty(KEY_RESULT_CODE, CODE_FAILED);
            return gson.toJson(jsonObject);
        }
        jsonObject.addProperty(KEY_RESULT_CODE, CODE_SUCCESS);

        // 获取卡号，转高位在前
        byte[] cardIdArray = new byte[3];
        // The card number is bytes 3-5, read high byte first.
        System.arraycopy(sourceArray, 3, cardIdArray, 0, cardIdArray.length);

        int id = 0;
        for (int i = 0; i < cardIdArray.length; i++) {
            // Each byte is weighted by 256^(2-i); for example, bytes 01 02 03 give 65536 + 512 + 3
            // = 66051. Math.pow returns a double, and the compound += casts the sum back to int.
            id += ((cardIdArray[i] & 0xff) * Math.pow(0xff + 1, 2 - i));
        }

        // 获取卡类型
        int cardType = sourceArray[6] & 0xff;
        jsonObject.addProperty("cardID", id);
        jsonObject.addProperty("cardType", cardType);

        // 获取卡有效期
        byte[] dateArray = new byte[3];
        // Bytes 0-2 each become decimal digits after the prefix 20, padded to two digits. A byte
        // of 0x0A yields "10", so three bytes below 100 give an eight-character string, while a
        // byte of 100 or more adds a third digit.
        System.arraycopy(sourceArray, 0, dateArray, 0, dateArray.length);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(20);
        for (int i = 0; i < dateArray.length; i++) {
            stringBuilder.append(String.format("%02d", dateArray[i] & 0xff));
        }
        jsonObject.addProperty("validDate", stringBuilder.toString());

        // 获取套餐数据
        JsonArray packetInfo = new JsonArray();
        // Bytes 7-10 describe four packets, one byte each, numbered 0-3 in the output.
        for (int i = 0; i < 4; i++) {
            JsonObject childObj = new JsonObject();
            // The block byte is signed, so originValue ranges from -128 to 127, but the masks
            // still pick out the two nibbles. For example, 0x35 gives packetSector 5 and type 3.
            int originValue = sourceArray[7 + i];
            int index = originValue & 0x0f;
            int type = (originValue >> 4) & 0x0f;
            childObj.addProperty("packetNum", i);
            childObj.addProperty("packetSector", index);
            // 存在本套餐，则计算其登录密钥
            if (type != 0 && (originValue & 0xff) != 0xff) {
                byte[] origin = calcSectorLoginKey(type, cardId);
                childObj.addProperty("packetFlag", 1);
                childObj.addProperty("packetKey", StringUtils.bytesToHexString(origin));
            } else {
                childObj.addProperty("packetFlag", 0);
            }
            packetInfo.add(childObj);
        }
        jsonObject.add("packetInfo", packetInfo);

        return gson.toJson(jsonObject);
    }

    /**
     * Reads the balance and the use count from the first block numbered 2 in the list.
     */
    public String requestCardMoney(List<MifareSectorDataBean.BlockDataBean> blockDataBeen) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // 获取区块2的数据源
        byte[] sourceArray = null;
        for (MifareSectorDataBean.BlockDataBean blockDatum : blockDataBeen) {
            if (blockDatum.getBlockNum() == 2) {
                sourceArray = blockDatum.getBlockDataArray();
                break;
            }
        }

        JsonObject resultObj = new JsonObject();
        if (sourceArray != null) {
            // The count is bytes 3-4, high byte first; the balance is bytes 0-2, low byte first.
            // For example, 10 27 00 gives 0x10 + 0x27*256 = 16 + 9984 = 10000.
            int times = (sourceArray[3] & 0xff) * 256 + (sourceArray[4] & 0xff);
            int money = (sourceArray[0] & 0xff) + (sourceArray[1] & 0xff) * 256 + (sourceArray[2] & 0xff) * 256 * 256;
            resultObj.addProperty(KEY_RESULT_CODE, CODE_SUCCESS);
            resultObj.addProperty("cardTimes", times);
            resultObj.addProperty("cardMoney", money);
        } else {
            resultObj.addProperty(KEY_RESULT_CODE, CODE_FAILED);
        }
        return gson.toJson(resultObj);

    }

    public String requestAddMoney(int money, List<MifareSectorDataBean.BlockDataBean> blockDataBeen) {
        // 获取区块2和区块1的数据源
        byte[] sourceBlock2Array = null;
        byte[] sourceBlock1Array = null;
        // Unlike the read methods, this loop does not stop at a match, so if a block number
        // repeats, the last such block wins.
        for (MifareSectorDataBean.BlockDataBean blockDatum : blockDataBeen) {
            if (blockDatum.getBlockNum() == 2) {
                sourceBlock2Array = blockDatum.getBlockDataArray();
                continue;
            }
            if (blockDatum.getBlockNum() == 1) {
                sourceBlock1Array = blockDatum.getBlockDataArray();
            }
        }
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JsonRespBean<MifareSectorDataBean> respBean;
        if (sourceBlock2Array != null && sourceBlock1Array != null) {
            // changeMoneyAmount rewrites the caller's block-2 array itself, so the list passed in
            // also ends up holding the new bytes.
            byte[] addResultBytes = changeMoneyAmount(money, sourceBlock2Array);
            MifareSectorDataBean sectorDataBean = generatePacketSectorDataBean(sourceBlock1Array, addResultBytes);
            respBean = new JsonRespBean<>(CODE_SUCCESS);
            respBean.setRespObj(sectorDataBean);
        } else {
            respBean = new JsonRespBean<>(CODE_FAILED);
        }
        return gson.toJson(respBean);
    }

    /**
     * 修改金额，此方法会修改传入的参数值metaArray并返回此参数值
     *
     * @param money     变动金额，负数表示扣款
     * @param metaArray 区块2数据
     * @return 修改后的区块2数据，余额不足时返回null
     */
    private byte[] changeMoneyAmount(int money, byte[] metaArray) {
        // Uses the same layout as requestCardMoney: balance in bytes 0-2, low byte first, and
        // count in bytes 3-4, high byte first. The array needs at least 16 bytes for the CRC write
        // below.
        int cardMoney = (metaArray[0] & 0xff) + (metaArray[1] & 0xff) * 256 + (metaArray[2] & 0xff) * 256 * 256;
        int cardTime = (metaArray[3] & 0xff) * 256 + (metaArray[4] & 0xff);

        // 不允许金额变负
        if (money < 0 && Math.abs(money) > cardMoney) {
            return null;
        }
        cardMoney += money;
        // Splits the new balance back into three bytes, low byte first. For example, 70000 gives
        // highMoney 273, so byte 2 = 1, byte 1 = (byte) 273 = 17 and byte 0 = 70000 % 256 = 112;
        // then 112 + 17*256 + 65536 = 70000.
        int highMoney = cardMoney / 256;
        metaArray[2] = (byte) (highMoney / 256);
        metaArray[1] = (byte) highMoney;
        metaArray[0] = (byte) (cardMoney % 256);
        // 卡次数+1
        cardTime += 1;
        metaArray[4] = (byte) (cardTime % 256);
        cardTime /= 256;
        metaArray[3] = (byte) cardTime;

        // 修改checkCRC
        byte[] checkCRC = new byte[3];
        // calc_crc16 receives length 14 and the updated block, and its first two output bytes
        // replace bytes 14 and 15. The balance and count edits must therefore come first.
        arithTool.calc_crc16(14, metaArray, checkCRC);
        metaArray[14] = checkCRC[0];
        metaArray[15] = checkCRC[1];

        return metaArray;
    }

    public String requestDecMoney(int money, List<MifareSectorDataBean.BlockDataBean> blockDataBeen) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // A negative amount is rejected here, so the negation passed to changeMoneyAmount always
        // means a debit.
        if (money < 0) {
            return gson.toJson(new JsonRespBean<MifareSectorDataBean>(CODE_FAILED));
        }
        // 获取区块2和区块1的数据源
        byte[] sourceBlock2Array = null;
        byte[] sourceBlock1Array = null;
        // As in requestAddMoney, the last block with a given number wins.
        for (MifareSectorDataBean.BlockDataBean blockDatum : blockDataBeen) {
            if (blockDatum.getBlockNum() == 2) {
                sourceBlock2Array = blockDatum.getBlockDataArray();
                continue;
            }
            if (blockDatum.getBlockNum() == 1) {
                sourceBlock1Array = blockDatum.getBlockDataArray();
            }
        }
        JsonRespBean<MifareSectorDataBean> respBean;
        // changeMoneyAmount gives null when the amount is more than the balance.
        byte[] decBytes = sourceBlock2Array == null ? null : changeMoneyAmount(-money, sourceBlock2Array);
        if (decBytes != null) {
            // On success, the sector bean carries block 1 as it was read and the debited block 2.
            MifareSectorDataBean sectorDataBean = generatePacketSectorDataBean(sourceBlock1Array, decBytes);
            respBean = new JsonRespBean<>(CODE_SUCCESS);
            respBean.setRespObj(sectorDataBean);
        } else {
            respBean = new JsonRespBean<>(CODE_FAILED);
        }
        return gson.toJson(respBean);
    }

    /**
     * 生成消费写入扇区数据
     *
     * @param sector1Bytes 源区块1数据
     * @param sector2Bytes 源区块2数据
     * @return 包含区块0、1、2数据的扇区信息
     */
    private MifareSectorDataBean generatePacketSectorDataBean(byte[] sector1Bytes, byte[] sector2Bytes) {
        // Builds blocks 0, 1 and 2 in that order. Block 0 and block 2 share one array object, so a
        // later change to either one shows in both.
        MifareSectorDataBean sectorDataBean = new MifareSectorDataBean();
        MifareSectorDataBean.BlockDataBean block0 = new MifareSectorDataBean.BlockDataBean();
        block0.setBlockNum(0);
        block0.setBlockDataArray(sector2Bytes);
        MifareSectorDataBean.BlockDataBean block1 = new MifareSectorDataBean.BlockDataBean();
        block1.setBlockNum(1);
        block1.setBlockDataArray(sector1Bytes);
        MifareSectorDataBean.BlockDataBean block2 = new MifareSectorDataBean.BlockDataBean();
        block2.setBlockNum(2);
        block2.setBlockDataArray(sector2Bytes);
        sectorDataBean.getBlockDatas().add(block0);
        sectorDataBean.getBlockDatas().add(block1);
        sectorDataBean.getBlockDatas().add(block2);
        return sectorDataBean;
    }

    /**
     * Compares the first three bytes of block 1 with psw XOR cardId, byte by byte.
     */
    public String requestCardPSW(String cardId, List<MifareSectorDataBean.BlockDataBean> blockDataBeen, String psw) {
        JsonObject resultObj = new JsonObject();
        // 获取区块1数据源，里面有存储的密码
        byte[] sourceArray = null;
        for (MifareSectorDataBean.BlockDataBean blockDatum : blockDataBeen) {
            // The first block numbered 1 is used.
            if (blockDatum.getBlockNum() == 1) {
                sourceArray = blockDatum.getBlockDataArray();
                break;
            }
        }
        if (sourceArray == null) {
            resultObj.addProperty(KEY_RESULT_CODE, CODE_FAILED);
            return resultObj.toString();
        }
        // 将输入的密码做一个异或加密处理
        byte[] resultArray = new byte[3];
        byte[] originArray = new byte[3];
        System.arraycopy(sourceArray, 0, originArray, 0, originArray.length);
        byte[] keyArray = StringUtils.hexStringToByte(cardId);
        byte[] sourceBytes = StringUtils.hexStringToByte(psw);
        // psw and cardId must each decode to at least three bytes. For example, psw 123456 with a
        // card id starting 0A0B0C gives 18 3F 5A, which must equal bytes 0-2 of block 1 for
        // success.
        for (int i = 0; i < resultArray.length; i++) {
            resultArray[i] = (byte) (sourceBytes[i] ^ keyArray[i]);
        }
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        if (Arrays.equals(originArray, resultArray)) {
            resultObj.addProperty(KEY_RESULT_CODE, CODE_SUCCESS);
        } else {
            resultObj.addProperty(KEY_RESULT_CODE, CODE_FAILED);
        }
        return gson.toJson(resultObj);
    }

    public String getCardRuleAccessKey(String cardId) {
        // Key for sector 14 under rule 30, using key B through the three-argument overload; the
        // response is always a success.
        MifareSectorDataBean sectorBean = getSectorAccessInfo(cardId, 14, 30);
        JsonRespBean<MifareSectorDataBean> respBean = new JsonRespBean<>(CODE_SUCCESS);
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        respBean.setRespObj(sectorBean);
        return gson.toJson(respBean);
    }

    public String requestCardRuleInfo(String cardId, List<MifareSectorDataBean.BlockDataBean> blockDataBeen) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JsonObject resultObj = new JsonObject();
        // 获取区块0的数据源,读取区块0，获取里面消费限额信息
        byte[] sourceArray = null;
        // The limits come from the first block numbered 0.
        for (MifareSectorDataBean.BlockDataBean blockDatum : blockDataBeen) {
            if (blockDatum.getBlockNum() == 0) {
                sourceArray = blockDatum.getBlockDataArray();
                break;
            }
        }
        if (sourceArray != null) {
            byte[] ruleArray = new byte[5];
            System.arraycopy(sourceArray, 11, ruleArray, 0, ruleArray.length);
            resultObj.addProperty(KEY_RESULT_CODE, CODE_SUCCESS);
            // Bytes 11-12 hold the single-payment limit and bytes 13-15 the daily limit, each low
            // byte first. For example, E8 03 gives 0xE8 + 3*256 = 1000.
            int oneMoneyLimit = (ruleArray[0] & 0xff) + (ruleArray[1] & 0xff) * 256;
            int dayMoneyLimit = (ruleArray[2] & 0xff) + (ruleArray[3] & 0xff) * 256 + (ruleArray[4] & 0xff) * 256 * 256;
            resultObj.addProperty("oneTimeLimit", oneMoneyLimit);
            resultObj.addProperty("dayLimit", dayMoneyLimit);
        } else {
            resultObj.addProperty(KEY_RESULT_CODE, CODE_FAILED);
        }
        return gson.toJson(resultObj);
    }

    /**
     * 修改区块0的限额信息
     *
     * @param cardId         卡id
     * @param blockDataBeen  要修改的扇区块
     * @param oneLimit       单次消费限额
     * @param onedayTimeSave 单日累计消费限额
     */
    public String requestWriteRuleInfo(String cardId, List<MifareSectorDataBean.BlockDataBean> blockDataBeen, int oneLimit,
                                       int onedayTimeSave) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // 获取区块0、1、2数据源
        byte[] block0Array = null, block1Array = null, block2Array = null;
        // The last block with a given number wins, because each match continues the loop rather
        // than breaking out of it.
        for (MifareSectorDataBean.BlockDataBean blockDatum : blockDataBeen) {
            if (blockDatum.getBlockNum() == 0) {
                block0Array = blockDatum.getBlockDataArray();
                continue;
            }
            if (blockDatum.getBlockNum() == 1) {
                block1Array = blockDatum.getBlockDataArray();
                continue;
            }
            if (blockDatum.getBlockNum() == 2) {
                block2Array = blockDatum.getBlockDataArray();
            }
        }
        JsonRespBean<MifareSectorDataBean> respBean;
        // Only block 0 is required. Blocks 1 and 2 go into the result as found in the list, or as
        // null if absent.
        if (block0Array != null) {
            // 装载消费限额数据到源块数据中
            int highBytes = onedayTimeSave / 256;
            block0Array[15] = (byte) (highBytes / 256);
            block0Array[14] = (byte) highBytes;
            block0Array[13] = (byte) (onedayTimeSave % 256);
            // The single-payment limit takes two bytes, low byte first. For example, 1000 gives
            // byte 11 = 232 and byte 12 = 3.
            block0Array[12] = (byte) (oneLimit / 256);
            block0Array[11] = (byte) (oneLimit % 256);

            MifareSectorDataBean sectorDataBean = new MifareSectorDataBean();
            MifareSectorDataBean.BlockDataBean blockDataBean0 = new MifareSectorDataBean.BlockDataBean();
            blockDataBean0.setBlockNum(0);
            blockDataBean0.setBlockDataArray(block0Array);
            MifareSectorDataBean.BlockDataBean blockDataBean1 = new MifareSectorDataBean.BlockDataBean();
            blockDataBean1.setBlockNum(1);
            blockDataBean1.setBlockDataArray(block1Array);
            MifareSectorDataBean.BlockDataBean blockDataBean2 = new MifareSectorDataBean.BlockDataBean();
            blockDataBean2.setBlockNum(2);
            blockDataBean2.setBlockDataArray(block2Array);
            sectorDataBean.getBlockDatas().add(blockDataBean0);
            sectorDataBean.getBlockDatas().add(blockDataBean1);
            sectorDataBean.getBlockDatas().add(blockDataBean2);
            respBean = new JsonRespBean<>(CODE_SUCCESS);
            respBean.setRespObj(sectorDataBean);
        } else {
            respBean = new JsonRespBean<>(CODE_FAILED);
        }
        return gson.toJson(respBean);
    }
}
