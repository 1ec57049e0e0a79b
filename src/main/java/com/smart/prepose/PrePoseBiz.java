/*
 * Runs a payment terminal's exchange with a server over a SmartClientSocket and exposes part of it
 * to JavaScript as the "prepose" module. Requests are framed by a DataHandler412Impl and written
 * to the socket. The socket posts connect, failure and received-frame events to mHandler, which
 * routes each frame by command code to a parser; the parser reports to the ReceiveBizRespListener
 * or to the current ResultListener. Database work (upload flags, black-list changes, pay records)
 * and reconnects run on the "dbWork" HandlerThread through DBWorkHandler, which both handlers feed
 * with messages. Each successful connection starts heartbeats, a black-list sync and a loop that
 * uploads load records one by one; openSocket reads the ip and port set beforehand, and
 * closeSocket stops the socket, its pool and the database thread.
 */
package com.smart.prepose;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.apkfuns.jsbridge.module.JBCallback;
import com.apkfuns.jsbridge.module.JSBridgeMethod;
import com.apkfuns.jsbridge.module.JsModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.smart.blacklist.BlacklistBean;
import com.smart.blacklist.BlacklistDAO;
import com.smart.blacklist.BlacklistDatabase;
import com.smart.cmd.AbstractProtocolDataHandler;
import com.smart.cmd.CmdDataBean;
import com.smart.cmd.Impl412.DataHandler412Impl;
import com.smart.js_bridge.JSONMsgUtil;
import com.smart.loadmoney.record.BankBizDatabase;
import com.smart.loadmoney.record.LoadRecordEntity;
import com.smart.loadmoney.record.RecordDAO;
import com.smart.pay.payItem.PayItemEntity;
import com.smart.pay.payRecord.PayRecordDAO;
import com.smart.pay.payRecord.PayRecordDatabase;
import com.smart.pay.payRecord.PayRecordEntity;
import com.smart.socket.CardCxmApplyRespose;
import com.smart.socket.RegistMachineRespose;
import com.smart.socket.SendMachineRegisterBody;
import com.smart.socket.SendResultListener;
import com.smart.socket.SmartClientSocket;
import com.smart.socket.ThirdQRRespose;
import com.smart.util.DataUtil;
import com.smart.utils.PreferenceUtils;
import com.smart.utils.StringUtils;
import com.smart.webplatform.WebPlatformApp;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class PrePoseBiz extends JsModule{

    /**
     * Default black-list version, used until refreshBlacklist saves one to preferences; heartbeats
     * and black-list queries send whichever version is current.
     */
    public static final String EMPTY_BLACK_LIST_VERSION="FFFFFFFFFFFF";
    /**
     * Static, so all instances share it: uploadRecord and sendMacRegReq set it, a timeout reports
     * it, and received answers are routed by it when no resultListener is set.
     */
    public static int bizCode;

    public static final String NEW_BLACK_VER_STR="new black ver";
    /**
     * Static counter of the last pay-record flow number; DBWorkHandler seeds it from
     * getLatestFlowNum when it is built and sets it again after each insert.
     */
    private static AtomicLong payRecordCount=new AtomicLong();

    /**
     * Bound to the dbWork thread and null until that thread's looper is ready, which is why
     * several callers check it or wait for it.
     */
    private Handler dbHandler;
    /**
     * mHandler and dbHandler each switch on msg.what, and mHandler also receives the socket's own
     * codes, so a new code must not reuse a value the same handler already handles.
     */
    public static final int SET_UPLOAD_STATUS =1587;

    /**
     * 检查是否需要上传记录
     */
    public static final int VERIFY_NEED_UPLOAD_RECORD =1586;


    /**
     * volatile because mHandler's thread writes it and the dbWork thread reads it in the upload
     * loop.
     */
    private volatile boolean needUploadRecordInLoop=false;
    private static final String TAG="PrePoseBiz";
    private static final int UPLOAD_RECORD =1591;

    private static final int REGISTER_SUCCESS =1589;

    public static final int REGISTER_MACHINE =1590;
    public static final int GET_NOT_UPLOAD_RECORD=1588;
    private RecordDAO recordDAO;
    private PayRecordDAO payRecordDAO;

    private BlacklistDAO blacklistDAO;

    public static final int SEND_CARD_PAY_REQ =1592;
    public static final int SEND_SCAN_QR_PAY_REQ =1593;

    public static final int QUERY_PAY_ITEM=1594;
    public static final String DEL_LIST="del_list";
    public static final String ADD_LIST="add_list";

    public static final int NOTICE_TRADE_FAILED=1596;
    public static final int REFRESH_BLACK_LIST_IN_DB =1597;
    public static final int SEND_REFRESH_BLACK_LIST_REQ=1598;


    public static final int SEND_HEART_BEAT_REQ =1600;

    public static final int QUERY_QR_TRADE_RESULT_REQ =1599;

    public static final int SAVE_PAY_RECORD =1595;

    /**
     * Built without a looper argument, so it runs on the thread that constructed this object,
     * which must have a prepared looper; every socket event is handled here.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case VERIFY_NEED_UPLOAD_RECORD:
                    // Before the dbWork thread has made dbHandler, the check is retried every 500
                    // ms; once it exists, the upload loop starts on that thread.
                    if(dbHandler==null){
                        sendEmptyMessageDelayed(VERIFY_NEED_UPLOAD_RECORD,500);
                    }else{
                        dbHandler.sendEmptyMessage(PrePoseBiz.GET_NOT_UPLOAD_RECORD);
                    }
                    break;

                case REGISTER_SUCCESS:
                    break;
                // 心跳未响应，交给工作线程重连
                case SmartClientSocket.RESTART_SOCKET:
                    dbHandler.sendEmptyMessage(msg.what);
                    break;
                // Fires 15 s after sendReq unless a received frame removed it first, and reports
                // the last bizCode with code FFFF and a dealInfo text.
                case NOTICE_TRADE_FAILED:
                    if(null!=bizRespListener){
                        JSONObject jsonObject=new JSONObject();
                        try {
                            jsonObject.put("dealInfo","operation time out");
                            bizRespListener.onRespReceive(bizCode,"FFFF",
                                    jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case SEND_REFRESH_BLACK_LIST_REQ:
                    getLatestBlacklist();
                    break;

                case SEND_HEART_BEAT_REQ:
                    sendHeartBeatReq();
                    break;


                // 收到服务器响应
                case SmartClientSocket.RECEIVE_MSG:
                    // Any received frame cancels the pending timeout, whichever request it
                    // answers.
                    removeMessages(NOTICE_TRADE_FAILED);
                    if(msg.obj instanceof CmdDataBean){
                        CmdDataBean dataBean=(CmdDataBean)msg.obj;
                        // Command codes 12, 16, 4, 17, 0x0f, 10 and 14 always go to fixed
                        // handlers, whatever bizCode holds.
                        if(dataBean.cmdCode==12){
                            parseBlackList(dataBean.getOrigData());
                            return;

                        }else if(dataBean.cmdCode==16){
                            parseAsyncQueryQRTradeResult(dataBean.getOrigData());
                            return;

                        }else if(dataBean.cmdCode==4){
                            parseCardTradeResult(dataBean.getOrigData());
                            return;

                        }else if(dataBean.cmdCode==17){
                            parseCardAccountTransferResult(dataBean.getOrigData());
                            return;
                        }
                        else if(dataBean.cmdCode==0x0f){
                            // The answer cancels the reconnect that sendHeartBeatReq armed.
                            mHandler.removeMessages(SmartClientSocket.RESTART_SOCKET);
                            mHandler.sendEmptyMessageDelayed(SEND_HEART_BEAT_REQ,300_000);
                            return;
                        }
                        else if(dataBean.cmdCode==10){
                            Log.d(TAG, "handleMessage: trade on card ");
                            return;
                        }
                        else if(dataBean.cmdCode==14){
                            parsePayItem(dataBean.getOrigData());
                            return;
                        }

                        // The command codes handled above return early. The register answer (0x01)
                        // goes to registResponse, other answers to the result listener.
                        byte[] bytes= dataBean.getOrigData();

                        // A set resultListener takes every remaining answer except code 1, so the
                        // bizCode branches below only run when no listener is set.
                        if(resultListener!=null && dataBean.cmdCode!=1){
                            // 去掉末尾4个字节后转为String输出
                            String strResp=new String(Arrays.copyOf(bytes,Math.max(0,bytes.length-4)), StandardCharsets.UTF_8);
                            Log.d(TAG, "onReceive: resp in String="+strResp);
                            resultListener.onStringReceive(strResp);
                        }else if(dataBean.cmdCode==1){
                            // registResponse stores the results and notifies the listener itself;
                            // it returns null, so this branch ends here.
                            byte[] usefulData= registResponse(bytes);
                            if(usefulData==null)return;
                        }
                        else if(bizCode==SEND_SCAN_QR_PAY_REQ){
                        }else if(bizCode==SEND_CARD_PAY_REQ){
                            parseCardTradeResult(bytes);
                        }else if(bizCode==QUERY_PAY_ITEM){
                            parsePayItem(bytes);
                        }
                    }
                    break;

                // 连接服务器失败
                case SmartClientSocket.CONNECT_FAILED:
                    // Code 2 goes to the current resultListener; in the upload loop its onFailed
                    // asks for the next record 1 s later.
                    if(resultListener!=null){
                        resultListener.onFailed(2);
                    }
                    if(bizRespListener!=null){
                        bizRespListener.onConnectFailed();
                    }
                    break;

                // 连接服务器成功
                case SmartClientSocket.CONNECT_SUCCESS:
                    if(bizRespListener!=null){
                        bizRespListener.onConnectSuccess();
                        Log.d(TAG, "handleMessage: connect ok");
                    }
                    // Each connection keeps itself alive with heartbeats, asks for the newest
                    // black list and uploads the load records not yet uploaded.
                    removeMessages(SEND_HEART_BEAT_REQ);
                    sendHeartBeatReq();
                    sendQueryBlacklistReq();
                    // The flag check keeps a repeated connection from starting a second upload
                    // loop.
                    if(!needUploadRecordInLoop){
                        setNeedUploadRecordInLoop(true);
                    }
                    break;
            }
        }
    };

    /**
     * Sends command 0x0f with the program version, a one-byte chip check number and the black-list
     * version, then arms RESTART_SOCKET for 5 s. An answer with code 0x0f removes that message;
     * without one, mHandler hands it to the dbWork thread, which reopens the socket.
     */
    public void sendHeartBeatReq(){
        Log.v(TAG, "sendHeartBeatReq: start send heart beat");
        // array() returns all 13 bytes of the buffer, so any bytes the three fields leave unfilled
        // are sent as zero.
        ByteBuffer bb=ByteBuffer.allocate(4+1+8);
        /**
         * 程序版本号
         */
        byte[] programVer=DataUtil.parseHexStrToArray("19081315");
        bb.put(programVer);
        /**
         * 安全芯片检测编号
         */
        byte samTestNo=2;
        bb.put(samTestNo);

        // The version saved by the last black-list refresh, or the all-F default before any
        // refresh.
        byte[] blackVer=DataUtil.parseHexStrToArray(blackListVersion);
        bb.put(blackVer);

        sendReq(CmdDataBean.newInstance(0,bb.array(),deviceId,(byte) 0x0f));
        mHandler.sendEmptyMessageDelayed(SmartClientSocket.RESTART_SOCKET,5000);
    }

    /**
     * Only one listener is held: uploadRecord, verifyLoadInfo and sendJsonReq each replace it, and
     * the most recent one receives every later answer not claimed by a command code above.
     */
    private ResultListener resultListener;

    private SmartClientSocket smartClientSocket;

    /**
     * Builds the full frame for both sendReq and sendJSONStrReq.
     */
    private AbstractProtocolDataHandler dataHandler=new DataHandler412Impl();
    private String ip;
    private int port;
    private String deviceId;
    private Gson gson=new Gson();

    /**
     * One thread, so socket tasks run in turn; a reopened socket's task starts once the previous
     * task's run has returned.
     */
    private ExecutorService netThreadPool= Executors.newSingleThreadExecutor();

    private SendResultListener sendResultListener =new PreposeSendResultListener();

    /**
     * Read once at construction; refreshBlacklist later updates this field and the preference
     * together.
     */
    private String blackListVersion=PreferenceUtils.getString(WebPlatformApp.getInstance(),
            BizParamsConst.BLACK_LIST_VERSION.name(), EMPTY_BLACK_LIST_VERSION);

    /**
     * dbHandler is created in onLooperPrepared, on this thread, so it exists only after start()
     * and the looper setup.
     */
    private HandlerThread dbWorkThread=new HandlerThread("dbWork"){
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            initDBWorkHandler();
        }
    };

    /**
     * The layout is a 2-byte response code, GB2312 text, then the frame's 4-byte MAC. Math.max and
     * Math.min keep the ranges valid when the data is shorter.
     */
    private void parseCardAccountTransferResult(byte[] data) {
        // copyOfRange pads with zero bytes when data holds fewer than 2 bytes.
        byte[] resp=Arrays.copyOfRange(data,0,2);
        String respCode=StringUtils.bytesToHexString(resp);
        String remindInfo=null;
        try {
            byte[] withoutMac=Arrays.copyOf(data,Math.max(0,data.length-4));
            // Example: 10 bytes of data leave 6 after the MAC, and bytes 2 to 5 become the trimmed
            // text; a failed decode leaves remindInfo null, and the listener still gets the
            // response code under CARD_ACCOUNT_TRANSFER.
            remindInfo = new String(Arrays.copyOfRange(withoutMac,Math.min(2,withoutMac.length),withoutMac.length),"GB2312").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(null!=bizRespListener){
            Log.d(TAG, "parseCardAccountTransferResult: remind info==>"+remindInfo);
            bizRespListener.onRespReceive(CARD_ACCOUNT_TRANSFER,respCode,remindInfo);
        }
    }

    private void parseAsyncQueryQRTradeResult(byte[] data) {
        // Layout: 2-byte response code, 6-byte trade number, 4-byte amount, then text; anything
        // shorter than 12 bytes is logged and dropped.
        if(data.length<12){
            Log.d(TAG, "parseAsyncQueryQRTradeResult: data too short, length="+data.length);
            return;
        }
        byte[] resp=Arrays.copyOfRange(data,0,2);
        byte[] tradeNo=new byte[6];
        System.arraycopy(data,2,tradeNo,0,tradeNo.length);

        byte[] tradeMoney=new byte[4];
        System.arraycopy(data,8,tradeMoney,0,tradeMoney.length);

        String respCode=StringUtils.bytesToHexString(resp);
        Log.d(TAG, "parseAsyncQueryQRTradeResult: resp code="+respCode);
        if(null!=bizRespListener){
            // The text runs to the end of data and is decoded with the platform's default charset.
            byte[] remindInfoBytes=Arrays.copyOfRange(data,12,data.length);
            String remindInfo=new String(remindInfoBytes).trim();

            // The amount from bytes 8 to 11 goes out as tradeMoney, next to the text as dealInfo,
            // under CODE_ACTIVE_SCAN_QR.
            int money=DataUtil.parseIntegerFromByteArray(tradeMoney,false);
            Gson gson = new Gson();
            JsonObject jsonObject=new JsonObject();
            jsonObject.addProperty("tradeMoney",money);
            jsonObject.addProperty("dealInfo",remindInfo);
            bizRespListener.onRespReceive(CODE_ACTIVE_SCAN_QR,respCode,gson.toJson(jsonObject));
        }
    }

    /**
     * Exposes the shared counter so callers can read the last saved flow number.
     */
    public static AtomicLong getPayRecordCount() {
        return payRecordCount;
    }

    private void parsePayItem(byte[] data) {
        String respCode=StringUtils.bytesToHexString(Arrays.copyOfRange(data,0,2));
        // Any response code other than 9000 is reported as FFFF with error -8, as is an answer
        // with no body.
        if(!respCode.equals("9000")){
            if(null!=bizRespListener){
                bizRespListener.onRespReceive(QUERY_PAY_ITEM,"FFFF", JSONMsgUtil.getErrorRespJson(-8,"get pay item failed"));
            }
            return;
        }
        byte[] body=Arrays.copyOfRange(data,2,data.length);
        if(body.length==0){
            if(null!=bizRespListener){
                bizRespListener.onRespReceive(QUERY_PAY_ITEM,"FFFF",JSONMsgUtil.getErrorRespJson(-8,"pay item info count not match expected size"));
            }
            return;
        }
        // The first body byte is the number of items the server says follow.
        int expectedSize=body[0];
        // The last 4 bytes of the answer are the frame's MAC, not item text.
        String itemInfo=new String(Arrays.copyOfRange(body,1,Math.max(1,body.length-4)));

        List<PayItemEntity> payItemEntities=parsePayItemFromStr(itemInfo);
        // Success needs at least one parsed item and a count equal to the announced one; a list
        // longer than 255, which one byte can't announce, skips the count check. Example:
        // announced 3 with one malformed entry gives 2 items, so FFFF is reported.
        if(payItemEntities.size()!=0 && (payItemEntities.size()>255 || expectedSize==payItemEntities.size())){
            if(null!=bizRespListener){
                Gson gson=new Gson();
                bizRespListener.onRespReceive(QUERY_PAY_ITEM,respCode,gson.toJson(payItemEntities));
            }
        }else{
            if(null!=bizRespListener){
                bizRespListener.onRespReceive(QUERY_PAY_ITEM,"FFFF",JSONMsgUtil.getErrorRespJson(-8,"pay item info count not match expected size"));
            }
        }
    }

    /**
     * Entries are split on '|' and fields on ','; entries with fewer than three fields are skipped
     * and fields after the third are ignored. The third field is a hex amount in cents, divided by
     * 100, so 1500 becomes 15.0; dividing by 100 always terminates, so divide without a rounding
     * mode can't throw.
     */
    private List<PayItemEntity> parsePayItemFromStr(String itemInfo) {
        String[] info=itemInfo.split("\\|");
        BigDecimal ratio=new BigDecimal(100);
        List<PayItemEntity> list=new ArrayList<>();
        for (String s : info) {
            String[] detailData=s.split(",");
            if(detailData.length<3){
                continue;
            }
            String itemCode=detailData[0];
            String itemName=detailData[1];
            /**
             * 分单位的金额
             */
            int itemPriceInIntegerMoney=
                    DataUtil.parseIntegerFromByteArray(DataUtil.parseHexStrToArray(detailData[2]),false);
            double money=new BigDecimal(itemPriceInIntegerMoney).divide(ratio).doubleValue();
            PayItemEntity payItemEntity=new PayItemEntity();
            payItemEntity.setItemCode(itemCode);
            payItemEntity.setItemPrice(money);
            payItemEntity.setItemTitle(itemName);

            list.add(payItemEntity);
        }
        return list;
    }

    private void parseBlackList(byte[] data) {
        String respCode=DataUtil.parseArrayToHexStr(Arrays.copyOfRange(data,0,2));
        Log.d(TAG, "parseBlackList: resp code="+respCode);
        Log.d(TAG, "parseBlackList: useful data="+DataUtil.parseArrayToHexStr(data));
        // A response code of 0000 ends parsing with no database change and no acknowledgement.
        if(respCode.equals("0000")){
            return;
        }
        // Under 8 bytes there is no full version; under 13 there is no record count, and parsing
        // stops at that point.
        if(data.length<8)return;
        /**
         * 黑名单版本:6个字节，编码为BCD
         */
        byte[] verByte=new byte[6];
        System.arraycopy(data,2,verByte,0,verByte.length);
        String blackListVer= DataUtil.bcd2Str(verByte);
        if(data.length<13)return;
        /**
         * 相关业务时间,4个字节
         */
        byte[] carHuBusiTimeInBlackListByte=new byte[4];
        System.arraycopy(data,8,carHuBusiTimeInBlackListByte,0,carHuBusiTimeInBlackListByte.length);
        int carHuBusiTimeInBlackList=DataUtil.parseIntegerFromByteArray(carHuBusiTimeInBlackListByte,false);
        /**
         * 变更记录条数,1个字节
         */
        int recordCount=Math.min(data[12]&0xFF,(data.length-13)/4);

        byte[] recordData=Arrays.copyOfRange(data,13,13+4*recordCount);

        List<BlacklistBean> shouldAddList=new ArrayList<>();
        List<BlacklistBean> shouldDelList=new ArrayList<>();
        for (int i = 0; i < recordCount; i++) {
            // Each 4-byte record is an operation byte and a 3-byte card id; operation 1 adds the
            // card, 2 removes it, and any other value is ignored.
            byte operationCode=recordData[4*i];
            int cardId=DataUtil.parseIntegerFromByteArray(Arrays.copyOfRange(recordData,4*i+1,4*(i+1)),true);
            BlacklistBean bean=new BlacklistBean();
            bean.setCardId(cardId);
            bean.setOperationCode(operationCode);

            switch (operationCode){
                case 1:
                    shouldAddList.add(bean);
                    break;
                case 2:
                    shouldDelList.add(bean);
                    break;
            }
        }
        Log.d(TAG, "parseBlackList: should add list count="+shouldAddList.size());
        Log.d(TAG, "parseBlackList: should del list count="+shouldDelList.size());

        // The lists travel as JSON in a Bundle so the database writes and the acknowledgement run
        // on the dbWork thread rather than on mHandler's thread.
        Message message=new Message();
        message.what=REFRESH_BLACK_LIST_IN_DB;
        Bundle bundle=new Bundle();
        Gson gson=new Gson();
        bundle.putString(DEL_LIST,gson.toJson(shouldDelList));
        bundle.putString(ADD_LIST,gson.toJson(shouldAddList));
        bundle.putString(NEW_BLACK_VER_STR,blackListVer);
        message.setData(bundle);
        message.setTarget(dbHandler);

        dbHandler.sendMessage(message);
    }

    private void parseCardTradeResult(byte[] data){
        CardCxmApplyRespose cardCsmApplyResponse=new CardCxmApplyRespose();
        CardCxmApplyRespose parsedResponse;
        try {
            // The last 4 bytes are the frame's MAC; the answer's own fields end before them.
            parsedResponse=cardCsmApplyResponse.parseResponse(4,Arrays.copyOf(data,Math.max(0,data.length-4)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            parsedResponse=null;
        }

        // When parsing fails or yields null, the listener hears nothing for this answer.
        if(null==parsedResponse)return;

        String responseStatus=parsedResponse.getResponseStatus();
        cardCsmApplyResponse.setResponseStatus(responseStatus);

        Gson gson=new Gson();
        String respJson=gson.toJson(parsedResponse);

        Log.d(TAG, "parseCardTradeResult: resp json==>"+respJson);
        if(bizRespListener!=null){
            Log.d(TAG, "parseCardTradeResult: return to front end");
            // The status and the full parsed answer as JSON go to the listener under
            // SEND_CARD_PAY_REQ.
            bizRespListener.onRespReceive(SEND_CARD_PAY_REQ,parsedResponse.getResponseStatus(),respJson);
        }

        switch (responseStatus){
            case "9000":
            case "9900":
                cardCsmApplyResponse.getInMoney();
                cardCsmApplyResponse.getOutMoney();
                break;
        }
    }


    /**
     * 上传充值记录，完成后继续获取下一条未上传的记录
     */
    private void uploadRecordWithCallBack(final LoadRecordEntity record) {
        Log.d(TAG, "uploadRecordWithCallBack: start upload,record num="+record.getFlowNum());
        uploadRecord(
                record, new ResultListener() {
                    @Override
                    public void onStringReceive(String resp) {
                        Log.d(TAG, "onStringReceive: resp="+resp);
                        try {
                            JSONObject jsonObject=new JSONObject(resp);
                            String resultCode=jsonObject.getString("resultCode");
                            // Only resultCode 0000 marks the record uploaded; any other code or
                            // unreadable JSON leaves it not uploaded for a later pass.
                            if(resultCode.equals("0000")){
                                Message message=new Message();
                                message.what=SET_UPLOAD_STATUS;
                                message.obj=record.getFlowNum();
                                dbHandler.sendMessage(message);
                                Log.d(TAG, "onStringReceive: start send change upload status req");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // SET_UPLOAD_STATUS was queued before this delayed lookup on the same
                        // handler, so the record is marked before the next one is looked for;
                        // failure and success both continue the loop after 1 s.
                        dbHandler.sendEmptyMessageDelayed(GET_NOT_UPLOAD_RECORD,1000);
                    }

                    @Override
                    public void onFailed(int code) {
                        Log.d(TAG, "onFailed: code="+code);
                        dbHandler.sendEmptyMessageDelayed(GET_NOT_UPLOAD_RECORD,1000);
                    }
                }
        );
    }

    public boolean isNeedUploadRecordInLoop() {
        return needUploadRecordInLoop;
    }

    /**
     * Turning the loop on starts one check unless it is already on. Turning it off removes the
     * queued checks, and the loop stops at its next turn.
     */
    public void setNeedUploadRecordInLoop(boolean needUploadRecordInLoop) {
        if(needUploadRecordInLoop){
            if(!this.needUploadRecordInLoop) mHandler.sendEmptyMessage(VERIFY_NEED_UPLOAD_RECORD);
        }else{
            mHandler.removeMessages(VERIFY_NEED_UPLOAD_RECORD);
            if(dbHandler!=null) dbHandler.removeMessages(GET_NOT_UPLOAD_RECORD);
        }
        this.needUploadRecordInLoop = needUploadRecordInLoop;
    }

    /**
     * getLooper waits until the started thread has prepared its looper, so the handler runs on
     * dbWork whichever thread calls this.
     */
    private void initDBWorkHandler() {
        Looper looper=dbWorkThread.getLooper();
        dbHandler=new DBWorkHandler(looper);
    }

    /**
     * Starting the thread here leads to onLooperPrepared creating dbHandler shortly afterwards, on
     * that thread.
     */
    public PrePoseBiz(){
        super();
        dbWorkThread.start();
    }

    /**
     * 解析扫码交易结果并返回对应的状态
     * @param data 响应数据
     */
    private void parseScanQrTradeResult(byte[] data){
        ThirdQRRespose response=ThirdQRRespose.parseResponse(data);
        String respJson=gson.toJson(response);
        Log.d(TAG, "parseScanQrTradeResult: resp json==>"+respJson);
        if(bizRespListener!=null){
            bizRespListener.onRespReceive(SEND_SCAN_QR_PAY_REQ,response.getResponseStatus(),respJson);
        }
        if(response.getResponseStatus().equals("9000")){
            double inMoney=Double.parseDouble(response.getInMoney());
            double outMoney=Double.parseDouble(response.getOutMoney());
        }
    }

    /**
     * The insert happens later on the dbWork thread; payRecordCount changes only once it has run.
     */
    public void savePayRecord(PayRecordEntity record){
        if(dbHandler==null){
            // Right after construction the database thread may not have made its handler yet.
            initDBWorkHandler();
        }
        Message message=Message.obtain(dbHandler, SAVE_PAY_RECORD,record);
        dbHandler.sendMessage(message);
    }

    /**
     * Runs on dbWork: inserts the added cards, then deletes the removed ones, saves the new
     * version to preferences and to the field, and acknowledges with command 0x8c carrying 9000
     * and the version bytes. Later heartbeats and queries send this version.
     */
    private void refreshBlacklist(Bundle bundle) {
        Gson gson=new Gson();

        String addListStr=bundle.getString(ADD_LIST);
        String delListStr=bundle.getString(DEL_LIST);
        Type blacklistBeanType=new TypeToken<List<BlacklistBean>>(){}.getType();

        List<BlacklistBean> addList=gson.fromJson(addListStr,blacklistBeanType);
        List<BlacklistBean> delList=gson.fromJson(delListStr,blacklistBeanType);

        blacklistDAO.insertBlackList(addList);
        blacklistDAO.delBlacklist(delList);

        Log.d(TAG, "refreshBlacklist: total count="+blacklistDAO.queryBlackListCount());
        String newBlackListVer=bundle.getString(NEW_BLACK_VER_STR);
        PreferenceUtils.putString(WebPlatformApp.getInstance()
                ,BizParamsConst.BLACK_LIST_VERSION.name()
                , newBlackListVer);
        blackListVersion=newBlackListVer;


        /**
         * 请求数据包格式:9000(2) + 新版本号(6)
         */
        byte[] updateReqData=DataUtil.parseHexStrToArray(newBlackListVer);
        ByteBuffer bb=ByteBuffer.allocate(2+updateReqData.length);
        byte[] respCode=DataUtil.parseHexStrToArray("9000");
        bb.put(respCode);
        bb.put(updateReqData);
        sendReq(CmdDataBean.newInstance(0,bb.array(),deviceId,(byte) 0x8c));
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String getModuleName() {
        return "prepose";
    }

    /**
     * Called from JavaScript with a load record as JSON; the server's answer text or the failure
     * code returns through the two callbacks. It replaces the shared resultListener, so the most
     * recent caller receives the next answer.
     */
    @JSBridgeMethod
    public void verifyLoadInfo(String json, final JBCallback callback, final JBCallback errorCallBack) {
        uploadRecord(gson.fromJson(json, LoadRecordEntity.class), new ResultListener() {
            @Override
            public void onStringReceive(String usefulData) {
                callback.apply(usefulData);
            }

            @Override
            public void onFailed(int errorCode) {
                errorCallBack.apply(errorCode);
            }
        });
    }

    /**
     *
     * @param record 充值记录
     * @param resultListener 结果回调接口
     */
     void uploadRecord(final LoadRecordEntity record,ResultListener resultListener){
        // Sets the business code that a later timeout report carries.
        bizCode=UPLOAD_RECORD;

        this.resultListener=resultListener;

        // 记录转为json后按UTF-8编码发送
        String jsonData=gson.toJson(record);
        Log.d(TAG, "uploadRecord: record json=>"+jsonData);

        // Command 46 goes through sendJSONStrReq, which does not arm the 15 s timeout that sendReq
        // arms.
        sendJSONStrReq((byte) 46, jsonData.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 发送json格式的请求
     * @param cmdCode 命令码
     * @param jsonData json数据
     * @param resultListener 结果回调接口
     */
    public void sendJsonReq(byte cmdCode,String jsonData,ResultListener resultListener){
        this.resultListener=resultListener;
        sendJSONStrReq(cmdCode,jsonData.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends command 1 with fixed terminal settings; the answer, also code 1, is handled by
     * registResponse.
     */
    public void sendMacRegReq(){
        bizCode=REGISTER_MACHINE;
        SendMachineRegisterBody body=new SendMachineRegisterBody.Builder().setTerminalType(8)
                .setDealModel(0)
                .setTradePattern(1)
                .setMediumType(1)
                .setCustomerNo("00000000")
                .setMerchantNumber("00000000")
                .setAdmin("00000000")
                .setSingleLimit(100)
                .setProgramVer("19081315")
                .setTerminalStatus(0)
                .build();
        CmdDataBean cmdDataBean=CmdDataBean.newInstance(0,body.getByteArrayDataBody(),deviceId,
                (byte) 1);
        sendReq(cmdDataBean);
    }

    private byte[] registResponse(byte[] origData){
        Log.i(TAG, "registResponse -->" + origData);
        RegistMachineRespose response=RegistMachineRespose.parseRegistMachineResponse(origData);
        String responseStatus=response.getResponseStatus();
        Log.i(TAG, "responseStatus -->" + responseStatus);
        Log.i(TAG, "responseStatus response -->" + response.toString());
        Message message=new Message();
        // Only status 9000 stores anything; any other status is logged with the server's error
        // message.
        switch (responseStatus){
            case "9000":
                message.what=REGISTER_SUCCESS;
                message.obj="注册成功";
                mHandler.sendMessage(message);
                // Each text field is saved only when non-empty, so a field the server leaves out
                // keeps its previously stored value.
                if(!TextUtils.isEmpty(response.getCpuMlk())){
                    PreferenceUtils.putString(WebPlatformApp.getInstance(), BizParamsConst.MLK.name(),response.getCpuMlk());
                }
                if(!TextUtils.isEmpty(response.getCpumpk())){
                    PreferenceUtils.putString(WebPlatformApp.getInstance(), BizParamsConst.MPK.name(),response.getCpumpk());
                }
                if(!TextUtils.isEmpty(response.getCpumamk())){
                    PreferenceUtils.putString(WebPlatformApp.getInstance(), BizParamsConst.MANK.name(),response.getCpumamk());
                }
                if(!TextUtils.isEmpty(response.getSystemKey())){
                    Log.d(TAG, "registResponse: m1 card key received");
                    PreferenceUtils.putString(WebPlatformApp.getInstance(), BizParamsConst.AUTH_KEY.name(),response.getSystemKey());
                }
                if(!TextUtils.isEmpty(response.getCashier())){
                    Log.d(TAG, "registResponse: operator==>"+response.getCashier());
                    PreferenceUtils.putString(WebPlatformApp.getInstance(), BizParamsConst.OPERATOR.name(),response.getCashier());
                }
                if(!TextUtils.isEmpty(response.getCashierPIN())){
                    PreferenceUtils.putString(WebPlatformApp.getInstance(), BizParamsConst.OPERATOR_PIN.name(),response.getCashierPIN());
                }
                if(!TextUtils.isEmpty(response.getAdminPWS())){
                    PreferenceUtils.putString(WebPlatformApp.getInstance(), BizParamsConst.ADMIN_PWD.name(),response.getAdminPWS());
                }
                if(!TextUtils.isEmpty(response.getCustomerNo())){
                    PreferenceUtils.putString(WebPlatformApp.getInstance(), BizParamsConst.CUSTOMER.name(),response.getCustomerNo());
                }
                if(!TextUtils.isEmpty((response.getMerchantNumber()))){
                    PreferenceUtils.putString(WebPlatformApp.getInstance(), BizParamsConst.MCN.name(),response.getMerchantNumber());
                }

                // The wallet values, registration number and org code are saved whatever they
                // hold.
                PreferenceUtils.putInt(WebPlatformApp.getInstance(), BizParamsConst.WALLET_NUM.name(),response.walletNumber);
                PreferenceUtils.putInt(WebPlatformApp.getInstance(), BizParamsConst.WALLET_MAX_LIMIT.name(),response.walletMaxLimit);
                PreferenceUtils.putInt(WebPlatformApp.getInstance(), BizParamsConst.WALLET_MIN_LIMIT.name(),response.walletMinLimit);

                PreferenceUtils.putString(WebPlatformApp.getInstance(), BizParamsConst.DEVICE_REG_NUM.name(),response.getRegNum());
                Log.d(TAG, "registResponse: reg num="+response.getRegNum());

                PreferenceUtils.putString(WebPlatformApp.getInstance(), BizParamsConst.MERCHANT_ORG_CODE.name(),response.getOrgCode());

                SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
                String systemTime=response.getSystemTime();
                // The last two hex characters are dropped, and each remaining byte's decimal value
                // becomes two digits after "20", forming yyyyMMddHHmmss; bytes 9 and 30 give "09"
                // and "30".
                byte origTime[]= StringUtils.hexStringToByte(systemTime.substring(0,systemTime.length()-2));
                StringBuilder stringBuilder=new StringBuilder("20");
                for (int i = 0; i < origTime.length; i++) {
                    stringBuilder.append(String.format("%02d",Integer.parseInt(Byte.toString(origTime[i]))));
                }

                try {
                    Date date=sdf.parse(stringBuilder.toString());
                    Log.d(TAG, "registResponse: server date="+date.toString());
                    // The parsed server time sets the device clock; a parse failure leaves the
                    // clock as it was.
                    SystemClock.setCurrentTimeMillis(date.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;

            default:
                Log.d(TAG, "registResponse: error msg=>"+response.getErrorMsg());
        }
        // The listener hears every registration answer, whatever its status, under
        // REGISTER_MACHINE.
        if(null!=bizRespListener){
            String registRespJson=gson.toJson(response);
            bizRespListener.onRespReceive(REGISTER_MACHINE,responseStatus,registRespJson);
        }

        return null;
    }


    /**
     * 获取最新的黑名单信息
     */
    private void getLatestBlacklist(){
        /**
         * 查询黑名单数据包格式:
         * 预留(1)+黑名单版本号(6)
         */

        byte[] newestBlacklistBytes= DataUtil.parseHexStrToArray(this.blackListVersion);
        // Seven bytes: a reserved byte, then the 6-byte version; it is sent as command 0x0c, and
        // answers with code 12 (the same value) go to parseBlackList.
        ByteBuffer bb=ByteBuffer.allocate(1+6);

        byte[] reservedData={8};
        bb.put(reservedData);
        bb.put(newestBlacklistBytes);

        sendReq(CmdDataBean.newInstance(0,bb.array(),deviceId,(byte) 0x0c));
    }

    public void sendQueryBlacklistReq(){
        // The query goes out 2 s later, from mHandler's thread.
        mHandler.sendEmptyMessageDelayed(SEND_REFRESH_BLACK_LIST_REQ,2000);
    }

    /**
     * Read on mHandler's thread; every use in this class checks it for null first.
     */
    ReceiveBizRespListener bizRespListener;

    /**
     * 设置结果网络回调消息的监听器
     * @param bizRespListener
     */
    public void setBizRespListener(ReceiveBizRespListener bizRespListener){
        this.bizRespListener=bizRespListener;
    }

    /**
     * These values overlap in pairs (3, 2 and 4), so a listener can't tell the paired names apart
     * by value alone.
     */
    public static final int CODE_PASSIVE_SCAN_QR=3;

    public static final int PAY_ITEM=3;

    public static final int CODE_ACTIVE_SCAN_QR=2;

    public static final int REFUND=2;

    public static final int CARD_ACCOUNT_TRANSFER=4;

    public static final int ORDER_MEAL=4;

    public static final int CODE_PAY_BY_CARD=1;

    /**
     * Writes straight to smartClientSocket, which stays null until openSocket has run.
     */
    void sendJSONStrReq(byte cmdCode,byte[] usefulData){
        CmdDataBean cmdDataBean=CmdDataBean.
                newInstance(2,
                        usefulData,deviceId,cmdCode);
        byte[] fullData=dataHandler.assembleFullData(cmdDataBean);
        smartClientSocket.sendRequestToServer(fullData);
    }

    /**
     * Every request sent here, heartbeats and black-list messages included, arms a 15 s
     * NOTICE_TRADE_FAILED that the next received frame cancels.
     */
    public void sendReq(CmdDataBean dataBean){
        byte[] fullReqData=dataHandler.assembleFullData(dataBean);
        Log.d(TAG, "send Req: full data="+DataUtil.parseArrayToHexStr(fullReqData));
        smartClientSocket.sendRequestToServer(fullReqData);
        mHandler.sendEmptyMessageDelayed(NOTICE_TRADE_FAILED,15_000);
    }

    public void openSocket(){
        // A fresh socket is built on each call, with its events going to mHandler.
        smartClientSocket=new SmartClientSocket(ip,port);
        smartClientSocket.setHandler(mHandler);
        smartClientSocket.setRun(true);
        // After closeSocket has terminated the pool, no socket task is started.
        if(!netThreadPool.isTerminated()){
            netThreadPool.execute(smartClientSocket);
        }
    }

    public void closeSocket(){
        // Queued reconnects are removed first so none reopens the socket after it is closed.
        if(dbHandler!=null)
            dbHandler.removeMessages(SmartClientSocket.RESTART_SOCKET);
        if(mHandler!=null)
            mHandler.removeMessages(SmartClientSocket.RESTART_SOCKET);
        if(netThreadPool!=null){
            if(smartClientSocket!=null){
                smartClientSocket.setRun(false);
                smartClientSocket.closeSocket();
            }
            netThreadPool.shutdown();
        }
        if(dbWorkThread!=null){
            // Quitting the looper discards dbHandler's pending messages, so queued uploads,
            // black-list writes and pay records are not processed.
            dbWorkThread.interrupt();
            dbWorkThread.quit();
            dbWorkThread=null;
            Log.w(TAG, "close: op thread close" );
        }
    }

    /**
     * Passes socket replies to the current resultListener: replies of 4 bytes or fewer are
     * ignored, the rest are cut down by the data handler and decoded as UTF-8; an exception there
     * is logged and nothing is passed on.
     */
    class PreposeSendResultListener implements SendResultListener{

        @Override
        public void onReceive(byte[] resultData) {

            Log.d(TAG, "onReceive: resp in hex="+DataUtil.parseArrayToHexStr(resultData));

            if(resultListener==null
                    || resultData.length<=4){
                return;
            }
            try {
                byte[] usefulData = dataHandler.getUsefulData(resultData);

                // 转为String输出
                String strResp=new String(usefulData, StandardCharsets.UTF_8);
                Log.d(TAG, "onReceive: resp in String="+strResp);
                resultListener.onStringReceive(strResp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(int errorCode) {
            if(resultListener!=null){
                resultListener.onFailed(errorCode);
            }
        }
    }

    /**
     * Receives an answer as text or a failure code; mHandler passes 2 when connecting fails.
     */
    public interface ResultListener{
        void onStringReceive(String usefulData);
        void onFailed(int errorCode);
    }

    /**
     * Receives connection events and each parsed answer tagged with its business code; a timeout
     * arrives with respCode FFFF.
     */
    public interface ReceiveBizRespListener{
        void onConnectFailed();

        void onConnectSuccess();

        /**
         * 响应接收监听方法
         * @param bizCode 指定业务的业务码
         * @param respCode 服务器返回的响应码
         * @param resp 服务器返回的JSON字符串
         */
        void onRespReceive(int bizCode, String respCode, String resp);
    }

    /**
     * Runs on the dbWork thread; its constructor gets the three DAOs and seeds payRecordCount from
     * getLatestFlowNum, so these fields are set on that thread before any message is handled.
     */
    private class DBWorkHandler extends Handler{

        DBWorkHandler(Looper looper){
            super(looper);

            Context context=WebPlatformApp.getInstance();
            recordDAO= BankBizDatabase.getInstance(context).getRecordDAO();
            payRecordDAO=PayRecordDatabase.getInstance(context).getRecordDAO();
            blacklistDAO=BlacklistDatabase.getInstance(context).getBlacklistDAO();

            long maxStartFlowNum=payRecordDAO.getLatestFlowNum();
            payRecordCount.set(maxStartFlowNum);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Without the record DAO every message is dropped, black-list and pay-record work
            // included.
            if(recordDAO==null){
                Log.d(TAG, "handleMessage: recordDAO empty");
                return;
            }

            Message message;

            switch (msg.what){
                case VERIFY_NEED_UPLOAD_RECORD:
                    // Both loop steps return when the flag is off, which is how turning it off
                    // ends the chain.
                    if(!needUploadRecordInLoop)return;

                    message= Message.obtain(this,GET_NOT_UPLOAD_RECORD);
                    dbHandler.sendMessage(message);
                    break;

                /**
                 * 取出一条未上传的记录并上传,没有时稍后再查
                 */
                case GET_NOT_UPLOAD_RECORD:
                    if(!needUploadRecordInLoop)return;
                    int notUploadCount=recordDAO.getNotUploadRecordCount();

                    // Nothing pending: check again in 500 ms, and likewise when no record comes
                    // back.
                    if(notUploadCount==0){
                        sendEmptyMessageDelayed(GET_NOT_UPLOAD_RECORD,500);
                        return;
                    }

                    LoadRecordEntity peekRecord=recordDAO.getLastNotUploadRecord();
                    if(peekRecord==null){
                        sendEmptyMessageDelayed(GET_NOT_UPLOAD_RECORD,500);
                        return;
                    }

                    uploadRecordWithCallBack(peekRecord);
                    break;

                case SET_UPLOAD_STATUS:
                    Log.d(TAG, "set record uploaded");
                    long flowNum=0;

                    // obj must be a boxed Long; anything else is ignored and no record is marked.
                    if(msg.obj instanceof Long){
                        flowNum=(long)msg.obj;
                    }else{
                        return;
                    }

                    Log.d(TAG, "record upload status changed,id="+flowNum);
                    recordDAO.setRecordUploaded(flowNum);
                    break;

                case REFRESH_BLACK_LIST_IN_DB:
                    Bundle bundle=msg.getData();
                    refreshBlacklist(bundle);
                    break;

                case SAVE_PAY_RECORD:
                    if(!(msg.obj instanceof PayRecordEntity)){
                        return;
                    }
                    PayRecordEntity payRecordEntity=(PayRecordEntity) msg.obj;
                    // The value insertPayRecord returns is taken as the new flow number.
                    long flowNumber=payRecordDAO.insertPayRecord(payRecordEntity);
                    Log.d(TAG, "handleMessage: record save flow num="+flowNumber);
                    // The counter holds the flow number just inserted, as it is seeded with the
                    // highest stored one.
                    payRecordCount.set(flowNumber);
                    break;

                // 重连服务器：新的连接线程连接并读取，失败时它会再次请求重连
                case SmartClientSocket.RESTART_SOCKET:
                    // The old socket's loop is told to stop before a new socket is opened;
                    // openSocket queues it on the single-thread pool.
                    smartClientSocket.setRun(false);
                    openSocket();
                    break;

            }
        }
    }
}
