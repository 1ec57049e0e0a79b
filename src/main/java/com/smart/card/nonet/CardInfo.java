/*
 * Serializable holder for one card's values, set and read through plain getters and setters. The
 * string constants are the JSON key names for card data, and the int constants are fixed key
 * numbers for CPU card and M1 card operations. The only coupling between fields is tradeCount,
 * which setLoadCount and setConsumeCount recompute as their sum, so the order of setter calls
 * decides its final value.
 */
package com.smart.card.nonet;

import java.io.Serializable;

public class CardInfo implements Serializable{

    // Used when entity transfer in web or local. Must be pair with
    // json key name.

    public static final String KEY_CARD_SN = "card_sn";
    /**
     * The key styles are mixed, some snake_case and some camelCase. Each value is a literal wire
     * name, so keep its spelling and case exactly as they are.
     */
    public static final String KEY_CARD_STATUS = "card_status";
    public static final String KEY_DEAL_NUM = "deal_num";
    public static final String KEY_CARD_TRADE_COUNT = "card_total_trade_count";
    public static final String KEY_CARD_ADD_MONEY_COUNT = "card_add_trade_count";
    public static final String KEY_CARD_MINUS_MONEY_COUNT = "card_minus_trade_count";
    public static final String KEY_CARD_MONEY = "card_money";
    public static final String KEY_PERSONAL_NUM = "personalNum";
    public static final String KEY_NAME = "name";
    public static final String KEY_CARD_EXP = "cardExp";
    public static final String KEY_CARD_TYPE = "cardType";
    public static final String KEY_BLACK_CARD_FLAG = "black_card_flag";
    /**
     * WATER_PACKET_BALANCE lacks the KEY_ prefix but is a key name like the rest.
     */
    public static final String WATER_PACKET_BALANCE = "water_packet_balance";
    public static final String KEY_CARD_DEPT_CODE = "dept_code";
    public static final String KEY_CARD_DEPT_NAME = "dept_name";
    public static final String KEY_CARD_AUTH_VALUE = "keyValue";
    public static final String KEY_CARD_AUTH_TYPE = "keyType";
    public static final String KEY_WALLET_NUM = "walletNum";
    public static final String KEY_MAC_NO = "macNo";
    public static final String KEY_COS_DATA = "cosdata";
    public static final String KEY_RESP = "respond";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_ID_NUM = "idNum";
    public static final String KEY_ID_CODE = "idCode";
    public static final String KEY_MAC_ID = "macID";
    public static final String KEY_BANK_NUM = "bankNum";

    // Const used in cpu card based op. Don't change
    // These values. And don't use them in m1 card based op.

    public static final int CPU_LOAD_MONEY_KEY = 1;

    /**
     * The CPU values are 1, 2 and 7, and M1_AUTH_KEY is 4, so no value is shared between the CPU
     * and M1 sets. The values are not consecutive, so none can be derived from another.
     */
    public static final int CPU_MAINTAIN_KEY = 2;

    public static final int CPU_PAY_MONEY_KEY = 7;

    // Only used in m1 card based op.

    public static final int M1_AUTH_KEY = 4;

    /**
     * tradeTac is a separate field from TAC. Setting one never changes the other, and toString
     * prints only TAC.
     */
    public String getTradeTac() {
        return tradeTac;
    }

    public void setTradeTac(String tradeTac) {
        this.tradeTac = tradeTac;
    }

    /**
     * psamCardId and psamFlowNo are ints that are independent of the String psamFlowNum, and none
     * of them is derived from another.
     */
    public int getPsamCardId() {
        return psamCardId;
    }

    public void setPsamCardId(int psamCardId) {
        this.psamCardId = psamCardId;
    }

    public int getPsamFlowNo() {
        return psamFlowNo;
    }

    public void setPsamFlowNo(int psamFlowNo) {
        this.psamFlowNo = psamFlowNo;
    }

    /**
     * tradeCount holds whatever was set last. setTradeCount stores it directly, while setLoadCount
     * and setConsumeCount overwrite it with loadCount + consumeCount.
     */
    public int getTradeCount() {
        return tradeCount;
    }

    public void setTradeCount(int tradeCount) {
        this.tradeCount = tradeCount;
    }

    public int getLoadCount() {
        return loadCount;
    }

    /**
     * Recomputes tradeCount from the stored consumeCount, which is 0 until set. For example,
     * setConsumeCount(5) then setLoadCount(3) gives tradeCount 8, and a later setTradeCount(10)
     * stands until either of those setters runs again.
     */
    public void setLoadCount(int loadCount) {
        this.loadCount = loadCount;
        this.tradeCount = this.loadCount+this.consumeCount;
    }

    public int getCardTimes() {
        return cardTimes;
    }

    public void setCardTimes(int cardTimes) {
        this.cardTimes = cardTimes;
    }

    public int getCardMoney() {
        return cardMoney;
    }

    public void setCardMoney(int cardMoney) {
        this.cardMoney = cardMoney;
    }

    public int getsLimitMoney() {
        return sLimitMoney;
    }

    public void setsLimitMoney(int sLimitMoney) {
        this.sLimitMoney = sLimitMoney;
    }

    public int getdLimitMoney() {
        return dLimitMoney;
    }

    public void setdLimitMoney(int dLimitMoney) {
        this.dLimitMoney = dLimitMoney;
    }

    public int getMinusSubsidyNo() {
        return minusSubsidyNo;
    }

    public void setMinusSubsidyNo(int minusSubsidyNo) {
        this.minusSubsidyNo = minusSubsidyNo;
    }

    public int getAddSubsidyNo() {
        return addSubsidyNo;
    }

    public void setAddSubsidyNo(int addSubsidyNo) {
        this.addSubsidyNo = addSubsidyNo;
    }

    public int getWalletNo() {
        return walletNo;
    }

    public void setWalletNo(int walletNo) {
        this.walletNo = walletNo;
    }

    public int getInMoney() {
        return inMoney;
    }

    public void setInMoney(int inMoney) {
        this.inMoney = inMoney;
    }

    public int getOutMoney() {
        return outMoney;
    }

    public void setOutMoney(int outMoney) {
        this.outMoney = outMoney;
    }

    public String getCardSerialNo() {
        return cardSerialNo;
    }

    public void setCardSerialNo(String cardSerialNo) {
        this.cardSerialNo = cardSerialNo;
    }

    public String getCardExp() {
        return cardExp;
    }

    public void setCardExp(String cardExp) {
        this.cardExp = cardExp;
    }

    public String getPersonalNum() {
        return personalNum;
    }

    public void setPersonalNum(String personalNum) {
        this.personalNum = personalNum;
    }

    public int getDealNum() {
        return dealNum;
    }

    public void setDealNum(int dealNum) {
        this.dealNum = dealNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public int getConsumeCount() {
        return consumeCount;
    }

    /**
     * Mirror of setLoadCount: with loadCount 3, setConsumeCount(5) makes tradeCount 8. The int sum
     * wraps negative if the two counts together exceed Integer.MAX_VALUE.
     */
    public void setConsumeCount(int consumeCount) {
        this.consumeCount = consumeCount;
        this.tradeCount = this.loadCount+this.consumeCount;
    }

    /**
     * cardKind and cardType are separate ints, and neither setter touches the other.
     */
    public int getCardKind() {
        return cardKind;
    }

    public void setCardKind(int cardKind) {
        this.cardKind = cardKind;
    }

    public int getCardSubsidyNo() {
        return cardSubsidyNo;
    }

    public void setCardSubsidyNo(int cardSubsidyNo) {
        this.cardSubsidyNo = cardSubsidyNo;
    }

    public int getIdCode() {
        return idCode;
    }

    public void setIdCode(int idCode) {
        this.idCode = idCode;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public String getBankNum() {
        return bankNum;
    }

    public void setBankNum(String bankNum) {
        this.bankNum = bankNum;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getTAC() {
        return TAC;
    }

    public void setTAC(String TAC) {
        this.TAC = TAC;
    }

    public String getPsamFlowNum() {
        return psamFlowNum;
    }

    public void setPsamFlowNum(String psamFlowNum) {
        this.psamFlowNum = psamFlowNum;
    }

    /**
     * Prints most fields for logging. consumeCount, cardKind, cardSubsidyNo, psamCardId,
     * psamFlowNo and tradeTac are not printed, and unset String fields appear as null.
     */
    @Override
    public String toString() {
        return "CardInfo{" +
                "cardSerialNo='" + cardSerialNo + '\'' +
                ", dealNum=" + dealNum +
                ", tradeCount=" + tradeCount +
                ", loadCount=" + loadCount +
                ", cardTimes=" + cardTimes +
                ", cardMoney=" + cardMoney +
                ", name='" + name + '\'' +
                ", personalNum='" + personalNum + '\'' +
                ", cardExp='" + cardExp + '\'' +
                ", cardType=" + cardType +
                ", sLimitMoney=" + sLimitMoney +
                ", dLimitMoney=" + dLimitMoney +
                ", minusSubsidyNo=" + minusSubsidyNo +
                ", addSubsidyNo=" + addSubsidyNo +
                ", walletNo=" + walletNo +
                ", inMoney=" + inMoney +
                ", outMoney=" + outMoney +
                ", idCode=" + idCode +
                ", gender=" + gender +
                ", idNum='" + idNum + '\'' +
                ", bankNum='" + bankNum + '\'' +
                ", deptCode='" + deptCode + '\'' +
                ", deptName='" + deptName + '\'' +
                ", TAC='" + TAC + '\'' +
                ", psamFlowNum='" + psamFlowNum + '\'' +
                '}';
    }

    /**
     * Unset fields keep Java defaults, null for Strings and 0 for ints, so a stored 0 cannot be
     * told apart from a value that was never set.
     */
    private String cardSerialNo;

    private int dealNum;

    /**
     * Kept in step with loadCount and consumeCount only by their setters (see getTradeCount).
     */
    private int tradeCount;

    private int loadCount;

    private int cardTimes;

    private int cardMoney;

    private String name;

    private String personalNum;

    private String cardExp;

    private int cardType;

    private int sLimitMoney;

    private int dLimitMoney;

    private int minusSubsidyNo;

    private int addSubsidyNo;

    private int walletNo;

    private int inMoney;

    private int outMoney;

    private int consumeCount;

    private int cardKind;

    private int cardSubsidyNo;

    private int idCode;

    private int gender;

    private int psamCardId;

    private int psamFlowNo;

    private String idNum;

    private String bankNum;

    private String deptCode;

    private String deptName;

    private String TAC;

    private String psamFlowNum;

    private String tradeTac;

}
