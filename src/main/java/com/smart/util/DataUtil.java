/*
 * Static helpers that convert between hex text, byte arrays, BCD digit strings and integers for
 * card data, and compute an 8-byte MAC by passing a zero-filled 8-byte array, the data and a key
 * to SmartDes.Cal_MAK. The hex and BCD methods work in nibbles: each byte is two characters, high
 * nibble first. No method keeps state; initTime builds on parseHexStrToArray, and the others stand
 * alone.
 */
package com.smart.util;

import com.smart.loadmoney.SmartDes;

public class DataUtil {

    /**
     * @param strIn 十六进制
     * @return 二进制
     */
    public static byte[] parseHexStrToArray(String strIn) {
        // 两个字符表示一个字节,所以字节数组长度是字符串长度除2
        int iLen = strIn.length() / 2;
        // The length rounds down, so an odd-length input drops its last character; "1aF0" gives
        // {0x1A, 0xF0}.
        byte[] arrOut = new byte[iLen];
        char[] arrB2 = strIn.toCharArray();
        for (int i = 0; i < iLen; i++) {
            // Hex digits of either case map; other chars give -1 from indexOf, which as a byte is
            // 0xFF and corrupts the result.
            byte b0 = toByte((arrB2[i * 2]));
            byte b1 = toByte((arrB2[i * 2 + 1]));
            // The first character fills the high nibble: '1' and 'a' give (1 << 4) | 10 = 0x1A.
            arrOut[i] = (byte) ((b0 << 4) | b1);
        }
        return arrOut;
    }

    private static byte toByte(char charChar) {
        final String HEX_CHAR_TABLE = "0123456789ABCDEF";
        // Case is folded before the lookup, so the table needs only upper-case letters, and the
        // index found is the nibble value.
        byte byteChar = (byte) (HEX_CHAR_TABLE.indexOf(Character.toUpperCase(charChar)));
        return byteChar;
    }

    /**
     * @param arrB 二进制
     * @return 十六进制
     */
    public static String parseArrayToHexStr(byte[] arrB) {
        int iLen = arrB.length;
        // 每个byte用两个字符才能表示，所以字符串的长度是数组长度的两倍
        StringBuffer sb = new StringBuffer(arrB.length);
        for (int i = 0; i < iLen; i++) {
            // Java bytes are signed, so 0xFF arrives as -1; adding 256 gives 255, which prints as
            // "FF".
            int intTmp = arrB[i];
            // 把负数转换为正数
            while (intTmp < 0) {
                intTmp = intTmp + 256;
            }
            // 小于0F的数需要在前面补0
            if (intTmp < 16) {
                sb.append("0");
            }
            // toString with radix 16 writes lower case, so upper-casing keeps the output in the
            // same form toByte reads; 5 becomes "05" and 171 becomes "AB".
            sb.append(Integer.toString(intTmp, 16).toUpperCase());
        }
        return sb.toString();
    }

    public static byte[] parseStrToArray(String src) {
        byte[] output = null;
        // The output size comes from the character count while the loop uses the default-charset
        // byte count; for ASCII hex text they match, so "1A" gives {0x1A}.
        output = new byte[src.length() / 2];
        byte[] atsBytes = src.getBytes();
        for (int i = 0; i < (atsBytes.length / 2); i++) {
            output[i] = uniteBytes(atsBytes[2 * i], atsBytes[2 * i + 1]);
        }
        return output;
    }

    private static byte uniteBytes(byte src0, byte src1) {
        // Each byte is read as one hex digit through Byte.decode("0x" + digit); a non-hex
        // character makes decode throw NumberFormatException to the caller.
        byte _b0 = Byte.decode("0x" + new String(new byte[]{src0}))
                .byteValue();
        // Shifting can pass 127: '8' gives 0x80, which the cast keeps as -128, the same bit
        // pattern.
        _b0 = (byte) (_b0 << 4);
        byte _b1 = Byte.decode("0x" + new String(new byte[]{src1}))
                .byteValue();
        byte ret = (byte) (_b0 ^ _b1);
        return ret;
    }

    public static byte[] initTime(String src) {
        byte[] time = parseHexStrToArray(src);
        for (int i = 0; i < time.length; i++) {
            // Each byte's hex digits are reread as a decimal number: "2359" yields 0x23 and 0x59,
            // whose texts "23" and "59" decode to 23 and 59. A byte with a digit a–f makes
            // Byte.decode throw NumberFormatException.
            String t = Integer.toHexString(time[i] & 0xFF);

            time[i] = Byte.decode(t);
        }
        return time;
    }

    /***
     * 获取mac
     */
    public static byte[] getMAC(byte[] data, byte[] key) {
        // t is the 8-byte buffer passed last to Cal_MAK and then returned; k is an 8-byte zeroed
        // array passed first, along with the full data length.
        byte[] t = new byte[8];
        byte[] k = new byte[8];
        for (int i = 0; i < k.length; i++) {
            k[i] = 0x00;
        }
        SmartDes.Cal_MAK(k, data, data.length, key, t);
        return t;
    }

    /**
     * 将 byte array 转换成 int，支持大端（高字节在前）解析和小端（高字节在后）解析
     *
     * @param mode   false - 小端模式，true - 大端模式
     */
    public static int parseIntegerFromByteArray(byte[] intBuf, boolean mode) {
        // Summing in double handles any array length; the final (int) cast clamps sums above
        // Integer.MAX_VALUE to that value. Null or empty input returns 0.
        double result = 0;
        if (intBuf != null) {

            // 小端模式
            if (!mode) {
                for (int i = 0; i < intBuf.length; i++) {
                    // Little-endian: byte i weighs 256^i, so {0x02, 0x01} gives 2 + 1*256 = 258.
                    result += (double) (intBuf[i] & 0xFF)
                            * Math.pow(256.0, i);
                }
            } else {
                for (int i = 0; i < intBuf.length; ++i) {
                    // Big-endian: the first byte weighs most, so {0x01, 0x02} gives 1*256 + 2 =
                    // 258.
                    result += Math.pow(256.0, intBuf.length - 1 - i)
                            * (double) (intBuf[i] & 0xFF);
                }
            }
        }
        return (int) result;
    }

    /**
     * 将 int 装换为 byte array 输出，支持大端（高字节在前）模式和小端（高字节在后）模式
     */
    public static byte[] splitIntegerToByteArray(int source, boolean mode, int length) {
        byte[] ret = new byte[length];
        try {
            if (!mode) {
                for (int i = 0; i < ret.length; i++) {
                    if (i == 0) {
                        // Index 0 gets the lowest byte: for source 258 and length 2, 258 % 256 =
                        // 2.
                        ret[i] = (byte) (source % 256);
                    } else {
                        // The division is done in double, and the cast truncates and keeps the low
                        // 8 bits: 258 / 256.0 = 1.0078 becomes 1, giving {0x02, 0x01}.
                        ret[i] = (byte) (source / Math.pow(256.0, i));
                    }
                }
            } else {
                for (int i = 0; i < ret.length; i++) {
                    if (i == (ret.length - 1)) {
                        // The last index gets the lowest byte, mirroring the branch above: 258
                        // with length 2 gives {0x01, 0x02}.
                        ret[i] = (byte) (source % 256);
                    } else {
                        ret[i] = (byte) (source / Math.pow(256.0,
                                (ret.length - 1 - i)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * BCD转字符串
     */
    public static String bcd2Str(byte[] bytes) {
        StringBuffer temp = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Each nibble is appended as a decimal number, so a nibble above 9 adds two
            // characters: 0x1A gives "110".
            temp.append((byte) ((bytes[i] & 0xf0) >>> 4));
            temp.append((byte) (bytes[i] & 0x0f));
        }
        // Only one leading '0' is removed: {0x01, 0x23} gives "0123" and then "123", while {0x00,
        // 0x12} gives "012". An empty array throws StringIndexOutOfBoundsException from
        // substring(0, 1).
        return temp.toString().substring(0, 1).equalsIgnoreCase("0") ? temp.toString().substring(1) : temp.toString();
    }



    /**
     * Runs the same steps as bcd2Str and gives the same string for every input.
     */
    public static String bcd2Str1(byte[] bytes){
        StringBuffer temp=new StringBuffer(bytes.length*2);
        for (int i = 0; i < bytes.length; i++) {
            temp.append((byte)((bytes[i]&0xf0)>>>4));   // 右移4位后，再与0x0f相与，得到高4位的值
            temp.append((byte)(bytes[i]&0x0f));         // 先与0x0f相与，得到低4位的值
        }
        return temp.toString().substring(0,1).equalsIgnoreCase("0")?temp.toString().substring(1):temp.toString();
    }


    /**
     * BCD转十六进制字符串
     */
    public static String bcd2PaddedStr(byte[] bytes) {
        char temp[] = new char[bytes.length * 2], val;

        for (int i = 0; i < bytes.length; i++) {
            // Unlike bcd2Str, each nibble becomes one hex character and leading zeros stay: {0x0A,
            // 0x12} gives "0A12".
            val = (char) (((bytes[i] & 0xf0) >> 4) & 0x0f);
            temp[i * 2] = (char) (val > 9 ? val + 'A' - 10 : val + '0');

            val = (char) (bytes[i] & 0x0f);
            temp[i * 2 + 1] = (char) (val > 9 ? val + 'A' - 10 : val + '0');
        }
        return new String(temp);
    }


    /**
     * 把16进制字符串转换成字节数组
     */
    public static byte[] str2Bcd(String asc) {
        int len = asc.length();
        int mod = len % 2;

        if (mod != 0) {
            // An odd-length input gets a leading '0', so "abc" is read as "0abc" and gives {0x0A,
            // 0xBC}.
            asc = "0" + asc;
            len = asc.length();
        }

        byte abt[] = new byte[len];
        if (len >= 2) {
            len = len / 2;
        }
        byte bbt[] = new byte[len];
        abt = asc.getBytes();
        int j, k;

        for (int p = 0; p < asc.length() / 2; p++) {
            //先尝试0-9, a-z 再尝试 A-Z
            if ((abt[2 * p] >= '0') && (abt[2 * p] <= '9')) {
                j = abt[2 * p] - '0';
            } else if ((abt[2 * p] >= 'a') && (abt[2 * p] <= 'z')) {
                j = abt[2 * p] - 'a' + 0x0a;
            } else {
                j = abt[2 * p] - 'A' + 0x0a;
            }


            if ((abt[2 * p + 1] >= '0') && (abt[2 * p + 1] <= '9')) {
                k = abt[2 * p + 1] - '0';
            } else if ((abt[2 * p + 1] >= 'a') && (abt[2 * p + 1] <= 'z')) {
                k = abt[2 * p + 1] - 'a' + 0x0a;
            } else {
                k = abt[2 * p + 1] - 'A' + 0x0a;
            }

            // The first character of each pair becomes the high nibble: "1F" gives (1 << 4) + 15 =
            // 0x1F. An empty string returns an empty array.
            int a = (j << 4) + k;
            byte b = (byte) a;
            bbt[p] = b;
        }
        return bbt;
    }
}
