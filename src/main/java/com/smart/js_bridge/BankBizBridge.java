/*
 * Exposes bank top-up, bank balance query and bank payment to web pages as a JS bridge module,
 * forwarding requests through BankBizOperator and CCBPayOperator and answering through the page's
 * callbacks. init must run first: it configures the operator and starts a background thread whose
 * looper builds the handler that owns record storage. A top-up saves its record synchronously,
 * sends the request with that record's id, and the shared listener later queues a status update
 * for the same id. Each load or query call overwrites bizType, the callback fields and
 * currentRecordID, and the response is read against whatever they hold when it arrives.
 */
package com.smart.js_bridge;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.apkfuns.jsbridge.module.JBCallback;
import com.apkfuns.jsbridge.module.JBMap;
import com.apkfuns.jsbridge.module.JSBridgeMethod;
import com.apkfuns.jsbridge.module.JsModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.smart.bank.PayResultListener;
import com.smart.bank.ccb.CCBPayOperator;
import com.smart.loadmoney.bankbiz.BankBizOperator;
import com.smart.loadmoney.record.BankBizDatabase;
import com.smart.loadmoney.record.LoadRecordEntity;
import com.smart.loadmoney.record.RecordDAO;
import com.smart.pay.payRecord.PayRecordDAO;
import com.smart.pay.payRecord.PayRecordDatabase;
import com.smart.pay.payRecord.PayRecordEntity;
import com.smart.prepose.PrePoseBiz;
import com.smart.socket.SendResultListener;
import com.smart.webplatform.R;
import com.smart.webplatform.WebPlatformApp;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BankBizBridge extends JsModule {
    private static final String TAG = "BankBizBridge";

    /**
     * Values of bizType; the shared listener checks them to choose the response parser.
     */
    public static final int QUERY_BALANCE = 2;
    public static final int LOAD_MONEY = 1;

    public static final String RECORD_TIME_FORMAT = "yyyyMMddHHmmssSSS";

    /**
     * Message codes for BankWorkHandler; UPDATE_LOAD_MONEY_RECORD is 5875, one past the save code.
     */
    public static final int QUERY_LATEST_FLOW_NUM = 198;
    public static final int SAVE_LOAD_MONEY_RECORD = 5874;
    public static final int UPDATE_LOAD_MONEY_RECORD = SAVE_LOAD_MONEY_RECORD + 1;

    String pwdRegex = "^[0-9]{6}$";

    /**
     * Set by each load or query call and read when a response arrives, so it reflects the most
     * recent request.
     */
    int bizType;

    private String macID;
    private HandlerThread bankRecordThread;
    private BankWorkHandler dbHandler;
    private RecordDAO recordDAO;
    private PayRecordDAO payRecordDAO;
    /**
     * Id that status updates target; seeded with the stored record count one second after the
     * handler starts, then replaced by each save.
     */
    long currentRecordID = 0;
    private SimpleDateFormat sdf;

    /**
     * 钱包可以充入的最大金额 单位：分
     */
    private int walletMaxLimitInFen;

    /**
     * Callbacks of the latest load or query; the listener answers through these fields, not
     * through any call's own parameters.
     */
    JBCallback onReceive;
    JBCallback onFailed;

    BankBizOperator bizOperator = new BankBizOperator();
    SendResultListener resultListener = new H5ResultListener();

    public void setMacID(String macID) {
        this.macID = macID;
    }

    /**
     * Must precede the bridge calls: the handler used by loadMoney exists only once the new
     * thread's looper is ready, which happens asynchronously after start().
     */
    public void init(String ip, int port, String macID) {
        bizOperator.setIp(ip);
        bizOperator.setPort(port);
        Log.d(TAG, "init: macId =" + macID);
        bizOperator.setMachineId(macID);

        this.macID = macID;
        bankRecordThread = new HandlerThread("bankRecordThread") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // Runs on the new thread before its loop begins, so the handler is bound to this
                // looper.
                initDBWorkHandler();
            }
        };
        bankRecordThread.start();
        sdf = new SimpleDateFormat(RECORD_TIME_FORMAT);
    }

    private void initDBWorkHandler() {
        Looper looper = bankRecordThread.getLooper();
        dbHandler = new BankWorkHandler(looper);
    }

    public void setWalletMaxLimitInFen(int walletMaxLimitInFen) {
        this.walletMaxLimitInFen = walletMaxLimitInFen;
    }

    /**
     * quit() ends the looper and drops its pending messages, so queued record updates are
     * discarded; a new init starts a fresh thread.
     */
    public void stopBiz() {
        if (bankRecordThread != null) {
            bankRecordThread.interrupt();
            bankRecordThread.quit();
            bankRecordThread = null;
            Log.w(TAG, "close: op thread close");
        }
    }

    @JSBridgeMethod(methodName = "loadMoney")
    public void loadMoneyFromBankAccount(String jsonStr, JBCallback onReceive, JBCallback onFailed) {
        Log.d(TAG, "loadMoneyFromBankAccount: start");
        try {
            Gson gson = new Gson();
            LoadRecordEntity record = gson.fromJson(jsonStr,LoadRecordEntity.class);
            if (onReceive == null || onFailed == null) {
                return;
            }
            if(record == null) {
                throw new JSONException("cannot parse json str into record");
            }

            if (TextUtils.isEmpty(record.getBankAccount())) {
                throw new IllegalArgumentException("bank account cannot be empty");
            }
            bizType = LOAD_MONEY;

            this.onReceive = onReceive;
            this.onFailed = onFailed;
            String idType = null;
            String idNum = null;
            String personName = null;

            Map<String, String> jsonMap = JSONMsgUtil.parseJsonToMap(jsonStr);

            int loadAmountInFen;
            try {
                // ddje is the amount in fen; a value too big for int, or a missing key, lands here
                // and is reported with code -2 as too large.
                loadAmountInFen = Integer.parseInt(jsonMap.get("ddje"));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(WebPlatformApp.getInstance().getString(R.string.load_amount_too_large));
            }

            Log.d(TAG, "loadMoneyFromBankAccount: loadAmountInFen="+loadAmountInFen);
            Log.d(TAG, "loadMoneyFromBankAccount: wallet max limit="+ walletMaxLimitInFen);

            // A missing or non-numeric balance throws NumberFormatException, which the
            // IllegalArgumentException catch reports as code -2.
            int walletBalance = Integer.parseInt(jsonMap.get("amountBeforeTrade"));
            // A limit of 0 or less disables the check; e.g. limit 100000, balance 95000 and load
            // 6000 give 101000, which is rejected with the limit shown as 1000.00.
            if(walletMaxLimitInFen > 0) {
                if(walletBalance + loadAmountInFen > walletMaxLimitInFen) {
                    double maxAmountInYuan = new BigDecimal(walletMaxLimitInFen).divide(new BigDecimal(100)).doubleValue();
                    DecimalFormat format = new DecimalFormat("0.00");

                    String maxAmountStr = format.format(maxAmountInYuan);

                    String fmt = WebPlatformApp.getInstance().getString(R.string.balance_too_large_after_load);
                    String errorMsg = String.format(fmt,maxAmountStr);
                    throw new IllegalArgumentException(errorMsg);
                }
            }
            // Divides the parsed amount by 100 before storing, e.g. 1500 becomes 15.0.
            record.setAmountInYuan(new BigDecimal(record.getAmountInYuan()).divide(new BigDecimal(100)).doubleValue());
            record.setTradeTime(sdf.format(new Date()));
            record.setUpFlag(0);
            record.setTradeFlag(0);
            record.setBizTypeCode("04");
            record.setMacID(macID);
            // Takes the next value of the shared pay-record counter, so each load gets a distinct
            // device flow number.
            record.setDeviceFlowNum(PrePoseBiz.getPayRecordCount().incrementAndGet());

            Log.d(TAG, "loadMoneyFromBankAccount: device record flowNum="+record.getDeviceFlowNum());

            // Saved on this thread, so the request below carries this record's id.
            dbHandler.handleMessage(Message.obtain(dbHandler,
                    SAVE_LOAD_MONEY_RECORD, record));

            if(TextUtils.isEmpty(record.getPersonID())) {
                Log.d(TAG, "loadMoneyFromBankAccount: getPersonID is empty");
            }


            // idType and idNum stay null when absent and are passed on as null.
            if (jsonMap.get("idType") != null) {
                idType = jsonMap.get("idType");
            }

            if (jsonMap.get("idNum") != null) {
                idNum = jsonMap.get("idNum");
            }

            if (jsonMap.get("personName") != null) {
                personName = jsonMap.get("personName");
            }

            Log.d(TAG, "loadMoneyFromBankAccount: bank account=" + record.getBankAccount());
            // The reply comes back through resultListener, which uses the bizType set above to
            // parse it as a load response.
            bizOperator.sendLoadReqInJson(record.getPersonID(), currentRecordID,
                    record.getPersonNum(), record.getBankAccount(),
                    loadAmountInFen, idType, idNum, resultListener);

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            // Uses the onFailed parameter, which shadows the field, so errors raised before the
            // field is set still reach this caller.
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, ex.getMessage()));
        } catch (JSONException e) {
            e.printStackTrace();
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-4, e.getMessage()));
        }

    }

    @JSBridgeMethod(methodName = "queryBalance")
    public void queryBalanceInBankAccount(String jsonStr, JBCallback onReceive,
                                          JBCallback onFailed) {
        if(onReceive == null || onFailed == null) {
            return;
        }
        Log.d(TAG, "queryBalanceInBankAccount: start");

        bizType = QUERY_BALANCE;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String ryid = null;
            String bankAccount = null;
            String idType = null;
            String idNum = null;

            this.onReceive = onReceive;
            this.onFailed = onFailed;

            // getString throws JSONException when bankAccount or ryid is missing, reported as code
            // -4.
            bankAccount = jsonObject.getString("bankAccount");

            if (TextUtils.isEmpty(bankAccount)) {
                throw new IllegalArgumentException("bank account cannot be empty");
            }
            ryid = jsonObject.getString("ryid");

            if (jsonObject.has("idType")) {
                idType = jsonObject.getString("idType");
            }

            if (jsonObject.has("idNum")) {
                idNum = jsonObject.getString("idNum");
            }
            bizOperator.sendQueryBalanceReqInJson(ryid, bankAccount, idType, idNum, resultListener);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-2, ex.getMessage()));
        } catch (JSONException e) {
            e.printStackTrace();
            onFailed.apply(JSONMsgUtil.getErrorRespJson(-4, e.getMessage()));
        }
    }

    @JSBridgeMethod
    public void payByBank(JBMap jbMap) {
        // The page passes a map holding success and error callbacks and a data object, which is
        // converted to a string for the CCB operator.
        final JBCallback success = jbMap.getCallback("success");
        final JBCallback error = jbMap.getCallback("error");
        String data = jbMap.getJBMap("data").convertJS();
        CCBPayOperator ccbPayOperator = new CCBPayOperator();
        // Initialised with the Activity only when the module's context is one.
        if (mContext instanceof Activity) ccbPayOperator.init((Activity) mContext);
        Map<String, String> params = ccbPayOperator.initParamsMap(data);
        String PUB = mContext.getString(R.string.ccb_pub_key);
        if (TextUtils.isEmpty(PUB)) {
            error.apply((JSONMsgUtil.getErrorRespJson(-2, "pub key is empty")));
            return;
        }
        // The public key is added only so the MAC covers it, then removed, so the sent string
        // carries the MAC but not the key; reordering these steps changes the MAC or what is sent.
        params.put("PUB", PUB);
        String mac = ccbPayOperator.getMD5(ccbPayOperator.generatePayParamsStr(params).getBytes());
        params.put("MAC", mac);
        params.remove("PUB");
        String sendData = ccbPayOperator.generatePayParamsStr(params);
        // Results go to this call's own callbacks, so payments share no state with the load and
        // query fields.
        ccbPayOperator.sendPayReq(sendData, new PayResultListener() {
            @Override
            public void onPaySuccess() {
                success.apply(JSONMsgUtil.getSuccessRespJson("trade success"));
            }

            @Override
            public void onPayFailed(String reason) {
                error.apply(JSONMsgUtil.getErrorRespJson(-8, reason));
            }
        });
    }

    /**
     * Single listener shared by load and balance requests; it routes by bizType and answers
     * through the callback fields.
     */
    private class H5ResultListener implements SendResultListener {
        @Override
        public void onReceive(byte[] resp) {

            String jsonStr = null;

            if(bizType == QUERY_BALANCE) {
                jsonStr = bizOperator.parseQueryBankBalanceJsonResp(resp);
            }
            else if(bizType == LOAD_MONEY) {
                jsonStr = bizOperator.parseLoadMoneyJsonResp(resp);

                try {
                    JSONObject loadResult = new JSONObject(jsonStr);
                    int recordUpdateFlag;

                    // resultCode 0 marks the record 2, anything else 1; the update is queued to
                    // the worker thread rather than run inline.
                    if(loadResult.getInt("resultCode") == 0) {
                        recordUpdateFlag = 2;
                    }
                    else {
                        recordUpdateFlag = 1;
                    }

                    //更新本地存储的支付状态
                    dbHandler.sendMessage(Message.obtain(dbHandler,
                            UPDATE_LOAD_MONEY_RECORD, recordUpdateFlag, 0));

                } catch (JSONException e) {
                    // On a reply that isn't valid JSON no update is queued and the record keeps
                    // its initial flag, but the page still receives the parsed string.
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "onReceive: resp json="+jsonStr);

            // For a bizType other than the two known values, jsonStr stays null and null is passed
            // to the page.
            onReceive.apply(jsonStr);
        }

        @Override
        public void onFailed(int reason) {

            if(bizType == LOAD_MONEY) {
                //更新本地存储的为支付失败
                dbHandler.sendMessage(Message.obtain(dbHandler,
                        UPDATE_LOAD_MONEY_RECORD, 1, 0));
            }

            JsonObject resObj = new JsonObject();

            Gson gson = new Gson();
            String errMsg;
            // Reason 1 maps to host not found, 2 to connect failed, any other code to unknown
            // error; the page always gets resultCode -1.
            if(reason == 1) {
                errMsg = WebPlatformApp.getInstance().getString(R.string.host_not_found);
            }
            else if(reason == 2) {
                errMsg = WebPlatformApp.getInstance().getString(R.string.connect_failed);
            }
            else {
                errMsg = WebPlatformApp.getInstance().getString(R.string.unknown_error);
            }
            resObj.addProperty("resultCode",-1);
            resObj.addProperty("resultMessage", errMsg);

            Log.d(TAG, "onFailed: resp json="+ gson.toJson(resObj));
            onFailed.apply(resObj);
        }
    }



    /**
     * Runs on bankRecordThread for queued messages; the save in loadMoney calls handleMessage
     * directly, so that case runs on the caller's thread.
     */
    private class BankWorkHandler extends Handler {
        BankWorkHandler(Looper looper) {
            super(looper);
            // Fills the outer DAO fields, so they stay null until the looper is prepared.
            recordDAO = BankBizDatabase.getInstance(WebPlatformApp.getInstance()).getRecordDAO();
            payRecordDAO = PayRecordDatabase.getInstance(WebPlatformApp.getInstance()).getRecordDAO();
            sendEmptyMessageDelayed(QUERY_LATEST_FLOW_NUM, 1000);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(recordDAO == null) {
                return;
            }
            switch (msg.what) {
                case QUERY_LATEST_FLOW_NUM:
                    currentRecordID = recordDAO.getTotalCount();
                    break;
                case SAVE_LOAD_MONEY_RECORD:
                    if(msg.obj instanceof LoadRecordEntity) {
                        LoadRecordEntity entity = (LoadRecordEntity) msg.obj;
                        // saveRecord's return value becomes the id used by the next status update.
                        currentRecordID = recordDAO.saveRecord(entity);
                        Log.d(TAG,"handleMessage: save load record,record id="+currentRecordID);

                        //保存到充值记录
                        PayRecordEntity payRecordEntity = new PayRecordEntity();
                        // Also writes the amount, already divided by 100, with the current time
                        // into the pay-record table; only these two fields are set.
                        payRecordEntity.setTradeMoneyInName(entity.getAmountInYuan());
                        payRecordEntity.setTradeTime(new Date());
                        payRecordDAO.insertPayRecord(payRecordEntity);
                    }
                    break;
                case UPDATE_LOAD_MONEY_RECORD:
                    int recordStatusFlag = msg.arg1;
                    Log.d(TAG,"handleMessage: update load record status,current record id="+currentRecordID);
                    // Updates whichever record currentRecordID names when the message runs, so a
                    // newer save in between redirects this update.
                    recordDAO.setRecordFlagByFlowNum(currentRecordID,recordStatusFlag);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String getModuleName() {
        // Namespace under which the annotated methods are exposed to the page.
        return "bankBiz";
    }
}
