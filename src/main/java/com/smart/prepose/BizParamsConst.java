/*
 * Declares a fixed set of named constants for device keys, operator and customer data, wallet
 * counts and limits, flow sequence numbers and login state; each constant carries only its name
 * and ordinal.
 */
package com.smart.prepose;

public enum  BizParamsConst {
    MPK,
    MLK,
    MANK,
    AUTH_KEY,

    OPERATOR,
    OPERATOR_PIN,
    CUSTOMER,
    MCN,//电子钱包数量
    WALLET_NUM,//电子钱包编号
    BLACK_LIST_VERSION,//黑名单版本号
    WALLET_MAX_LIMIT,//最大余额
    WALLET_MIN_LIMIT,//最小余额
    ADMIN_PWD,
    DEVICE_REG_NUM,//设备注册编号
    MERCHANT_ORG_CODE,//商户机构代码
    WATER_PACKET_NUM_1,//主钱包流水顺序号
    WATER_PACKET_NUM_2,
    WATER_PACKET_NUM_3,
    WATER_PACKET_NUM_4,
    SP_IS_LOGIN,
    SP_USER_DETAIL_INFO,
    SP_USER_INFO_STR,
    PERSON_ID,
    FUNCTION_JSON_STR
}
