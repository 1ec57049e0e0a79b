/*
 * Provides a test screen whose buttons each send one request with fixed test values through a
 * PrePoseBiz client and only log what comes back. onCreate builds the client and points it at the
 * stored front server and this device's id. onStart opens the socket and onStop detaches the
 * response listener and closes it, so the connection is open only between those two calls. Record
 * upload and verify, device registration, a JSON request, a blacklist query and a raw command bean
 * each have a button. Replies arrive through the listener callbacks, where only the
 * device-registration reply is inspected.
 */
package com.smart.prepose;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.smart.ServerParams;
import com.smart.cmd.CmdDataBean;
import com.smart.loadmoney.record.LoadRecordEntity;
import com.smart.utils.PreferenceUtils;
import com.smart.utils.SystemUtil;
import com.smart.webplatform.R;

public class PreposeBizTestPage extends Fragment implements View.OnClickListener
        , PrePoseBiz.ResultListener,PrePoseBiz.ReceiveBizRespListener {

    private static final String TAG = "PreposeBizTestPage";
    private Button btn_verify;
    private Button btn_upload;
    private Button btn_reg;
    private Button btn_renew;
    private Button btn_blacklist;
    private Button btn_save;
    private Button btn_queryPayItem;
    /**
     * Eight characters of the CPU serial, used as the client's device id and inside raw command
     * beans.
     */
    private String macID;

    /**
     * Created in onCreate and shared by every click handler and lifecycle callback below.
     */
    PrePoseBiz biz;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is built once per fragment and bound to the set front server (the fixed
        // address is the default) and device id before any socket is opened.
        biz = new PrePoseBiz();
        biz.setIp(PreferenceUtils.getString(getActivity(), ServerParams.FRONT_SERVER_IP.name(), "192.168.7.107"));
        biz.setPort(PreferenceUtils.getInt(getActivity(), ServerParams.FRONT_SERVER_PORT.name(), 10001));
        // Takes characters 4 to 11 of the CPU serial, eight in all; a serial shorter than 12
        // characters makes substring throw.
        macID = SystemUtil.getCPUSerial().substring(4,12);
        biz.setDeviceId(macID);
        biz.setBizRespListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each button wired here routes to onClick, which switches on the view id.
        View view = inflater.inflate(R.layout.layout_prespose_test,container,false);
        btn_verify = view.findViewById(R.id.btn_verify_test);
        btn_verify.setOnClickListener(this);
        btn_upload = view.findViewById(R.id.btn_upload_test);
        btn_upload.setOnClickListener(this);
        btn_reg = view.findViewById(R.id.btn_reg_test);
        btn_reg.setOnClickListener(this);
        btn_renew =view.findViewById(R.id.btn_renew_test);
        btn_renew.setOnClickListener(this);
        btn_blacklist = view.findViewById(R.id.btn_blacklist_test);
        btn_blacklist.setOnClickListener(this);
        btn_queryPayItem = view.findViewById(R.id.btn_pay_item_query);
        btn_queryPayItem.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the close in onStop, so every start of the fragment opens a socket again.
        biz.openSocket();
    }

    @Override
    public void onStop() {
        // The response listener is cleared before the socket is closed.
        biz.setBizRespListener(null);
        biz.closeSocket();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Upload and verify fall through to one case and send the same fixed record, with this
            // fragment as the result listener.
            case R.id.btn_upload_test:
            case R.id.btn_verify_test:
                LoadRecordEntity entity = new LoadRecordEntity();
                entity.setMacID("FFFF1234");
                entity.setTradeFlag(1);
                entity.setUpFlag(0);
                entity.setPersonID("6542");
                entity.setAmountInYuan(10000d);
                entity.setBankAccount("6200000000000000000");
                entity.setTradeTime("20181125222715185");
                entity.setBizTypeCode("04");
                entity.setTradeMedium(0);
                entity.setTradeTypeCode("15");
                entity.setFlowNum(1L);
                biz.uploadRecord(entity,this);
                break;
            case R.id.btn_reg_test:
                biz.sendMacRegReq();
                break;
            case R.id.btn_renew_test://补写卡
                JsonObject object = new JsonObject();
                object.addProperty("jylxdm",7);
                object.addProperty("ywlx","07");
                object.addProperty("jyjzdm",1);
                object.addProperty("jykh",2354);
                object.addProperty("jyqbh",0);
                object.addProperty("jye",20d);
                object.addProperty("jyqje",50d);
                object.addProperty("jfxmdm","WF001");
                object.addProperty("czygh","FFFFFFFF");
                object.addProperty("zdidh",2);
                object.addProperty("zdlsh","9E871234");
                // The command byte 0x2f and the serialized JSON object go to the client together.
                biz.sendJsonReq((byte) 0x2f,object.toString(),this);
                break;
            case R.id.btn_blacklist_test://黑名单查询
                biz.sendQueryBlacklistReq();
                break;
            case R.id.btn_pay_item_query:
                // A raw command bean is built from a one-byte payload, the device id and a command
                // byte, then sent through the generic sendReq path.
                CmdDataBean bean = CmdDataBean.newInstance(0,new byte[]{0x01},macID,(byte)0x0e);
                biz.sendReq(bean);
                break;
        }
    }

    /**
     * These callbacks only log; no screen state changes.
     */
    @Override
    public void onStringReceive(String resp) {
        Log.d(TAG, "onStringReceive: resp="+resp);
    }

    @Override
    public void onFailed(int errorCode) {
        Log.d(TAG, "onFailed: errorCode="+errorCode);
    }

    @Override
    public void onConnectSuccess() {
        Log.d(TAG, "onConnectSuccess: ");
    }

    @Override
    public void onConnectFailed() {
        Log.d(TAG, "onConnectFailed: ");
    }

    @Override
    public void onRespReceive(int cmdType, String bizCode, String bizDesc) {
        // Only command type 1590 is handled; every other type is ignored.
        switch (cmdType){
            case 1590://设备注册响应
                // Status "9000" counts as success; any other code is logged as a failure.
                if (bizCode.contentEquals("9000")) {
                    Log.d(TAG, "onRespReceive: Reg machine success");
                } else {
                    Log.d(TAG, "onRespReceive: Reg machine failed,resp code="+bizCode);
                }
                break;
        }
    }
}
