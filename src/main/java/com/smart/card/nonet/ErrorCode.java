/*
 * Maps numeric codes to Chinese user-facing messages in two separate schemes. getErrorDescription
 * covers the four application codes declared as constants. getResultCodeMessage turns a card
 * response code into hexadecimal text and looks that text up. Both are stateless static lookups
 * that never return null, and unmatched input gets a fallback message.
 */
package com.smart.card.nonet;

public class ErrorCode {

    //黑名单版本过期
    public static final int BLEAK_LIST_VALID=1000;
    //卡片有效期已过
    public static final int CARD_EXP = 1001;
    //卡片类型不正确
    public static final int CARD_TYPE = 1002;
    //卡片已挂失
    public static final int CARD_LOST = 1003;

    /**
     * Codes outside the four constants are not rejected: they fall to the default branch, which
     * embeds the number, so 42 gives "unknown error [42]".
     */
    public static String getErrorDescription(int errorCode){
        String errorDescription = null;
        switch(errorCode){
            case BLEAK_LIST_VALID:
                errorDescription = "黑名单版本已过期";
                break;
            case CARD_EXP:
                errorDescription = "卡片有效期已过";
                break;
            case CARD_TYPE:
                errorDescription = "卡片类型不正确";
                break;
            case CARD_LOST:
                errorDescription = "卡片已挂失";
                break;
            default:
                errorDescription = "unknown error [" + errorCode +"]";
                break;
        }
        return errorDescription;
    }

    /**
     * 通过16进制返回码获取错误描述
     */
    public static String getResultCodeMessage(int resultCode) {
        String errorMessage = null;
        // Integer.toHexString drops leading zeros and renders negative values as eight digits, so
        // only values that print as exactly four hex digits can match the keys below. Upper-casing
        // is required because keys such as 6A80 use capital letters.
        String errorCode = Integer.toHexString(resultCode).toUpperCase();

        if (errorCode.equals("6981")) {
            errorMessage = "命令与文字结构不符合";
        } else if (errorCode.equals("6982")) {
            errorMessage = "不满足安全状态";
        } else if (errorCode.equals("6983")) {
            errorMessage = "密钥被锁死";
        } else if (errorCode.equals("6985")) {
            errorMessage = "使用条件不满足";
        } else if (errorCode.equals("6987")) {
            errorMessage = "无安全报文";
        } else if (errorCode.equals("6988")) {
            errorMessage = "安全报文数据不正确";
        } else if (errorCode.equals("6A80")) {
            errorMessage = "数据域参数错误";
        } else if (errorCode.equals("6A81")) {
            errorMessage = "功能不支持或卡中无MF或卡片已锁定";
        } else if (errorCode.equals("6A82")) {
            errorMessage = "文件找不到";
        } else if (errorCode.equals("6A83")) {
            errorMessage = "记录找不到";
        } else if (errorCode.equals("6A84")) {
            errorMessage = "文件无足够空间";
        } else if (errorCode.equals("6A86")) {
            errorMessage = "参数P1 P2 错误";
        } else if (errorCode.equals("6A88")) {
            errorMessage = "密钥未找到";
        } else if (errorCode.equals("6B00")) {
            errorMessage = "在到达Le/Lc字节之前文件结束，偏移量错误";
        } else if (errorCode.length() == 4 && errorCode.startsWith("6C")) {
            errorMessage = "Le错误";
        } else if (errorCode.equals("6E00")) {
            errorMessage = "无效的CLA";
        } else if (errorCode.equals("6F00")) {
            errorMessage = "数据无效";
        } else if (errorCode.equals("9302")) {
            errorMessage = "MAC错误";
        } else if (errorCode.equals("9303")) {
            errorMessage = "应用已被锁定";
        } else if (errorCode.equals("9401")) {
            errorMessage = "金额不足";
        } else if (errorCode.equals("9403")) {
            errorMessage = "密钥未找到";
        } else if (errorCode.equals("9406")) {
            errorMessage = "所需的MAC不可用";
        } else {
            // Remaining codes containing 63C carry a count in the fourth hex digit, which is
            // parsed and shown. For example, 0x63C2 gives "63C2", substring(3, 4) is "2", and the
            // message reports 2 remaining tries.
            if (errorCode.contains("63C")) {
                int cishu = Integer.parseInt(errorCode.substring(3, 4), 16);
                errorMessage = "密码错误，还可试用" + cishu + "次";
            } else {
                errorMessage = "未知错误";
            }
        }
        return errorMessage;
    }
}
