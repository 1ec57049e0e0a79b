package com.smart.B39;

import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.apkfuns.jsbridge.module.JBArray;
import com.apkfuns.jsbridge.module.JBCallback;
import com.apkfuns.jsbridge.module.JBMap;
import com.apkfuns.jsbridge.module.JSBridgeMethod;
import com.apkfuns.jsbridge.module.JsModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.smart.blacklist.BlacklistDatabase;
import com.smart.card.nonet.CardInfo;
import com.smart.card.nonet.SmartCardController;
import com.smart.cmd.CmdDataBean;
import com.smart.encrypt.SmartCrypto;
import com.smart.js_bridge.JSONMsgUtil;
import com.smart.pay.payRecord.PayRecordEntity;
import com.smart.prepose.BizParamsConst;
import com.smart.prepose.PrePoseBiz;
import com.smart.socket.CardCsmApplyBody;
import com.smart.util.DataUtil;
import com.smart.utils.PreferenceUtils;
import com.smart.utils.StringUtils;
import com.smart.webplatform.R;
import com.smart.webplatform.WebPlatformApp;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class B39JsBridge extends JsModule {
    private static final String TAG = "B39JsBridge";
    // 付款方式
    // 卡支付
    public static final int PAY_BY_CARD = 1;
    // 主动扫码支付
    public static final int PAY_BY_ACTIVE_SCAN = 2;
    /**
     * Compared with the ywlx argument in generatePayQrInfo when deciding whether payItems is
     * appended.
     */
    public static final String CODE_CHARGE = "07";

    /**
     * Sent to the page by sendLoginReq when encoding or cipher work on the password fails.
     */
    public static final int ENCRYPT_OR_DECRYPT_FAILED = -6;
    /**
     * Supplies macID, MAC signing and every HTTP call; set by either init overload and used
     * without null checks, so bridge calls made before init throw NullPointerException.
     */
    B39BizRepo mBizRepo;
    SmartCrypto crypto;

    /**
     * Carries request frames and their replies; only sendItemPayReq and generateOrigGanjuQrStr
     * check it for null.
     */
    private PrePoseBiz mPrepose;

    /**
     * Encoded into the customer field of card pay requests and trade records.
     */
    private String customerNum;

    /**
     * Parsed with Integer.parseInt when building QR strings and trade records, so it must hold
     * decimal digits within int range.
     */
    private String merchantOrgCode;
    /**
     * Also parsed as an int for trade records, and sent as text under zdidh by
     * accountCardTransfer.
     */
    private String regNum;
    private String operatorId;

    /**
     * Login key from the server; written by getEncryptKey and sendLoginReq and reset to null by
     * B39ResultCallback after any reply or failure.
     */
    private String mEncryptKey;

    /**
     * Key handed to generateSignMAC when signing QR strings; loaded in init(B39BizRepo) with a
     * fixed fallback when nothing is stored.
     */
    private String m1AuthKey;

    /**
     * Sent in card pay requests and written as a single byte in trade records, so only its low 8
     * bits appear there.
     */
    private int walletNum;

    /**
     * Encoded as GB2312 into an 8-byte field of trade records, so it must encode to at most 8
     * bytes.
     */
    private String cashier;

    /**
     * Passed as text to card pay requests and converted to BCD for a 3-byte field in trade
     * records, so it must fit in 3 BCD bytes.
     */
    private String cashierPin;

    /**
     * Encoded as GB2312 into an 8-byte field of trade records and passed as text to card pay
     * requests.
     */
    private String merchantNumber;

    /**
     * Sets the static BASE_URL before constructing the repository, so the value is shared by all
     * B39BizRepo instances. Unlike init(B39BizRepo), this overload loads nothing from preferences,
     * leaving m1AuthKey, cashierPin and the other terminal fields null until they are set some
     * other way.
     */
    public void init(String basUrl) {
        B39BizRepo.BASE_URL = basUrl;
        mBizRepo = new B39BizRepo();
    }

    /**
     * Stored as text; the QR and trade record builders parse it as an int each time they run.
     */
    public void setMerchantOrgCode(String merchantOrgCode) {
        this.merchantOrgCode = merchantOrgCode;

    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setRegNum(String regNum) {
        this.regNum = regNum;
    }


    /**
     * Reads the terminal settings from preferences, each with a default used when nothing is
     * stored. merchantOrgCode and regNum default to eight zeros, which later parse as 0.
     */
    public void init(B39BizRepo bizRepo) {
        this.mBizRepo = bizRepo;
        WebPlatformApp app = WebPlatformApp.getInstance();
        m1AuthKey = PreferenceUtils.getString(app, BizParamsConst.AUTH_KEY.name(), "FFFFFFFFFFFFFFFFFF");
        // Fixed value used only by sendTangibleCardTradeRecord; sendCardPayReq takes its cashier
        // from the page's personId instead.
        cashier = "FFFFFFFF";
        cashierPin = PreferenceUtils.getString(app, BizParamsConst.OPERATOR_PIN.name(), "000000");
        customerNum = PreferenceUtils.getString(app, BizParamsConst.CUSTOMER.name(), "000000");
        merchantNumber = PreferenceUtils.getString(app, BizParamsConst.MCN.name(), "000000");

        walletNum = PreferenceUtils.getInt(app, BizParamsConst.WALLET_NUM.name(), 0);
        walletNum = PreferenceUtils.getInt(app, BizParamsConst.WALLET_NUM.name(), 0);
        String merchantOrgCode = PreferenceUtils.getString(app, BizParamsConst.MERCHANT_ORG_CODE.name(), "00000000");
        setMerchantOrgCode(merchantOrgCode);

        Log.d(TAG, "init: merchantOrgCode=" + merchantOrgCode);
        String regNum = PreferenceUtils.getString(app, BizParamsConst.DEVICE_REG_NUM.name(), "00000000");
        setRegNum(regNum);
    }

    public void setPreposeOperator(PrePoseBiz prePoseOperator) {
        // Must run before any bridge method that sends frames, because most of them use mPrepose
        // without a null check.
        this.mPrepose = prePoseOperator;
    }

    /**
     * 用于卡二维码支付、用于主动扫码二维码支付 使用
     * 1. 组装原始扫码数据 交易类型代码 业务类型代码 交易渠道代码 交易金额 机构编码 固定码 交易流水号 MacID 当前时间
     * 2. 计算原始数据MAC签名， 使用m1密钥
     * 3. 组装二维码字符串  原始数据  MAC  支付项
     *
     * @param jbMap
     */
    @JSBridgeMethod
    public void generatePayQrInfo(JBMap jbMap) {
        // Builds a signed QR payload for the page in three parts: the base fields from
        // generateOrigGanjuQrStr, then the MAC, then the raw payItems text if it is given. The
        // success callback receives the plain string, not a JSON envelope.
        JBCallback success = jbMap.getCallback("success");
        JBCallback error = jbMap.getCallback("error");
        JBMap dataArgs = jbMap.getJBMap("data");
        Log.d(TAG, "generatePayQrInfo: start");

        String jylxdm = dataArgs.getString("jylxdm");

        String ywlx = dataArgs.getString("ywlx");
        String jyjzdm = dataArgs.getString("jyjzdm");

        // new BigDecimal(double) keeps the exact binary value before rounding half up to cents, so
        // 2.675, stored slightly below, becomes 2.67 rather than 2.68.
        double jye = new BigDecimal(dataArgs.getDouble("jye")).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        String personNum = dataArgs.getString("personNum");

        // The base string also embeds the next flow id, macID and the current time, so two calls
        // made in different seconds never produce the same text.
        String qrBase = generateOrigGanjuQrStr(jylxdm, ywlx, jyjzdm, jye, personNum);
        StringBuilder rawQrStr = new StringBuilder();
        try {
            // The MAC covers the base string only, uses m1AuthKey, and is appended directly after
            // it with no separator. Any cipher exception from signing goes to the error callback
            // with -4, and success is not called.
            rawQrStr.append(qrBase)
                    .append(mBizRepo.generateSignMAC(qrBase, m1AuthKey));

            // payItems is appended exactly as received whenever it is present, after the MAC, so
            // it lies outside the signed part; without it the result is base plus MAC.
            if (ywlx.equals(CODE_CHARGE) || dataArgs.get("payItems") != null) {
                if (dataArgs.get("payItems") != null) {
                    rawQrStr.append(dataArgs.getString("payItems"));
                }
            }
            Log.d(TAG, "generatePayQrInfo: qr str=>" + rawQrStr.toString());
            success.apply(rawQrStr.toString());

        } catch (InvalidKeyException | InvalidKeySpecException | NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            error.apply(JSONMsgUtil.getErrorRespJson(-4, e.getMessage()));
            e.printStackTrace();
        }


    }

    /**
     * Encodes each item as its code zero-padded to 8 digits followed by its amount zero-padded to
     * at least 2 digits; for example, itemCode 123 and itemAmount 5 give 0000012305. Amounts of
     * 100 or more take 3 or more digits, so entries are not fixed width. A null or empty array
     * returns the builder unchanged.
     */
    private StringBuilder appendPayItemInfoToQRString(StringBuilder rawQrStr, JBArray payItemsArray) {

        if (payItemsArray == null || payItemsArray.size() == 0) {
            return rawQrStr;
        }

        for (int i = 0; i < payItemsArray.size(); i++) {
            JBMap itemDetail = payItemsArray.getMap(i);
            int itemCode = itemDetail.getInt("itemCode");
            String itemCodeStr = String.format(Locale.CHINA, "%08d", itemCode);
            int itemAmount = itemDetail.getInt("itemAmount");
            String itemAmountStr = String.format(Locale.CHINA, "%02d", itemAmount);
            rawQrStr.append(itemCodeStr).append(itemAmountStr);
        }

        return rawQrStr;

    }

    public void setCrypto(SmartCrypto crypto) {
        this.crypto = crypto;
    }

    /**
     * 校验交易后余额
     *
     * @param jbMap
     */
    @JSBridgeMethod
    public void verifyBalanceAfterTrade(JBMap jbMap) {
        // Checks whether packetBalance plus expectedTradeMoney stays inside the wallet limits
        // stored in preferences, which are in fen; a negative expectedTradeMoney lowers the
        // balance. Nothing is read from or written to the card.
        JBCallback success = jbMap.getCallback("success");
        JBCallback error = jbMap.getCallback("error");
        JBMap dataArgs = jbMap.getJBMap("data");
        double balance = new BigDecimal(dataArgs.getDouble("packetBalance")).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        double expectTradeMoney = new BigDecimal(dataArgs.getDouble("expectedTradeMoney")).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        dataArgs.getInt("packetNum");
        // A maxLimit of 0 or less disables the upper check, while the lower check always runs,
        // with a default minimum of 0 fen.
        int maxLimit = PreferenceUtils.getInt(WebPlatformApp.getInstance(), BizParamsConst.WALLET_MAX_LIMIT.name(), 0);
        int minLimit = PreferenceUtils.getInt(WebPlatformApp.getInstance(), BizParamsConst.WALLET_MIN_LIMIT.name(), 0);

        double expectBalance = balance + expectTradeMoney;
        // The yuan sum becomes fen by multiplying its exact binary value by 100 and truncating
        // with intValue, so 0.29 yields 28 fen. For example, balance 50.00 with expected -60.00
        // gives -1000 fen, which is below a minLimit of 0, so the page gets the too-low message
        // with -2.
        if (maxLimit > 0 && maxLimit < new BigDecimal(expectBalance).multiply(new BigDecimal(100)).intValue()) {
            error.apply(JSONMsgUtil.getErrorRespJson(-2, WebPlatformApp.getInstance().getString(R.string.balance_too_large_after_operate)));
        } else {
            if (new BigDecimal(expectBalance).multiply(new BigDecimal(100)).intValue() < minLimit) {
                error.apply(JSONMsgUtil.getErrorRespJson(-2, WebPlatformApp.getInstance().getString(R.string.balance_too_low_after_operate)));
            } else {
                success.apply(JSONMsgUtil.getSuccessRespJson("expected trade ok"));
            }
        }

    }

    /**
     * 查询卡是否在黑名单中
     *
     * @param cardID
     * @return true-是 false-否
     */
    boolean isBlacklistCard(int cardID) {
        // Counts blacklist rows for the given deal number in the local blacklist database; any
        // count above zero means the card is blacklisted.
        BlacklistDatabase db = BlacklistDatabase.getInstance(WebPlatformApp.getInstance());
        int count = db.getBlacklistDAO().getBlacklistCountByCardId(cardID);
        return count > 0;
    }


    /**
     * 判断卡是否过期
     *
     * @param cardExpStr
     * @return true-是 false-否
     */
    boolean isOverExpire(String cardExpStr) {
        // Parses the expiry as yyyyMMdd in the default time zone, which gives midnight at the
        // start of that day. The card therefore counts as expired from the first moment after that
        // midnight, which means throughout its expiry day. A null or unparsable string is treated
        // as expired.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date currentDate = new Date();
        Date cardExpDate = null;
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // into a later date instead of failing, and text after the eight digits is ignored.
            cardExpDate = format.parse(cardExpStr);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
            return true;
        }
        return currentDate.getTime() > cardExpDate.getTime();
    }

    @NonNull
    private String generateOrigGanjuQrStr(String jylxdm, String ywlx, String jyjzdm, double jye, String personNum) {
        // Both formatters use the default locale, so the decimal separator in the amount follows
        // the device setting.
        DecimalFormat decimalFormat = new DecimalFormat("00000.00");
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        //用于动态二维码
        String personNumStr = String.format(Locale.CHINA, "%08d", Integer.parseInt(merchantOrgCode));
        StringBuilder qr = new StringBuilder();
        qr.append(jylxdm)
                .append(ywlx)
                .append(jyjzdm)
                .append(decimalFormat.format(jye))
                .append(personNumStr)
                .append("99901318");
        // The flow id is 0 when no PrePoseBiz is set; otherwise it is the stored pay record count
        // plus one, so 41 records give 0000000042.
        int currentFlowID = 0;
        if (mPrepose != null) {
            currentFlowID = new BigDecimal(PrePoseBiz.getPayRecordCount().get()).intValue() + 1;
            Log.d(TAG, "generateOrigGanjuQrStr: currentFlowId=" + currentFlowID);
        }
        qr.append(String.format(Locale.CHINA, "%010d", currentFlowID))
                .append(mBizRepo.macID)
                .append(format.format(new Date()));
        return qr.toString();
    }

    /**
     * 续充制卡请求
     *
     * @param jbMap
     */
    @JSBridgeMethod
    public void sendRenewPayReq(JBMap jbMap) {
        JBCallback success = jbMap.getCallback("success");
        jbMap.getCallback("error");
        jbMap.getJBMap("data");
        success.apply(JSONMsgUtil.getSuccessRespJson("ok"));

    }


    /**
     * 生成第三方支付二维码连接
     *
     * @param jbMap
     */
    @JSBridgeMethod
    public void generate3rdPayQrCode(JBMap jbMap) {
        // Asks the server for a third-party payment page and hands the page the action URL of the
        // first form in the returned HTML, as a plain string.
        JBCallback success = jbMap.getCallback("success");
        JBCallback error = jbMap.getCallback("error");
        JBMap dataArgs = jbMap.getJBMap("data");

        String ryid = dataArgs.getString("ryid");
        int zfqddm = dataArgs.getInt("zfqddm");
        double zzje = dataArgs.getDouble("zzje");

        mBizRepo.query3rdQrInfo(ryid, zfqddm, zzje, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A non-2xx response gives -1 with the HTTP message; a retCode other than "0"
                // gives -8 with the server's retErrNsg text.
                if (!response.isSuccessful()) {
                    error.apply(JSONMsgUtil.getErrorRespJson(-1, response.message()));
                    return;
                }
                JsonObject object = response.body();
                if (!object.get("retCode").getAsString().equals("0")) {
                    error.apply(JSONMsgUtil.getErrorRespJson(-8, object.get("retErrNsg").getAsString()));
                    return;
                }
                // address holds HTML markup; Jsoup parses it, and the form's action attribute
                // becomes the result.
                String address = object.get("address").getAsString();
                Document doc = Jsoup.parse(address);
                String action = doc.select("form").first().attr("action");
                success.apply(action);

            }

            @Override
            public void onFailure(Call call, Throwable e) {
                error.apply(JSONMsgUtil.getErrorRespJson(-1, e.getMessage()));
            }
        });

    }


    /**
     * 发送扣款请求（支持不同类型扣款请求）
     *
     * @param jbMap
     */
    @JSBridgeMethod
    public void sendItemPayReq(JBMap jbMap) {
        // Starts or awaits a payment and installs a listener that reports the outcome, saves pay
        // records and, for one reply code, completes the trade on the card itself. Card payments
        // (mediumType 1) send their request right away through sendCardPayReq; for active scan
        // (mediumType 2) only the listener is installed here.
        JBCallback onSuccess = jbMap.getCallback("success");
        JBCallback onFailed = jbMap.getCallback("error");
        JBMap dataArgs = jbMap.getJBMap("data");
        Log.d(TAG, "sendItemPayReq: start");
        if (mPrepose == null) {
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, "prepose is empty"));
            return;
        }
        int mediumType = dataArgs.getInt("mediumType");
        Log.d(TAG, "sendItemPayReq: medium type=" + mediumType);
        int bizType = dataArgs.getInt("bizType");
        // A bizType of 0 is treated as missing and refused before anything is sent.
        if (bizType == 0) {
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, "bizType is empty"));
            return;
        }
        double totalAmount = dataArgs.getDouble("totalAmount");
        if (mediumType == PAY_BY_ACTIVE_SCAN) {
            String personIDStr = dataArgs.getString("personId");
            String payQrStr = dataArgs.getString("payQrStr");

            // Active scan needs a personId and a payQrStr; both are checked before any request or
            // listener is set up.
            if (TextUtils.isEmpty(personIDStr)) {
                onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, "personIDStr is empty"));
                return;
            }

            if (TextUtils.isEmpty(payQrStr)) {
                onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, "payQrStr is empty"));
                return;
            }

        }
        String dealSn = null;

        int dealNum = 0;
        int tradeCount = 0;
        int inMoney = 0;
        //卡支付
        if (mediumType == PAY_BY_CARD) {
            dealSn = dataArgs.getString("cardSn");
            dealNum = dataArgs.getInt("dealNum");
            tradeCount = dataArgs.getInt("tradeCount");
            inMoney = dataArgs.getInt("inMoney");


            if (TextUtils.isEmpty(dealSn)) {
                onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, "cardSn is empty"));
                return;
            }

            if (dealNum == 0) {
                onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, "dealNum is empty"));
                return;
            }
        }

        int dealFlag;
        // dealFlag becomes cardBusinessNo, which sendCardPayReq stores in PrePoseBiz.bizCode; the
        // listener below recognises card replies by bizCode 1592.
        if (mediumType == PAY_BY_CARD) {
            dealFlag = 1592;
        } else {
            dealFlag = 1593;
        }

        // Rounds the yuan amount half up to cents on its exact binary value, then converts it to
        // fen; for example, 2.675 gives 2.67 and then 267 fen.
        int tradeAmountInFen = new BigDecimal(totalAmount).setScale(2, BigDecimal.ROUND_HALF_UP)
                .multiply(new BigDecimal(100)).intValue();
        StringBuilder productInfoStrBuilder = new StringBuilder();
        String productInfo = dataArgs.getString("itemsDesc");
        productInfoStrBuilder.append(productInfo);

        // Final copies let the anonymous listener read these values after this method has
        // returned.
        int finalDealNum = dealNum;
        int finalTradeCount = tradeCount;
        int finalCardMoney = inMoney;
        // The page's personId is passed as the cashier number of the card request, in place of the
        // cashier field.
        String cashierNoStr = dataArgs.getString("personId");
        if (mediumType == PAY_BY_CARD) {
            sendCardPayReq(bizType, tradeAmountInFen, dealSn, finalDealNum, finalTradeCount, finalCardMoney, productInfoStrBuilder.toString(), dealFlag, cashierNoStr);
        }

        final double tradeAmountInYuan = totalAmount;
        final String itemsDesc = productInfo;
        // Only replies with bizCode 1592 or 2 are handled, and other codes are ignored. Each
        // handled reply ends with one summary PayRecordEntity saved at the bottom, whatever the
        // outcome, unless the reply is not valid JSON.
        mPrepose.setBizRespListener(new PrePoseBiz.ReceiveBizRespListener() {
            @Override
            public void onRespReceive(int bizCode, String cmdID, final String jsonData) {
                if (bizCode == 1592 || bizCode == 2) {

                    // 回传给页面的 mediumType：1--卡支付, 2--主动扫码

                    PayRecordEntity entity = new PayRecordEntity();
                    Log.d(TAG, "onRespReceive: pay json==>" + jsonData);
                    // The page sees mediumType 1 for bizCode 1592 replies and the request's own
                    // mediumType for bizCode 2 replies.
                    int mediumTypeForWeb = 0;
                    if (bizCode == 1592) {
                        mediumTypeForWeb = 1;
                    } else if (bizCode == 2) {
                        mediumTypeForWeb = mediumType;
                    }
                    JSONObject jsonObject = null;
                    try {
                        // The parsed reply is reused by every branch below. A reply that is not
                        // valid JSON ends handling with -4, and no record is saved.
                        jsonObject = new JSONObject(jsonData);
                        jsonObject.put("mediumType", mediumTypeForWeb);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailed.apply(JSONMsgUtil.getErrorRespJson(-4, e.getMessage()));
                        return;
                    }


                    int status = 0;
                    double inMoney = 0;
                    double outMoney = 0;
                    double actualMoneyChange = 0;
                    // cmdID 9000 or 9900 means success. Card replies pass their inMoney and
                    // outMoney strings to the page as numbers, and bizCode 2 replies are followed
                    // by sending the item text with returnTradeItemInfoByPhoneScanGanju.
                    if (cmdID.equals("9000") || cmdID.equals("9900")) {
                        status = 1;
                        JSONObject successJsonObject = null;
                        try {
                            successJsonObject = new JSONObject(JSONMsgUtil.getSuccessRespJson("trade success"));
                            if (bizCode == 1592) {
                                String inMoneyStr = jsonObject.getString("inMoney");
                                String outMoneyStr = jsonObject.getString("outMoney");
                                inMoney = Double.parseDouble(inMoneyStr);
                                outMoney = Double.parseDouble(outMoneyStr);
                                successJsonObject.put("inMoney", inMoney);
                                successJsonObject.put("outMoney", outMoney);
                            }
                            successJsonObject.put("mediumType", mediumTypeForWeb);
                            Log.d(TAG, "onRespReceive: success json str==>" + successJsonObject.toString());
                            onSuccess.apply(successJsonObject.toString());

                            //根据交易货币项目信息保存交易记录
                            if (bizCode == 2) {
                                returnTradeItemInfoByPhoneScanGanju(bizType, productInfoStrBuilder.toString(), tradeAmountInFen);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailed.apply(JSONMsgUtil.getErrorRespJson(-4, e.getMessage()));
                        }

                        // Only this success path records the trade total as the actual money
                        // change; every other path saves 0.
                        actualMoneyChange = tradeAmountInYuan;
                    } else {
                        // For cmdID 9901 the card balance is changed here on the device. First,
                        // any positive amount in moneyNotInCardInFen is added to the card; then
                        // the trade amount is deducted. Each step is saved locally and also sent
                        // as a trade record through sendTangibleCardTradeRecord.
                        if (cmdID.equals("9901")) {
                            int tmpMoneyNotInCard = 0;
                            try {
                                // A missing moneyNotInCardInFen is taken as 0, which skips the
                                // top-up step.
                                tmpMoneyNotInCard = jsonObject.getInt("moneyNotInCardInFen");
                            } catch (JSONException e) {
                                tmpMoneyNotInCard = 0;
                                e.printStackTrace();
                            }

                            // tmpFlowId starts at the stored count plus one and is incremented
                            // after the top-up record, so the deduction record gets the next
                            // value. For example, 41 records give 42 for the top-up and 43 for the
                            // deduction, or 42 for the deduction when there is no top-up.
                            int tmpFlowId = PrePoseBiz.getPayRecordCount().intValue() + 1;
                            //非接卡上钱和消费扣钱均失败
                            //非接卡信息
                            CardInfo cardInfo = new CardInfo();
                            cardInfo.setDealNum(finalDealNum);
                            cardInfo.setTradeCount(finalTradeCount);
                            cardInfo.setInMoney(finalCardMoney);

                            SmartCardController controller = SmartCardController.getInstance();
                            // The physical serial comes from the tag currently held by the
                            // controller, as a hex string.
                            cardInfo.setCardSerialNo(DataUtil.parseArrayToHexStr(controller.CARD_TAG.getId()));

                            PayRecordEntity entityForCardAdd = new PayRecordEntity();
                            //先看看卡上钱补没补上
                            if (tmpMoneyNotInCard > 0) {

                                int addRes;
                                try {
                                    addRes = controller.addMoney(tmpMoneyNotInCard);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    addRes = -1;
                                }
                                // Status is 2 when addMoney returns 0 and 1 otherwise; an
                                // IOException counts as result -1.
                                int tradeStatus = addRes == 0 ? 2 : 1;
                                // Worked example: the card holds 500 fen and 300 are pending, so
                                // out is 800 fen and the record shows 5.0 to 8.0 yuan with an
                                // actual change of 3.0. cardInfo is then advanced to 800 so the
                                // deduction starts from that balance.
                                int outMoneyInFen = cardInfo.getInMoney() + tmpMoneyNotInCard;
                                double outMoneyInYuan = new BigDecimal(outMoneyInFen)
                                        .divide(new BigDecimal(100))
                                        .setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                                double inMoneyInYuan = new BigDecimal(cardInfo.getInMoney())
                                        .divide(new BigDecimal(100))
                                        .setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                                entityForCardAdd.setTradeStatus(tradeStatus);
                                entityForCardAdd.setInMoney(inMoneyInYuan);
                                entityForCardAdd.setOutMoney(outMoneyInYuan);

                                entityForCardAdd.setTradeMoneyActual(Math.abs(inMoneyInYuan - outMoneyInYuan));

                                mPrepose.savePayRecord(entityForCardAdd);
                                // This record carries moneyOpMode 0x3b and the top-up amount, with
                                // no item text. The deduction record below uses 0x1, the trade
                                // amount and itemsDesc.
                                sendTangibleCardTradeRecord(tmpFlowId, entityForCardAdd, 0x3b, cardInfo,
                                        tmpMoneyNotInCard, null);
                                cardInfo.setInMoney(outMoneyInFen);
                                tmpFlowId++;
                                // A failed top-up is reported with -3, and handling then continues
                                // to the deduction step.
                                if (addRes != 0) {
                                    onFailed.apply(JSONMsgUtil.getErrorRespJson(-3, "add money failed,res=" + addRes));
                                }
                            }


                            // res stays -1 if minusMoney throws, which gives status 1 and the -3
                            // error below.
                            int res = -1;
                            try {
                                res = controller.minusMoney(tradeAmountInFen);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            int tradeStatus = res == 0 ? 2 : 1;
                            Log.d(TAG, "onRespReceive: consume on card trade status=" + tradeStatus);
                            // Continuing the example with a 250 fen trade, 800 minus 250 gives
                            // 550, so the record shows 8.0 to 5.5 yuan and 2.5 actual. The out
                            // balance comes from this arithmetic, not from reading the card back.
                            int outMoneyInFen = cardInfo.getInMoney() - tradeAmountInFen;
                            Log.d(TAG, "onRespReceive: consume on card,outMoneyInFen=" + outMoneyInFen);
                            PayRecordEntity record = new PayRecordEntity();
                            record.setTradeTime(new Date());
                            double outMoneyInYuan = new BigDecimal(outMoneyInFen)
                                    .divide(new BigDecimal(100))
                                    .setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                            double inMoneyInYuan = new BigDecimal(cardInfo.getInMoney())
                                    .divide(new BigDecimal(100))
                                    .setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                            record.setTradeStatus(tradeStatus);
                            record.setInMoney(inMoneyInYuan);
                            record.setOutMoney(outMoneyInYuan);
                            record.setTradeMoneyActual(Math.abs(inMoneyInYuan - outMoneyInYuan));

                            record.setTradeStatus(tradeStatus);
                            mPrepose.savePayRecord(record);
                            sendTangibleCardTradeRecord(tmpFlowId, record, 0x1,
                                    cardInfo, tradeAmountInFen, itemsDesc);

                            // Success is sent only when the deduction succeeds, and it carries the
                            // locally computed in and out balances in yuan.
                            if (res != 0) {
                                onFailed.apply(JSONMsgUtil.getErrorRespJson(-3, "minus money failed,res=" + res));
                            } else {
                                try {
                                    JSONObject successJson = new JSONObject(JSONMsgUtil.getSuccessRespJson("trade success"));
                                    successJson.put("inMoney", inMoneyInYuan);
                                    successJson.put("outMoney", outMoneyInYuan);
                                    successJson.put("mediumType", mediumTypeForWeb);
                                    onSuccess.apply(successJson.toString());
                                    Log.d(TAG, "onRespReceive: notify card trade success resp");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Any other cmdID is a failure. A non-empty dealInfo text is passed to
                            // the page with -8, and an empty one produces no callback.
                            try {
                                String jsInfo = jsonObject.getString("dealInfo");
                                jsonObject.put("mediumType", mediumTypeForWeb);
                                Log.d(TAG, "pay error msg ==>" + jsInfo);
                                if (!TextUtils.isEmpty(jsInfo)) {
                                    onFailed.apply(JSONMsgUtil.getErrorRespJson(-8, jsInfo));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onFailed.apply(JSONMsgUtil.getErrorRespJson(-4, e.getMessage()));
                            }

                        }
                    }
                    // The summary record is saved for every handled reply. Its status is 1 only
                    // for 9000 or 9900, and inMoney and outMoney are filled only for successful
                    // card replies.
                    entity.setTradeMedium(mediumType);
                    entity.setTradeMoneyActual(actualMoneyChange);
                    entity.setTradeMoneyInName(tradeAmountInYuan);
                    entity.setTradeTime(new Date());
                    entity.setTradeStatus(status);
                    entity.setInMoney(inMoney);
                    entity.setOutMoney(outMoney);
                    mPrepose.savePayRecord(entity);
                }


            }

            @Override
            public void onConnectFailed() {
                // A connection failure is reported with -1.
                onFailed.apply(JSONMsgUtil.getErrorRespJson(-1, "cannot connect server"));
            }

            @Override
            public void onConnectSuccess() {

            }
        });

    }

    /**
     * Builds a binary trade record of 98 bytes plus the optional item text and sends it with
     * command type byte 10. Text fields are copied into fixed arrays, so cashier, customerNum and
     * merchantNumber must encode to at most 8 GB2312 bytes and cashierPin to at most 3 BCD bytes;
     * shorter values are padded with zeros.
     */
    private void sendTangibleCardTradeRecord(int flowID, PayRecordEntity record, int moneyOpMode, CardInfo cardInfo, int tradeAmountInFen, String itemInfo) {
        byte[] cashier = new byte[8];
        byte[] cashierPin = new byte[3];
        byte[] customOperPin = new byte[8];
        byte[] mechantOperPin = new byte[8];
        byte[] tmp;
        byte[] cashierPinStrHex;
        byte[] tmpCustomOperPin;
        byte[] tmpMechantOperPin;
        try {
            tmp = this.cashier.getBytes("GB2312");
            cashierPinStrHex = StringUtils.str2Bcd(this.cashierPin);
            tmpCustomOperPin = this.customerNum.getBytes("GB2312");
            tmpMechantOperPin = this.merchantNumber.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            tmp = new byte[8];
            cashierPinStrHex = new byte[3];
            tmpCustomOperPin = new byte[8];
            tmpMechantOperPin = new byte[8];
        }
        System.arraycopy(tmp, 0, cashier, 0, tmp.length);
        System.arraycopy(cashierPinStrHex, 0, cashierPin, 0, cashierPinStrHex.length);
        System.arraycopy(tmpCustomOperPin, 0, customOperPin, 0, tmpCustomOperPin.length);
        System.arraycopy(tmpMechantOperPin, 0, mechantOperPin, 0, tmpMechantOperPin.length);

        //发送时间
        String sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        byte[] sendTimeStr = DataUtil.initTime(CardCsmApplyBody.changeTime(sendTime));
        ByteBuffer byteBuffer;
        // itemInfo is measured and later written with the platform default charset, so the
        // allocation matches the bytes put at the end.
        if (!TextUtils.isEmpty(itemInfo)) {
            byteBuffer = ByteBuffer.allocate(98 + itemInfo.getBytes().length);
        } else {
            byteBuffer = ByteBuffer.allocate(98);
        }

        // The fixed-width fields total 88 of the 98 bytes, leaving 10 for the send time and the
        // card serial together. If those two are longer, ByteBuffer.put throws
        // BufferOverflowException; if they are shorter, the unused bytes stay zero at the end of
        // the array, since array() returns the whole buffer.
        String cardSerialNoStr = cardInfo.getCardSerialNo();
        // 菜票卡号
        int dealNum = 0;
        //交易流水号 int 4byte
        int tradeCount = 0;
        //原卡余额
        int inMoney = 0;
        //修改后卡余额
        int outMoney = 0;

        dealNum = cardInfo.getDealNum();
        tradeCount = cardInfo.getTradeCount();
        inMoney = cardInfo.getInMoney();
        // The after-balance is the record's yuan value times 100, truncated, so 5.5 gives 550 fen;
        // the before-balance is taken in fen straight from cardInfo.
        outMoney = new BigDecimal(record.getOutMoney()).multiply(new BigDecimal(100)).intValue();
        Log.d(TAG, "sendTangibleCardTradeRecord: card out money in fen=" + outMoney);
        //本次操作金额 单位为分
        byte[] moneyOpInFenByteArr = DataUtil.splitIntegerToByteArray(tradeAmountInFen, false, 4);
        //非接卡物理卡号
        byte[] cardSerialNoBytes = StringUtils.HexString2Bytes(cardSerialNoStr);
        //非接卡交易卡号
        byte[] dealNumBytes = DataUtil.splitIntegerToByteArray(dealNum, true, 3);
        //交易流水
        byte[] flowIDBytes = DataUtil.splitIntegerToByteArray(flowID, false, 4);
        //修改前金额
        byte[] inMoneyBytes = DataUtil.splitIntegerToByteArray(inMoney, false, 4);
        //修改后金额
        byte[] outMoneyBytes = DataUtil.splitIntegerToByteArray(outMoney, false, 4);
        //交易次数
        byte[] tradeCountBytes = DataUtil.splitIntegerToByteArray(tradeCount, false, 2);

        // The order of these puts is the wire layout, so moving one shifts every later field. The
        // operation amount also fills the last-trade-amount field, and the counters between them
        // are sent as zeros.
        byteBuffer.put(cashier)//收款员
                .put(cashierPin)//收款员PIN；
                .put(customOperPin)//客户员编号
                .put(mechantOperPin)//商户员编号
                .put((byte) moneyOpMode)//操作标记
                .put((byte) 1) //卡类型
                .put(sendTimeStr)//发送时间
                .put(moneyOpInFenByteArr)//本次操作金额
                .put(cardSerialNoBytes)//非接卡物理卡号
                .put(dealNumBytes)//非接交易卡号
                .put(flowIDBytes)//交易流水号
                .put(inMoneyBytes)//修改前余额
                .put(outMoneyBytes)//修改后余额
                .put(tradeCountBytes)//交易次数
                .put((byte) this.walletNum)//钱包编号
                .put(DataUtil.splitIntegerToByteArray(0, false, 4))//充值次数
                .put(DataUtil.splitIntegerToByteArray(0, false, 4))//充值累计
                .put(DataUtil.splitIntegerToByteArray(0, false, 4))//当日消费次数
                .put(DataUtil.splitIntegerToByteArray(0, false, 4))//月累计消费次数
                .put(DataUtil.splitIntegerToByteArray(0, false, 4))//月累计消费金额
                .put(moneyOpInFenByteArr)//最后一次交易金额
                .put((byte) record.getTradeStatus())//交易状态
                .put(DataUtil.splitIntegerToByteArray(Integer.parseInt(regNum), true, 4))//终端机号
                .put(DataUtil.splitIntegerToByteArray(Integer.parseInt(merchantOrgCode), true, 4))//操作员编号
                .put(DataUtil.splitIntegerToByteArray(0, true, 4));//保留

        //消费时的消费物品信息
        if (!TextUtils.isEmpty(itemInfo)) {
            byteBuffer.put(itemInfo.getBytes());
        }

        // The whole backing array is sent, including any unused trailing bytes.
        CmdDataBean bean = CmdDataBean.newInstance(0, byteBuffer.array(),
                mBizRepo.macID, (byte) 10);
        mPrepose.sendReq(bean);
    }


    /**
     * Takes the two callbacks directly with no argument map. It replies with a success envelope
     * that also carries machineId set to mBizRepo.macID, or -8 when that id is empty or null.
     */
    @JSBridgeMethod
    public void getMachineId(JBCallback onSuccess, JBCallback onFailed) {
        Log.d(TAG, "getMachineId=" + mBizRepo.macID);
        if (TextUtils.isEmpty(mBizRepo.macID)) {
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-8, "cannot get machineID"));
        } else {
            String successRespJsonStr = JSONMsgUtil.getSuccessRespJson("ok");
            Gson gson = new Gson();
            // The success JSON string is parsed back into a Gson object so that the extra property
            // can be added before it is serialised again.
            JsonReader reader = gson.newJsonReader(new StringReader(successRespJsonStr));
            JsonObject jsonObj = gson.fromJson(reader, JsonObject.class);
            jsonObj.addProperty("machineId", mBizRepo.macID);
            onSuccess.apply(jsonObj.toString());
        }
    }


    /**
     * 账户卡间划转
     *
     * @param jbMap
     */
    @JSBridgeMethod
    public void accountCardTransfer(JBMap jbMap) {
        // Moves money between the account and a card wallet. When writePacket is 1, the wallet is
        // read, checked and written on the card first, and the request then goes out with the
        // card's before and after state in a frame with command type byte 17. Otherwise only the
        // request is sent, with zero balances. The reply listener reports the result and saves a
        // local record.
        final JBCallback success = jbMap.getCallback("success");
        final JBCallback error = jbMap.getCallback("error");
        JBMap dataArgs = jbMap.getJBMap("data");

        int writePacket = dataArgs.getInt("writePacket");

        // zzje is read as text, so the fen amount comes from the exact decimal; a non-numeric
        // value throws from the BigDecimal constructor before any callback runs.
        BigDecimal tradeAmountInYuan = new BigDecimal(dataArgs.getString("zzje"));
        final double tradeMoneyInYuan =  tradeAmountInYuan.setScale(3,BigDecimal.ROUND_HALF_UP).doubleValue();
        Log.d(TAG, "accountCardTransfer: start");
        // Computed once and used both as zdlsh in the JSON and as the first field of the frame
        // header.
        int currentFlowId = PrePoseBiz.getPayRecordCount().intValue() + 1;

        int walletNum = dataArgs.getInt("jyqbh");
        Log.d(TAG, "accountCardTransfer: packet num=" + walletNum);
        //本次交易前余额，单位分
        int inMoney = 0;
        //总交易次数
        int totalTradeCount = 0;
        //卡账号
        int dealNum = 0;
        //本次交易后余额，单位分
        int outMoney = 0;
        if (writePacket == 1) {
            SmartCardController controller = SmartCardController.getInstance();
            TagTechnology tech = null;
            // intValue truncates toward zero, so 12.345 gives 1234 fen and -3.5 gives -350; a
            // negative amount takes money off the card.
            int tradeAmountInFen = tradeAmountInYuan.multiply(new BigDecimal(100)).intValue();
            Log.d(TAG, "accountCardTransfer: trade money in fen=" + tradeAmountInFen);

            int res = -1;
            try {
                // Connects only if the tag is not yet connected; the finally block closes it on
                // every exit, including the early returns.
                tech = controller.getCardTech();
                if (!tech.isConnected()) {
                    tech.connect();
                }
                Bundle cardInfo = new Bundle();
                controller.readBasicInfo2(cardInfo);
                Log.d(TAG, "accountCardTransfer: read basic info ok");
                dealNum = cardInfo.getInt("deal_num");

                // Blacklisted or expired cards throw IllegalArgumentException, which is caught
                // below and reported as -2 with the localized message.
                if (isBlacklistCard(dealNum)) {
                    throw new IllegalArgumentException(WebPlatformApp.getInstance().getString(R.string.card_in_black_list));
                }

                String cardExpStr = cardInfo.getString("cardExp");
                Log.d(TAG, "accountCardTransfer: card exp str=>" + cardExpStr);

                if (isOverExpire(cardExpStr)) {
                    throw new IllegalArgumentException(WebPlatformApp.getInstance().getString(R.string.card_over_expire));
                }

                cardInfo.putInt("walletNum", walletNum);
                //本次操作金额，单位分
                cardInfo.putInt("tradeMoney", tradeAmountInFen);
                // Non-CPU cards always read the main wallet. CPU cards read it only for wallet 0
                // and read another wallet otherwise, in which case the trade count is not read and
                // stays 0.
                if (!controller.isUsingCpu()) {
                    res = controller.readMainPacketInfo2(cardInfo);
                    inMoney = cardInfo.getInt("card_money");
                    totalTradeCount = cardInfo.getInt("card_total_trade_count");
                } else {
                    if (walletNum == 0) {
                        res = controller.readMainPacketInfo2(cardInfo);
                        inMoney = cardInfo.getInt("card_money");
                        totalTradeCount = cardInfo.getInt("card_total_trade_count");
                    } else {
                        Log.d(TAG, "accountCardTransfer: start read other packet");
                        res = controller.readOtherPacket(cardInfo);
                        inMoney = cardInfo.getInt("card_money");

                    }
                }

                if (res != 0) {
                    error.apply(JSONMsgUtil.getErrorRespJson(-3, "read packet failed,res code=" + res));
                    return;
                }
                Log.d(TAG, "accountCardTransfer: read wallet info ok");
                Log.d(TAG, "accountCardTransfer: money in wallet=" + inMoney);
                // For example, 1000 fen on the card and a -350 transfer leave 650.
                outMoney = inMoney + tradeAmountInFen;

                // Wallets 4 and above use these fixed limits, so wallet 5 holding 9500 fen with an
                // 800 fen transfer would reach 10300 and be refused as too large. For wallets
                // below 4, a stored maxLimit of 0 or less removes the upper bound.
                int maxLimit = 10000;
                int minLimit = 0;
                //4号及以上钱包使用固定的余额上下限
                if (walletNum < 4) {
                    maxLimit = PreferenceUtils.getInt(WebPlatformApp.getInstance(), BizParamsConst.WALLET_MAX_LIMIT.name(), 0);
                    minLimit = PreferenceUtils.getInt(WebPlatformApp.getInstance(), BizParamsConst.WALLET_MIN_LIMIT.name(), 0);

                }

                if (maxLimit <= 0 || maxLimit >= outMoney) {
                    if (minLimit <= outMoney) {

                        // The write arguments carry the change, not the new balance.
                        Bundle writePacketArgs = new Bundle();
                        writePacketArgs.putInt("packet_num", walletNum);
                        writePacketArgs.putInt("tradeMoney", tradeAmountInFen);

                        if (!controller.isUsingCpu()) {
                            if (walletNum == 0) {
                                res = controller.writeMainPacketInfo2(writePacketArgs);
                            } else {
                                res = controller.writeOtherPacketAmount(writePacketArgs);
                            }
                        } else {
                            if (walletNum == 0) {
                                // CPU main wallets use addMoney for positive amounts and
                                // minusMoney with the absolute value otherwise, so an amount of 0
                                // goes to minusMoney(0).
                                res = tradeAmountInFen > 0 ? controller.addMoney(tradeAmountInFen) : controller.minusMoney(Math.abs(tradeAmountInFen));
                            } else {
                                res = controller.writeOtherPacketAmount(writePacketArgs);
                            }
                        }
                        Log.d(TAG, "accountCardTransfer: write wallet info ok");

                    } else {
                        throw new IllegalArgumentException(WebPlatformApp.getInstance().getString(R.string.balance_too_low_after_operate));
                    }
                } else {
                    throw new IllegalArgumentException(WebPlatformApp.getInstance().getString(R.string.balance_too_large_after_operate));
                }
            } catch (IOException e) {
                e.printStackTrace();
                error.apply(JSONMsgUtil.getErrorRespJson(-3, e.getMessage()));
                return;
            } catch (IllegalArgumentException e) {
                error.apply(JSONMsgUtil.getErrorRespJson(-2, e.getMessage()));
                return;
            } finally {
                if (tech != null && tech.isConnected()) {
                    try {
                        tech.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            // Checks the write result; a non-zero value reports -3, and nothing is sent to the
            // server.
            if (res != 0) {
                error.apply(JSONMsgUtil.getErrorRespJson(-3, "read/write card failed"));
                return;
            }

        }

        // The page's data goes to the server as JSON, without writePacket and with zdidh and zdlsh
        // added. After a card write it also carries jykh, ksycs as the read trade count plus one,
        // jyqje and jyhje in yuan with three decimals (1000 fen gives 10.0), and ddjyzt 2.
        String reqJson = dataArgs.convertJS();
        try {
            JSONObject jsonObject = new JSONObject(reqJson);
            jsonObject.remove("writePacket");
            jsonObject.put("zdidh", regNum);
            jsonObject.put("zdlsh", currentFlowId);
            if (writePacket == 1) {

                jsonObject.put("jykh", dealNum);
                jsonObject.put("ksycs", totalTradeCount + 1);
                double jyqje = new BigDecimal(inMoney)
                        .divide(new BigDecimal(100))
                        .setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                double jyhje = new BigDecimal(outMoney)
                        .divide(new BigDecimal(100))
                        .setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                jsonObject.put("jyqje", jyqje);
                jsonObject.put("jyhje", jyhje);
                jsonObject.put("ddjyzt", 2);
            }

            reqJson = jsonObject.toString();
            Log.d(TAG, "accountCardTransfer: actual req json==>" + reqJson);

        } catch (JSONException e) {
            e.printStackTrace();
            error.apply(JSONMsgUtil.getErrorRespJson(-4, "parse json failed"));
            return;
        }

        // The frame is a 4-byte flow id, a 4-byte before-balance in fen and a 2-byte trade count,
        // followed by the JSON in the platform default charset; the buffer size comes from those
        // same bytes.
        ByteBuffer buffer = ByteBuffer.allocate(10 + reqJson.getBytes().length);
        //终端流水号 4 byte
        byte[] currentFlowIdByteArray = DataUtil.splitIntegerToByteArray(currentFlowId, false, 4);

        byte[] inMoneyInFen = DataUtil.splitIntegerToByteArray(inMoney, false, 4);
        byte[] totalTradeCountArray = DataUtil.splitIntegerToByteArray(totalTradeCount, true, 2);
        buffer.put(currentFlowIdByteArray)
                .put(inMoneyInFen)
                .put(totalTradeCountArray)
                .put(reqJson.getBytes());

        CmdDataBean bean = CmdDataBean.newInstance(0, buffer.array(), mBizRepo.macID, (byte) 17);
        mPrepose.sendReq(bean);

        // Captured for the reply listener; it is 0 when the card was not written.
        double balanceAfterTrade = new BigDecimal(outMoney)
                .divide(new BigDecimal(100))
                .setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();

        mPrepose.setBizRespListener(new PrePoseBiz.ReceiveBizRespListener() {
            @Override
            public void onRespReceive(int bizCode, String cmdID, String jsonData) {
                int status = 0;
                //返回码 9000 表示成功
                if (cmdID.equals("9000")) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(JSONMsgUtil.getSuccessRespJson("op success"));
                        jsonObject.put("balanceAfterTrade", balanceAfterTrade);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    success.apply(jsonObject.toString());
                } else {
                    status = -1;
                    error.apply(JSONMsgUtil.getErrorRespJson(-8, jsonData));
                }

                // The record has medium 0 and zero balances in every case, with the three-decimal
                // yuan amount.
                PayRecordEntity record = new PayRecordEntity();
                record.setTradeMedium(0);
                record.setTradeMoneyActual(tradeMoneyInYuan);
                record.setTradeMoneyInName(tradeMoneyInYuan);
                record.setTradeTime(new Date());
                record.setTradeStatus(status);
                record.setInMoney(0);
                record.setOutMoney(0);

                mPrepose.savePayRecord(record);
            }

            @Override
            public void onConnectFailed() {
                error.apply(JSONMsgUtil.getErrorRespJson(-1, "cannot connect server"));
            }

            @Override
            public void onConnectSuccess() {

            }
        });
    }

    /**
     * 发送实体卡扣钱、上钱请求
     *
     * @param tradeMode      卡操作标识
     * @param tradeAmount    交易金额 单位为分
     * @param cardSerialNo   非接卡物理卡号
     * @param dealNum        卡交易号
     * @param tradeCount     卡交易次数
     * @param cardMoney      卡内余额
     * @param tradeItemStr   交易保存项目
     * @param cardBusinessNo 业务码
     * @param cashierNo      收款员
     */
    void sendCardPayReq(int tradeMode, int tradeAmount, String cardSerialNo, int dealNum, int tradeCount, int cardMoney, String tradeItemStr, int cardBusinessNo, String cashierNo) {

        // Builds a card payment request with CardCsmApplyBody from the terminal fields loaded by
        // init and sends it with command type byte 4. The flow id is the stored pay record count
        // plus one at this moment, and every request carries medium type 1 and operator id "0".
        int flowId = new BigDecimal(PrePoseBiz.getPayRecordCount().get()).intValue() + 1;
        Log.d(TAG, "sendCardPayReq: currentFlowId=" + flowId);

        Log.d(TAG, "sendCardPayReq: cashier=" + cashierNo + ",customerNum=" + customerNum);
        byte[] sendInfo = new CardCsmApplyBody.Builder().setCashier(cashierNo)
                .setCashierPIN(cashierPin)
                .setCustomerNo(customerNum)
                .setMerchantNumber(merchantNumber)
                .setDealFlag(tradeMode)
                .setMediumType(1)
                .setDealMoney(tradeAmount)
                .setCardSerialNo(cardSerialNo)
                .setCardTradeNo(dealNum)
                .setTradeCount(tradeCount)
                .setCardInMoney(cardMoney)
                .setWalletNum(walletNum)
                .setFlowId(flowId)
                .setOperatorId("0")
                .setOrgCode(merchantOrgCode)
                .setRegNum(regNum)
                .setTradeProduct(tradeItemStr)
                .build()
                .getByteArrayDataBody();
        Log.d(TAG, "sendCardPayReq: medium code=1");
        // bizCode is static on PrePoseBiz; it is set before sendReq and keeps this value until the
        // next assignment.
        PrePoseBiz.bizCode = cardBusinessNo;
        CmdDataBean bean = CmdDataBean.newInstance(0, sendInfo, mBizRepo.macID, (byte) 4);
        mPrepose.sendReq(bean);

        new PayRecordEntity();

    }

    /**
     * Sends the item text after a successful bizCode 2 payment as a 4-byte flow id (stored count
     * plus one) followed by the item bytes in the platform default charset, with command type byte
     * -96.
     */
    void returnTradeItemInfoByPhoneScanGanju(int tradeMode, String productInfo, int tradeAmountInFen) {
        byte[] productInfoBytes = productInfo.getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(4 + productInfoBytes.length);
        int currentFlowID = PrePoseBiz.getPayRecordCount().intValue() + 1;
        buffer.put(DataUtil.splitIntegerToByteArray(currentFlowID, false, 4))
                .put(productInfoBytes);

        CmdDataBean bean = CmdDataBean.newInstance(0, buffer.array(), mBizRepo.macID, (byte) -96);
        mPrepose.sendReq(bean);
    }

    /**
     * 卡上报挂失
     *
     * @param jbMap
     */
    @JSBridgeMethod
    public void reportCardFound(JBMap jbMap) {
        // Fetched first so that card read failures can be reported. The card is read before
        // anything else, and the request is refused with -2 unless its deal number equals the
        // page's cardId. Only then is sendCardLossReq called with false as its flag, and after a
        // clean reply the black-card flag is written to the card.
        JBCallback onFailed = jbMap.getCallback("error");
        SmartCardController controller = SmartCardController.getInstance();
        final CardInfo cardInfo = new CardInfo();
        try {
            controller.readCardInfo2(cardInfo);
        } catch (IOException e) {
            e.printStackTrace();
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-3, e.getMessage()));
            return;
        }

        final JBCallback onSuccess = jbMap.getCallback("success");
        Log.d(TAG, "reportCardFound: card info=" + cardInfo.toString());
        JBMap dataArgs = jbMap.getJBMap("data");
        final String cardExpStr = dataArgs.getString("cardExp");
        final String personNum = dataArgs.getString("ryid");
        int cardNum = dataArgs.getInt("cardId");

        if (cardNum != cardInfo.getDealNum()) {
            Log.d(TAG, "reportCardFound: expect dealNum=" + cardNum + ",actual dealNum=" + cardInfo.getDealNum());
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, getContext().getString(R.string.card_not_match_current_person)));
            return;
        }
        String userInfo = dataArgs.getString("userInfo");
        mBizRepo.sendCardLossReq(userInfo, cardNum, cardExpStr, personNum, false, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    onFailed.apply(JSONMsgUtil.getErrorRespJson(response.code(), response.message()));
                    return;
                }
                String jsonStr = response.body();
                // A non-empty describe field means the server refused, and it is passed on with
                // -8. Success is sent only after the card write also succeeds; otherwise the write
                // error goes out with -3.
                String describe = JSONMsgUtil.parseJsonToMap(jsonStr).get("describe");
                if (!TextUtils.isEmpty(describe)) {
                    onFailed.apply(JSONMsgUtil.getErrorRespJson(-8, describe));
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("blackCardFlag", true);
                    try {
                        controller.writeBlackCardFlag(bundle);
                        onSuccess.apply(JSONMsgUtil.getSuccessRespJson("update success"));
                    } catch (IOException e) {
                        e.printStackTrace();
                        onFailed.apply(JSONMsgUtil.getErrorRespJson(-3, e.getMessage()));
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                onFailed.apply(JSONMsgUtil.getErrorRespJson(-1, t.getMessage()));

            }
        });
    }

    /**
     * 报失
     *
     * @param jbMap
     */
    @JSBridgeMethod
    public void reportCardLoss(JBMap jbMap) {
        // Sends the same kind of request as reportCardFound, but with true as the flag and without
        // touching the card. A non-empty describe gives -8, and an HTTP error passes on its status
        // code.
        final JBCallback onSuccess = jbMap.getCallback("success");
        final JBCallback onFailed = jbMap.getCallback("error");
        JBMap dataArgs = jbMap.getJBMap("data");
        String userInfo = dataArgs.getString("userInfo");
        int cardNum = dataArgs.getInt("cardId");
        String cardExpStr = dataArgs.getString("cardExp");
        String personNum = dataArgs.getString("ryid");

        mBizRepo.sendCardLossReq(userInfo, cardNum, cardExpStr, personNum, true, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    String jsonStr = response.body();
                    String describe = JSONMsgUtil.parseJsonToMap(jsonStr).get("describe");
                    if (!TextUtils.isEmpty(describe)) {
                        onFailed.apply(JSONMsgUtil.getErrorRespJson(-8, describe));
                    } else {

                        onSuccess.apply(JSONMsgUtil.getSuccessRespJson("update success"));
                    }

                } else {
                    onFailed.apply(JSONMsgUtil.getErrorRespJson(response.code(), response.message()));
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                onFailed.apply(JSONMsgUtil.getErrorRespJson(-1, t.getMessage()));
            }
        });

    }


    /**
     * Sends requestType as a single byte with command type byte 14, so only its low 8 bits reach
     * the server; for example, 300 becomes 44. A requestType of 0 is refused. The listener handles
     * only bizCode 1594 and puts the reply text under data as a string rather than a nested
     * object.
     */
    @JSBridgeMethod
    public void sendQueryPayItemReq(JBMap jbMap) {
        JBCallback onSuccess = jbMap.getCallback("success");
        JBCallback onFailed = jbMap.getCallback("error");
        JBMap dataArgs = jbMap.getJBMap("data");
        final int requestType = dataArgs.getInt("requestType");

        if (requestType == 0) {
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, "requestType is empty"));
            return;
        }
        CmdDataBean bean = CmdDataBean.newInstance(0, new byte[]{(byte) requestType},
                mBizRepo.macID, (byte) 14);

        mPrepose.sendReq(bean);
        mPrepose.setBizRespListener(new PrePoseBiz.ReceiveBizRespListener() {
            @Override
            public void onRespReceive(int bizCode, String cmdID, String jsonData) {
                if (bizCode != 1594) {
                    return;
                }
                if (!cmdID.equals("9000")) {
                    onFailed.apply(JSONMsgUtil.getErrorRespJson(-8, "cannot get pay item"));
                } else {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(JSONMsgUtil.getSuccessRespJson("query success"));
                        jsonObject.put("data", jsonData);
                        onSuccess.apply(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailed.apply(JSONMsgUtil.getErrorRespJson(-4, e.getMessage()));
                    }

                }
            }

            @Override
            public void onConnectFailed() {

            }

            @Override
            public void onConnectSuccess() {

            }
        });


    }


    boolean allowUseCardType(int cardType) {
        return false;
    }

    /**
     * Fetches the key asynchronously and stores it only when the body is non-empty. Failures are
     * only logged, so mEncryptKey keeps whatever value it had.
     */
    public void getEncryptKey() {
        mBizRepo.getEncryptKey(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    String secretKey = response.body();
                    if (!TextUtils.isEmpty(secretKey)) {
                        mEncryptKey = secretKey;
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d(TAG, "onFailure: get key failed=" + t.getMessage());
            }
        });

    }


    /**
     * 查询银行卡号
     *
     * @param jbMap
     * @param onSuccess
     * @param onFailed
     */
    @JSBridgeMethod
    public void queryBankInfo(JBMap jbMap, JBCallback onSuccess, JBCallback onFailed) {
        // Arguments come from the top-level map, not a data sub-map, and the callbacks are
        // separate parameters; without both callbacks nothing happens. The server's body reaches
        // success unchanged through B39ResultCallback.
        if (onSuccess == null || onFailed == null) {
            return;
        }
        String userInfo = jbMap.getString("userInfo");
        String personNum = jbMap.getString("ryid");
        if (TextUtils.isEmpty(userInfo) || TextUtils.isEmpty(personNum)) {
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, "params is empty"));
            return;
        }


        mBizRepo.getBankInfoByPost(userInfo, personNum, new B39ResultCallback(onSuccess, onFailed));
    }

    /**
     * 获取渠道支付方式
     *
     * @param jbMap
     * @param onSuccess
     * @param onFailed
     */
    @JSBridgeMethod
    public void getChannelPayMethod(JBMap jbMap, JBCallback onSuccess, JBCallback onFailed) {

        // Same argument rules as queryBankInfo, but the request goes to getChannelPayment.
        if (onSuccess == null || onFailed == null) {
            return;
        }
        String userInfo = jbMap.getString("userInfo");
        String personNum = jbMap.getString("ryid");
        if (TextUtils.isEmpty(userInfo) || TextUtils.isEmpty(personNum)) {
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, "params is empty"));
            return;
        }
        mBizRepo.getChannelPayment(userInfo, personNum, new B39ResultCallback(onSuccess, onFailed));
    }


    /**
     * 发送登录请求
     *
     * @param jbMap
     * @param onSuccess
     * @param onFailed
     */
    @JSBridgeMethod
    public void sendLoginReq(JBMap jbMap, final JBCallback onSuccess, final JBCallback onFailed) {

        // Login takes two requests: the login key is fetched and kept in mEncryptKey, then
        // sendLogin sends pwd and account with that key. B39ResultCallback resets the key after
        // the login reply, so the key does not outlive one attempt.
        if (onSuccess == null || onFailed == null) {
            return;
        }
        String pwdSrc = jbMap.getString("pwd");
        String userName = jbMap.getString("account");
        if (TextUtils.isEmpty(pwdSrc) || TextUtils.isEmpty(userName)) {
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, "params is empty"));
            return;
        }
        final String pwd = pwdSrc;
        final String account = userName;

        Call<String> call = mBizRepo.bizInterface.getLoginKey();
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                try {
                    // A null response or a non-2xx status is turned into an IOException so that
                    // both end in the -1 branch below.
                    if (response == null) {
                        throw new IOException("get encrypt failed,reason : cannot connect server");
                    }
                    if (response.isSuccessful()) {
                        mEncryptKey = response.body();
                        mBizRepo.sendLogin(pwd, account, mEncryptKey, new B39ResultCallback(onSuccess, onFailed));
                    } else {
                        throw new IOException("get encrypt failed,reason =" + response.message());
                    }
                } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
                    onFailed.apply(JSONMsgUtil.getErrorRespJson(ENCRYPT_OR_DECRYPT_FAILED, e.getMessage()));
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, e.getMessage()));
                    e.printStackTrace();
                } catch (IOException e) {
                    onFailed.apply(JSONMsgUtil.getErrorRespJson(-1, e.getMessage()));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                onFailed.apply(JSONMsgUtil.getErrorRespJson(-1, t.getMessage()));
            }
        });
    }


    public void sendModifyPwdReq(JBMap jbMap, JBCallback onSuccess, JBCallback onFailed) {
        if (onSuccess == null || onFailed == null) {
            return;
        }

    }

    @Override
    public String getModuleName() {
        // Name under which page scripts reach this module's bridge methods.
        return "b39";
    }

    /**
     * Adapts a retrofit String callback to the page callbacks. A 2xx body goes to success as is,
     * other statuses go to error with their code and message, and transport failures go to error
     * with -1. mEncryptKey is cleared on every outcome, which ends the key's life after a login.
     */
    class B39ResultCallback implements Callback<String> {
        JBCallback onSuccess;
        JBCallback onFailed;

        public B39ResultCallback(JBCallback onSuccess, JBCallback onFailed) {
            this.onSuccess = onSuccess;
            this.onFailed = onFailed;
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            mEncryptKey = null;
            if (response.isSuccessful()) {
                String respStr = response.body();
                Log.d(TAG, "onResponse:  resp=" + respStr);
                onSuccess.apply(respStr);
            } else {
                onFailed.apply(JSONMsgUtil.getErrorRespJson(response.code(), response.message()));
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            mEncryptKey = null;
            Log.d(TAG, "onFailure: get key failed=" + t.getMessage());
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-1, t.getMessage()));
        }
    }
}
