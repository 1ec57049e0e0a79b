/*
 * Registers the device with a front server over a socket, then switches to the main function page.
 * onStart builds a PrePoseBiz from stored server settings and a device ID taken from the CPU
 * serial, sets this fragment as its listener and opens the socket, after which the callbacks drive
 * the flow. A failed connect retries after 2 s, and a successful one sends a registration request
 * after 2 s. Any response code other than "9000" resends that request, while "9000" saves the
 * registered flag and starts a three-second countdown that replaces this fragment with
 * MainFunctionPage. onStop detaches the listener and closes the socket.
 */
package com.smart.webplatform;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.smart.ServerParams;
import com.smart.nativepage.mainfunc.MainFunctionPage;
import com.smart.prepose.PrePoseBiz;
import com.smart.setting.StatusParams;
import com.smart.socket.RegistMachineRespose;
import com.smart.utils.PreferenceUtils;
import com.smart.utils.SystemUtil;

public class RegMachineFragment extends Fragment implements PrePoseBiz.ReceiveBizRespListener {
    private static final String TAG = "RegMachineFragment";
    PrePoseBiz biz;
    TextView tv_res;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_reg_machine, container, false);
        tv_res = rootView.findViewById(R.id.tv_res);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        biz = new PrePoseBiz();
        // The server address falls back to built-in defaults when nothing is stored under these
        // enum names.
        String ip = PreferenceUtils.getString(getActivity(), ServerParams.FRONT_SERVER_IP.name(), "192.168.7.106");
        int port = PreferenceUtils.getInt(getActivity(), ServerParams.FRONT_SERVER_PORT.name(), 10001);
        biz.setIp(ip);
        biz.setPort(port);
        String mac = SystemUtil.getCPUSerial();
        // Keeps characters 4 through 11 of the serial, eight in all, upper-cased; a serial shorter
        // than 12 characters makes substring throw.
        mac = mac.substring(4, 12).toUpperCase();
        Log.d(TAG, "onStart: mac ID=" + mac);
        biz.setDeviceId(mac);
        biz.setBizRespListener(this);
        biz.openSocket();
        tv_res.setText("连接中，请稍后");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // onStart creates a new PrePoseBiz every time, so each stop tears down only the connection
        // opened by the matching start.
        biz.setBizRespListener(null);
        biz.closeSocket();
        super.onStop();
    }

    @Override
    public void onRespReceive(int funcCode, String respCode, String content) {
        if (respCode.contentEquals("9000")) {
            PreferenceUtils.putBoolean(getActivity(), StatusParams.Registered.name(), true);
            new DirectToWebPageCountDown(1000*3, 1000).start();
        } else {
            // Schedules another registration attempt in 2 s, then shows the response code with the
            // error message parsed from the JSON content.
            sendRegReq();
            RegistMachineRespose rsp = new Gson().fromJson(content, RegistMachineRespose.class);
            tv_res.setText("注册结果响应码:" + respCode + ",原因=》" + rsp.getErrorMsg());
        }
    }

    @Override
    public void onConnectFailed() {
        Log.d(TAG, "onConnectFailed: ");
        tv_res.setText("连接失败：请检查网络和联机前置的设置");
        // Retries repeat every 2 s for as long as the view exists, and once the view is gone no
        // retry is posted.
        if (getView() != null) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    biz.openSocket();
                }
            }, 2000);
        }
    }

    @Override
    public void onConnectSuccess() {
        Log.d(TAG, "onConnectSuccess: ");
        tv_res.setText("连接成功");
        sendRegReq();
    }

    private void sendRegReq() {
        if (getView() != null) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    biz.sendMacRegReq();
                }
            }, 2000);
        }
    }

    class DirectToWebPageCountDown extends CountDownTimer {

        public DirectToWebPageCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Uses integer division of the remaining time, so 2950 ms left shows 2.
            tv_res.setText("将进入主页：=》" + (millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            if(getActivity()==null){
                return;
            }
            MainFunctionPage fragment = new MainFunctionPage();
            // commitAllowingStateLoss lets the switch go through even if the timer fires after the
            // activity has saved its state.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, fragment, "mainFunc")
                    .commitAllowingStateLoss();
        }
    }
}
