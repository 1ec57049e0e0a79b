package com.smart.card.nonet;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;

/**
 * 电子钱包接口封装
 *
 */
public interface SmartCardCommonInterface {
    /**
     * Hands the discovered NFC tag to the implementation. setTag declares no exception, while the
     * read and write calls all declare IOException, so a card that has left the field is reported
     * by those calls. Return codes do not share one convention. readCardInfo fails with 1, most
     * others with -1, and readCardInfo2 returns a positive count of wrong PIN entries, so check
     * each result against its own method's rule.
     */
    void setTag(Tag tag);

    /**
     * TagTechnology is Closeable. Nothing declared here says whether the caller or the
     * implementation closes the connection this returns.
     */
    TagTechnology getCardTech() throws IOException;

    /**
     * 设置卡片密钥
     *
     * @param authKey 新发卡时，不用设置密钥，调用不起作用
     * @return 处理成功则设置的密钥，并返回true,否则，不设置密钥，并返回false
     */
    boolean setCardAuthKey(Bundle... authKey);

    /**
     * *****************************重要**************************
     * 读取卡片除金额字段，所有字段的属性定义以及值。
     * <p>
     *
     * @return 错误码。0正常，1失败。
     */
    int readCardInfo(CardInfo cardInfo) throws IOException;

    /**
     * 读取卡片[所有]字段的属性信息,不必进行密码校验
     *
     * @return 错误码。-1失败。0密码未校验，大于0表示当前密码输错次数。
     */
    int readCardInfo2(CardInfo cardInfo) throws IOException;

    /**
     * 读取应用包信息[不包括金额]
     * 说明：读取应用包信息[不包括金额]，比如序列、交易价格、余额上限等。不包括各类补贴，电量等。
     * <p>
     * 错误码：-1表示失败，0表示成功。
     * <p>
     * 用到该函数前，需要先调用 setCardAuthKey 函数定义密钥。
     *
     * @param packet 序列号+卡类型+版本号+管理卡标志+启用否+
     * 有效期+卡有效次数+卡累计次数+发行机构+发行机构编号+卡余额上限+消费时段+脱机消费交易次数+卡内允许透支额度+小电额度+超额电额度+消费交易单价+当前密钥顺序号
     */
    int readPacketInfo(Bundle packet) throws IOException;

    /**
     * 读取主包信息
     * 参数说明：数据缓冲区。
     * 主要字段如下：第1-20字节卡号，第21-28字节卡有效期。
     * <p>
     * 错误码：-1表示失败，0表示成功。
     * <p>
     *
     * @param mainPin 数据缓冲区
     * 补贴1，补贴2，补贴3，补贴4，补贴5，补贴6，补贴7，补贴8，补贴9 // total 13Byte
     * 补贴累积交易次数  //补贴汇总交易次数 2Byte
     * 上次补贴时间    //YYMMDDHHmmss static 6Byte
     * 补贴有效期      //yyyymmdd static 4Byte
     * 单次交易上限
     * 累计交易上限
     */
    int readMainPacketInfo2(Bundle mainPin) throws IOException;

    /**
     * 读取其他包金额
     * <p>
     * 说明：读取其他包金额，比如补贴，电量等。参数说明：数据缓冲区
     * <p>
     * 错误码：-1表示失败，0表示成功。返回补贴1，补贴2，补贴3，补贴4，补贴5，补贴6,补贴7，补贴8，补贴9,超额电量单价，可超额度电量，超额度，单次消费限额，累计消费限额。
     */
    int readOtherPacket(Bundle otherPacketPin) throws IOException;
    /**
     * 写入主包信息
     * 说明：只有写入期间不断电才能确保数据写入，否则返回失败。
     * 输入符号 参数说明 类型 范围 单位
     * 补贴1 补贴类型等  // total 13  Byte
     * 补贴2
     * 补贴3
     * 补贴4
     * 补贴5
     * 补贴6
     * 补贴7
     * 补贴8
     * 补贴9
     * 补贴累积交易次数       //补贴汇总交易次数2 Byte
     * 上次补贴时间           //  YYMMDDHHMMss 6 Byte
     * 次月清零的补贴类型      //1 Byte
     * 补贴有效期           //4 Byte  Yyyymmdd
     * 单次补贴交易上限    // Byte
     * 补贴累计交易上限    //Byte
     */
    int writeMainPacketInfo2(Bundle mainPin) throws IOException;

    /**
     * 改变交易参数：改变交易规则。
     * @param pinNumber 操作员PIN
     * @param ruleNumber （1 byte） 说明：自定义交易规则编号
     * @throws IOException 卡片未找到,操作错误
     */
    int changeDealRule(int pinNumber,int ruleNumber) throws IOException ;

    /**
     * 修改管理员编号
     */
    int updateCardIdNo(String cardIdNo) throws IOException;

    /**
     * 修改姓名
     */
    int updateCardName(String name) throws IOException;

    /**
     * 修改学号 show card_no
     */
    int updateShowCardNo(String showCardNo) throws IOException;

    /**
     * 修改单位编号
     */
    int updateDeptCode(String departCode) throws IOException;

    /**
     * 修改单位名称
     */
    int updateDeptName(String departName) throws IOException;

    /**
     * 修改过期时间
     */
    int updateCardExp(String cardExp) throws IOException;

    /**
     * 修改性别
     */
    int updateCardGender(int gender)throws IOException;

    /**
     * 修改卡类型
     */
    int updateCardType(int type)throws IOException;

    /**
     * 修改银行卡卡号。
     */
    int updateBankCardNo(String bankCardNo)throws IOException;

    /**
     * 修改学历代码
     */
    int updateCardDegreeCode(int degreeCode)throws IOException;

    /**
     * 修改密码
     */
    int updateCardPassWord(String oldPws, String newPws) throws IOException, IllegalArgumentException;

    /**
     * PIN码验证
     * 请使用默认的mApduQueue
     */
    int verifyPassword(String pin) throws IOException, IllegalArgumentException;


    /**
     * 写入黑名单标识或解除
     */
    int writeBlackCardFlag(Bundle blackPin) throws IOException;

    /**
     * 读取黑名单标识
     */
    int readBlackCardFlag(Bundle blackPin) throws IOException;

    /**
     * 读取交易次序号，用于日志记录
     */
    int readDealNo(Bundle dealNOPin) throws IOException;

    /**
     * 卡片学历代码
     */
    int readCardDegreeCode(Bundle readDegreePin) throws IOException;

    /**
     * 展示卡号
     */
    int readShowCardNo(Bundle showCardNoPin) throws IOException;

    /**
     * 单位编号
     */
    int readDeptCode(Bundle deptCodePin) throws IOException;

    /**
     * 单位名称
     */
    int readDeptName(Bundle deptNamePin) throws IOException;

    /**
     * 管理员编号
     */
    int readCardIdNo(Bundle cardIdNopin) throws IOException;

    /**
     * 管理员姓名
     */
    int readCardName(Bundle cardNamePin) throws IOException;

    /**
     * 性别
     */
    int readGender(Bundle genderPin) throws IOException;

    /**
     * 优惠补贴开启状态
     *
     * @param subsidyType   操作员PIN
     * @param subsidyId     补贴序号
     * @param subsidyStatus 补贴状态:0-关闭，1-开启
     * @return 0 成功，-1 失败
     * @throws IOException 卡片未找到,操作错误
     */
    int changeSubsidyStatus(int subsidyType, int subsidyId, int subsidyStatus) throws IOException;

    /**
     * 修改卡片黑名单状态
     */
    int updateCardStatusBlack(int markNumber, String blackRuleCode) throws IOException;
    /**
     * 充消数据包 注意先调用readPacketInfo读取数据顺序号为7
     */
    int addMoney(int money) throws IOException;

    /**
     * Debit counterpart of addMoney, taking a separate call instead of a signed amount. Only
     * writeOtherPacketAmount states a unit (fen, negative to deduct), and that note covers the
     * other-packet amount only.
     */
    int minusMoney(int money) throws IOException;

    /**
     * 读取交易次序号、卡状态、电表状态信息。
     */
    /**
     * 其他钱包金额变动：tradeMoney（分，负数为扣减）
     */
    int writeOtherPacketAmount(Bundle bundle) throws IOException;

    /**
     * Reads the deal sequence number together with card status and meter status, as the comment
     * block above writeOtherPacketAmount describes. Use it instead of readDealNo when the status
     * fields are needed in the same pass.
     */
    int readDealNoAndCardStatus(Bundle dealNoPin) throws IOException;

    /**
     * 读取旧卡绑定的银行卡号
     */
    int readBankCardNo(Bundle bankCartPin) throws IOException;

    /**
     * 读取卡类型
     */
    int readCardType(Bundle cardTypePin) throws IOException;

    /**
     * 读取卡有效期
     */
    int readCardExp(Bundle cardExpPin) throws IOException;
    /**
     * 读取基本信息(补贴1-9,补贴累计交易次数,上次补贴时间,次月清零的补贴类型,补贴有效期,单次补贴交易上限,补贴累计交易上限)
     */
    int readBasicInfo2(Bundle basicInfoPin)throws IOException;

    /**
     * 关闭SAM卡
     */
    void closePsam();

}
