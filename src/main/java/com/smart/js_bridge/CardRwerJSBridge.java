/*
 * Exposes NFC smart-card operations to web pages as the "card" JsBridge module. Each JavaScript
 * call becomes a SmartCardController call, and the answer goes back through a success or error
 * callback as JSON built by JSONMsgUtil or Gson. init must run before anything else, because it
 * stores the Activity used for localized messages and fetches the controller, and every bridge
 * method uses both. Inputs arrive as a JBMap or a JSON string and are checked, then turned into
 * Bundles or plain values for the controller. A nonzero controller code or an IOException becomes
 * an error reply, and card I/O failures use READ_WRITE_CARD_FAILED (-3).
 */
package com.smart.js_bridge;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.apkfuns.jsbridge.module.JBCallback;
import com.apkfuns.jsbridge.module.JBMap;
import com.apkfuns.jsbridge.module.JSBridgeMethod;
import com.apkfuns.jsbridge.module.JsModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.smart.card.nonet.CardInfo;
import com.smart.card.nonet.SmartCardController;
import com.smart.utils.StringUtils;
import com.smart.webplatform.R;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CardRwerJSBridge extends JsModule {


    private static final String TAG = "CardRwerJSBridge";
    /**
     * Controller singleton set by init; it stays null until init runs.
     */
    SmartCardController cardController;
    /**
     * Error code sent to the page when a card read or write fails, whether by IOException or by a
     * nonzero controller result.
     */
    public static final int READ_WRITE_CARD_FAILED = -3;

    /**
     * Activity passed to init; it supplies the string resources for replies and is the context for
     * the NfcAdapter lookup.
     */
    private Activity mActivity;

    /**
     * Must be called before any bridge method: it stores the Activity, fetches the controller
     * singleton and has the controller prepare NFC for this Activity.
     */
    public void init(Activity activity) {
        mActivity = activity;
        cardController = SmartCardController.getInstance();
        cardController.initNFC(activity);
    }

    public SmartCardController getCardController() {
        return cardController;
    }

    /**
     * update black card flag
     *
     * @param param [blackCardFlag]
     */
    @JSBridgeMethod
    public void writeBlackCardFlag(JBMap param, JBCallback successCb, JBCallback errorCb) {
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing flag or
        // any other text writes false.
        boolean blackCardFlag = Boolean.parseBoolean(param.getString("blackCardFlag"));
        Bundle bundle = new Bundle();
        bundle.putBoolean("black_card_flag", blackCardFlag);
        try {
            // The controller reports success as 0; any other code is rethrown as an IOException so
            // that it shares the catch below with real I/O errors.
            int res = cardController.writeBlackCardFlag(bundle);
            if (res != 0) {
                throw new IOException("write card failed,error code=" + res);
            }

            successCb.apply(JSONMsgUtil.getSuccessRespJson("write card success"));

        } catch (IOException e) {
            e.printStackTrace();
            errorCb.apply(JSONMsgUtil.getErrorRespJson(READ_WRITE_CARD_FAILED, e.getMessage()));
        }

    }

    /**
     * Validates up to four key strings from a JSON object and hands them to the controller in one
     * call. Each key is optional. Parse failures reply -4, a wrong length replies -2 and stops
     * before anything is sent, and a false result from the controller replies -3.
     */
    @JSBridgeMethod
    public void setCardKey(String str, JBCallback successCb, JBCallback failCb) {
        Map<String, String> map = null;

        try {
            map = JSONMsgUtil.parseJsonToMap(str);
        } catch (Exception e) {
            e.printStackTrace();
            if (failCb != null) failCb.apply(JSONMsgUtil.getErrorRespJson(-4, e.getMessage()));
            return;
        }
        // A null map is reported in the same way as a parse failure, with code -4.
        if (map == null) {
            if (failCb != null) failCb.apply(JSONMsgUtil.getErrorRespJson(-4, "params is empty"));
            return;
        }

        List<Bundle> bundleList = new ArrayList<>();
        //Key Authentication
        String k = map.get("AUTHINFO");
        // AUTHINFO must be exactly 18 characters when present and is sent as keyType 4; an absent
        // key is skipped rather than treated as an error.
        if (k != null && k.length() != 18) {
            if (failCb != null) failCb.apply(JSONMsgUtil.getErrorRespJson(-2, "m1 key not match regex"));
            return;
        } else if (k != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("keyType", 4);
            bundle.putString("keyValue", k);
            bundleList.add(bundle);
        }

        // MLK must be 32 characters and is sent as keyType 1.
        k = map.get("MLK");
        if (k != null && k.length() != 32) {
            if (failCb != null) failCb.apply(JSONMsgUtil.getErrorRespJson(-2, "MLK key not match regex"));
            return;
        } else if (k != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("keyType", 1);
            bundle.putString("keyValue", k);
            bundleList.add(bundle);
        }

        // MPK must be 32 characters and is sent as keyType 7.
        k = map.get("MPK");
        if (k != null && k.length() != 32) {
            if (failCb != null) failCb.apply(JSONMsgUtil.getErrorRespJson(-2, "MPK key not match regex"));
            return;
        } else if (k != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("keyType", 7);
            bundle.putString("keyValue", k);
            bundleList.add(bundle);
        }

        k = map.get("MANK");
        // MANK must be 32 characters and is sent as keyType 2. An empty string already fails this
        // length test, so the isEmpty check below only sees null or 32-character values.
        if (k != null && k.length() != 32) {
            if (failCb != null) failCb.apply(JSONMsgUtil.getErrorRespJson(-2, "MANK not match regex"));
            return;
        } else if (!TextUtils.isEmpty(k)) {
            Bundle bundle = new Bundle();
            bundle.putInt("keyType", 2);
            bundle.putString("keyValue", k);
            bundleList.add(bundle);
        }

        // Bundles are passed in the order AUTHINFO, MLK, MPK, MANK; if no key was given, the array
        // is empty.
        boolean b = cardController.setCardAuthKey(bundleList.toArray(new Bundle[]{}));
        if (b) {
            if (successCb != null) successCb.apply(JSONMsgUtil.getSuccessRespJson(mActivity.getString(R.string.op_ok)));
        } else {
            if (failCb != null) failCb.apply(JSONMsgUtil.getErrorRespJson(-3, mActivity.getString(R.string.op_failed)));
        }
    }

    /**
     * Requires integer dailyLimit and eachLimit in the JSON. If either is missing or not a number,
     * the reply is -4 with the parser message.
     */
    @JSBridgeMethod
    public void modifyDealLimit(String json, JBCallback successCb, JBCallback errorCb) {
        // Without both callbacks no reply could be sent, so the call does nothing.
        if (errorCb == null || successCb == null) return;
        int dailyLimit;
        int eachLimit;
        try {
            JSONObject jsonObject = new JSONObject(json);
            dailyLimit = jsonObject.getInt("dailyLimit");
            eachLimit = jsonObject.getInt("eachLimit");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCb.apply(JSONMsgUtil.getErrorRespJson(-4, e.getMessage()));
            return;
        }
        try {
            // The controller takes the per-transaction limit first and the daily limit second,
            // which is the reverse of the order they are read from the JSON.
            int res = cardController.changeDealRule(eachLimit, dailyLimit);
            if (res != 0) {
                throw new IOException("write card failed,error code=" + res);
            }
            successCb.apply(JSONMsgUtil.getSuccessRespJson(mActivity.getString(R.string.card_op_ok)));
        } catch (IOException e) {
            e.printStackTrace();
            returnReadWriteCardFailCallback(errorCb, e);
        }
    }

    /**
     * Sends READ_WRITE_CARD_FAILED to errorCb. The comparison with "debug" is false, so the second
     * branch is the one that runs and the page gets the generic card_op_failed text rather than
     * the exception message.
     */
    public void returnReadWriteCardFailCallback(JBCallback errorCb, Exception e) {
        if ("release".equals("debug")) {
            errorCb.apply(JSONMsgUtil.getErrorRespJson(READ_WRITE_CARD_FAILED, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : mActivity.getString(R.string.card_op_failed)));
        } else if ("release".equals("release")) {
            errorCb.apply(JSONMsgUtil.getErrorRespJson(READ_WRITE_CARD_FAILED, mActivity.getString(R.string.card_op_failed)));
        }
    }

    /**
     * A result of 0 means the password matched. Any other controller code still goes to successCb,
     * as an error JSON carrying that code, so only parse, empty-input and I/O failures reach
     * errorCb.
     */
    @JSBridgeMethod
    public void verifyPwd(String json, JBCallback successCb, JBCallback errorCb) {
        if (errorCb == null || successCb == null) return;
        String pwd;
        try {
            JSONObject jsonObj = new JSONObject(json);
            pwd = jsonObj.getString("pwd");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCb.apply(JSONMsgUtil.getErrorRespJson(-4, e.getMessage()));
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            errorCb.apply(JSONMsgUtil.getErrorRespJson(-2, "params is empty"));
            return;
        }
        try {
            int result = cardController.verifyPassword(pwd);
            if (result == 0) {
                successCb.apply(JSONMsgUtil.getSuccessRespJson(mActivity.getString(R.string.pwd_right)));
            } else {
                successCb.apply(JSONMsgUtil.getErrorRespJson(result, mActivity.getString(R.string.pwd_wrong)));
            }
        } catch (IOException e) {
            e.printStackTrace();
            returnReadWriteCardFailCallback(errorCb, e);
        }
    }

    /**
     * Both oldPwd and newPwd must be non-empty, otherwise the reply is -2. A nonzero result from
     * updateCardPassWord goes to successCb as an error JSON with that code, and an IOException
     * gets the generic card-failure reply.
     */
    @JSBridgeMethod
    public void modifyPwd(String json, JBCallback successCb, JBCallback errorCb) {
        if (errorCb == null || successCb == null) return;
        String oldPwd;
        String newPwd;
        try {
            JSONObject jsonObj = new JSONObject(json);
            oldPwd = jsonObj.getString("oldPwd");
            newPwd = jsonObj.getString("newPwd");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCb.apply(JSONMsgUtil.getErrorRespJson(-4, e.getMessage()));
            return;
        }

        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            errorCb.apply(JSONMsgUtil.getErrorRespJson(-2, "params is empty"));
            return;
        }

        try {
            int result = cardController.updateCardPassWord(oldPwd, newPwd);
            if (result == 0) {
                successCb.apply(JSONMsgUtil.getSuccessRespJson(mActivity.getString(R.string.card_op_ok)));
            } else {
                successCb.apply(JSONMsgUtil.getErrorRespJson(result, mActivity.getString(R.string.card_op_failed)));
            }
        } catch (IOException e) {
            e.printStackTrace();
            returnReadWriteCardFailCallback(errorCb, e);
        }
    }

    /**
     * read packet info (balance and trade count)
     */
    @DebugLog
    @JSBridgeMethod
    public void readWalletInfo(JBCallback successCb, JBCallback errCb) {
        if (errCb == null || successCb == null) return;

        Bundle bundle = new Bundle();
        try {
            // When readPacketInfo returns 0, the Bundle holds card_money and
            // card_total_trade_count. A nonzero code goes to errCb as -3 with the code in the
            // message, unlike the person-info read below.
            int res = cardController.readPacketInfo(bundle);
            Log.d(TAG, "readWalletInfo: read res=" + res);
            if (res == 0) {
                int balance = bundle.getInt("card_money");
                int tradeCount = bundle.getInt("card_total_trade_count");
                JsonObject resp = new JsonObject();
                resp.addProperty("tradeCount", tradeCount);
                resp.addProperty("moneyAmount", balance);
                resp.addProperty("resultCode", "0000");
                resp.addProperty("resultMessage", mActivity.getString(R.string.card_op_ok));
                final Gson gson = new Gson();
                successCb.apply(gson.toJson(resp));
            } else {
                errCb.apply(JSONMsgUtil.getErrorRespJson(READ_WRITE_CARD_FAILED, "read failed,res code=" + res));
            }

        } catch (IOException e) {
            e.printStackTrace();
            errCb.apply(JSONMsgUtil.getErrorRespJson(READ_WRITE_CARD_FAILED, e.getMessage()));
        }
    }

    @DebugLog
    @JSBridgeMethod
    public void readSimplePersonInfo(JBCallback successCb, JBCallback errCb) {
        if (errCb == null || successCb == null) return;

        try {
            CardInfo cardInfo = new CardInfo();
            // readCardInfo2 fills cardInfo. A nonzero code is still passed to successCb, as an
            // error JSON with that code; only an IOException reaches errCb.
            int res = cardController.readCardInfo2(cardInfo);
            String resp;
            if (res == 0) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("dealNum", cardInfo.getDealNum());
                jsonObject.addProperty("personNum", cardInfo.getPersonalNum());
                jsonObject.addProperty("name", cardInfo.getName());
                jsonObject.addProperty("cardSn", cardInfo.getCardSerialNo());
                jsonObject.addProperty("resultCode", "0000");
                jsonObject.addProperty("resultMessage", mActivity.getString(R.string.card_op_ok));
                final Gson g = new Gson();
                resp = g.toJson(jsonObject);
            } else {
                resp = JSONMsgUtil.getErrorRespJson(res, mActivity.getString(R.string.card_op_failed));
            }
            Log.d(getClass().getSimpleName(), "readSimplePersonInfo: resp=>" + resp);

            successCb.apply(resp);
        } catch (IOException e) {
            e.printStackTrace();
            returnReadWriteCardFailCallback(errCb, e);
        }
    }

    /**
     * add to or subtract from the card packet balance
     *
     * @param param [int walletNum, double tradeAmount (not null)]
     * @param successCb
     * @param errCb
     */
    @JSBridgeMethod
    public void modifyWalletBalance(JBMap param, JBCallback successCb, JBCallback errCb) {

        // Only wallet 0 is accepted. Any other number throws IllegalArgumentException out of the
        // bridge call instead of answering through errCb.
        int walletNum = param.getInt("walletNum");

        if (walletNum < 0) {
            throw new IllegalArgumentException("packet num cannot below 0 !");
        } else if (walletNum > 0) {
            throw new IllegalArgumentException("packet num not support!");
        }

        double tradeAmount = param.getDouble("tradeAmount");

        // The amount is rounded half-up to two decimals and scaled to integer cents: 1.5 becomes
        // 1.50 and then 150, and -2.25 becomes -225.
        BigDecimal changeAmnt = new BigDecimal(tradeAmount);
        changeAmnt = changeAmnt.setScale(2, BigDecimal.ROUND_HALF_UP);

        int changeMoneyAmnt = changeAmnt.multiply(new BigDecimal(100)).intValue();
        int res = -1;
        try {
            if (walletNum == 0) {
                // The sign picks the operation: a negative amount calls minusMoney with the
                // absolute cents, so -225 debits 225, while zero or a positive amount calls
                // addMoney.
                if (changeMoneyAmnt < 0) {
                    res = cardController.minusMoney(Math.abs(changeMoneyAmnt));
                } else {
                    res = cardController.addMoney(changeMoneyAmnt);
                }

                Log.d(getClass().getSimpleName(), "changePacketBalance: has write card");
            }

            // res starts at -1, so it is 0 here only after a controller write that succeeded.
            if (res != 0) {
                throw new IOException("write card failed,res code=" + res);
            }
            successCb.apply(JSONMsgUtil.getSuccessRespJson("write packet ok"));
        } catch (IOException e) {
            e.printStackTrace();
            errCb.apply(JSONMsgUtil.getErrorRespJson(READ_WRITE_CARD_FAILED, e.getMessage()));
        }
    }

    /**
     * When a card is present, replies to successCb with "0000", card_op_ok and the card serial as
     * hex. Otherwise, including when isCardPresent throws, it sends "0001" with card_not_present
     * to failCb. Both callbacks receive a JsonObject, not a string.
     */
    @JSBridgeMethod
    public void isCardExist(JBCallback successCb, JBCallback failCb) {
        boolean res = false;
        JsonObject resObj = new JsonObject();
        Gson gson = new Gson();

        String resCode = "0001";
        String resMsg = mActivity.getString(R.string.card_not_present);
        try {
            res = cardController.isCardPresent();
        } catch (IOException e) {
            e.printStackTrace();
            resObj.addProperty("resultCode", resCode);
            resObj.addProperty("resultMessage", resMsg);
        }

        if (res) {
            resCode = "0000";
            resMsg = mActivity.getString(R.string.card_op_ok);
            // CARD_TAG is read from the controller only after isCardPresent returned true; its id
            // bytes become the hex cardSn.
            String cardSn = StringUtils.bytesToHexString(cardController.CARD_TAG.getId());
            resObj.addProperty("cardSn", cardSn);
        }

        resObj.addProperty("resultCode", resCode);
        resObj.addProperty("resultMessage", resMsg);
        if (resCode.equals("0000")) {
            successCb.apply(resObj);
        } else failCb.apply(resObj);
    }

    /**
     * Asks the controller whether the current CARD_TAG is a CPU card; an IOException propagates to
     * the caller.
     */
    public boolean isUsingCPU() throws IOException {
        return cardController.isUsingCPU(cardController.CARD_TAG);
    }


    /**
     * @return JSON String:
     * {
     * resultCode: "",
     * resultMessage: "",
     * }
     */
    public String isNFCSupported() {
        JsonObject jsonObject = new JsonObject();
        final Gson gson = new Gson();
        String resCode = "0001", resMsg;
        // getDefaultAdapter returns null on devices without NFC, which yields "0001" and
        // nfc_not_support; having an adapter does not mean NFC is switched on.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (nfcAdapter != null) {
            resCode = "0000";
            resMsg = mActivity.getString(R.string.nfc_supported);
        } else {
            resCode = "0001";
            resMsg = mActivity.getString(R.string.nfc_not_support);
        }
        jsonObject.addProperty("resultCode", resCode);
        jsonObject.addProperty("resultMessage", resMsg);
        return gson.toJson(jsonObject);
    }

    @Override
    public String getModuleName() {
        return "card";
    }
}
