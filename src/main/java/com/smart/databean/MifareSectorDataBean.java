/*
 * Describes one M1 sector for JSON exchange: its number, its login key type and hex key, and its
 * blocks' data. arithNum lacks @Expose and is set only by the two-argument constructor, so it is
 * left out whenever Gson requires that annotation. Each BlockDataBean keeps a hex string and a
 * byte array in step: setting either one updates or clears the other, and the array is decoded
 * from the hex on first read.
 */
package com.smart.databean;

import com.google.gson.annotations.Expose;
import com.smart.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * M1卡扇区：扇区号、登录密钥类型与十六进制密钥、扇区内各块数据
 */
public class MifareSectorDataBean {
    @Expose
    private int sectorNo;
    @Expose
    private String keyType;
    @Expose
    private String keyData;
    @Expose
    private List<BlockDataBean> blockDatas = new ArrayList<>();
    private int arithNum;

    public MifareSectorDataBean() {
    }

    public MifareSectorDataBean(int sectorNo, int arithNum) {
        this.sectorNo = sectorNo;
        this.arithNum = arithNum;
    }

    public int getSectorNo() {
        return sectorNo;
    }

    public int getArithNum() {
        return arithNum;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getKeyData() {
        return keyData;
    }

    /** 6字节登录密钥，以十六进制存入keyData */
    public void setAuthKeyArray(byte[] authKey) {
        keyData = StringUtils.bytesToHexString(authKey);
    }

    public List<BlockDataBean> getBlockDatas() {
        return blockDatas;
    }

    @Override
    public String toString() {
        return "sectorNo=" + sectorNo + ", keyType=" + keyType + ", blockDatas=" + blockDatas;
    }

    /**
     * 块数据：JSON中为十六进制blockData，字节数组与其保持一致
     */
    public static class BlockDataBean {
        @Expose
        private int blockNum;
        @Expose
        private String blockData;
        /**
         * transient keeps the cached array out of Gson, so after parsing it stays null until
         * getBlockDataArray decodes blockData.
         */
        private transient byte[] blockDataArray;

        public int getBlockNum() {
            return blockNum;
        }

        public void setBlockNum(int blockNum) {
            this.blockNum = blockNum;
        }

        public void setBlockData(String blockData) {
            this.blockData = blockData;
            // Clearing the cache forces the next getBlockDataArray to decode the new hex.
            blockDataArray = null;
        }

        public byte[] getBlockDataArray() {
            if (blockDataArray == null && blockData != null) {
                blockDataArray = StringUtils.hexStringToByte(blockData);
            }
            return blockDataArray;
        }

        public void setBlockDataArray(byte[] blockDataArray) {
            this.blockDataArray = blockDataArray;
            // A null array clears the hex as well, so both forms stay empty together.
            blockData = blockDataArray == null ? null : StringUtils.bytesToHexString(blockDataArray);
        }

        @Override
        public String toString() {
            return blockNum + ":" + blockData;
        }
    }
}
