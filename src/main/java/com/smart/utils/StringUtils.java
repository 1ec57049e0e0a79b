/*
 * Converts between hex strings, BCD and byte arrays. Hex encoding and BCD packing are delegated to
 * DataUtil, while hex decoding is done here.
 */
package com.smart.utils;

import com.smart.util.DataUtil;

/**
 * 十六进制、BCD与字节数组的转换
 */
public class StringUtils {

    /**
     * 字节数组转大写十六进制字符串，每字节两位，无分隔符
     */
    public static String bytesToHexString(byte[] src) {
        return DataUtil.parseArrayToHexStr(src);
    }

    /**
     * 十六进制字符串（大小写均可）转字节数组；非十六进制字符不抛异常，得到的字节无意义
     */
    public static byte[] hexStringToByte(String hex) {
        // An odd-length string loses its last character. For example, "ab0C" gives the bytes AB
        // 0C.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return result;
    }

    public static byte[] HexString2Bytes(String hex) {
        return hexStringToByte(hex);
    }

    /**
     * 数字串转压缩BCD，奇数位前补0，如"123456"转为12 34 56
     */
    public static byte[] str2Bcd(String digits) {
        return DataUtil.str2Bcd(digits);
    }
}
