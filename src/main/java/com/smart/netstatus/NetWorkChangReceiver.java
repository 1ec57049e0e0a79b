/*
 * Turns connectivity-change broadcasts into callbacks on one listener. On a matching broadcast it
 * asks NetUtils whether a network is available, then calls onSucceed or onFailed. With no listener
 * set, the broadcast has no effect apart from a log line when the network is down.
 */
package com.smart.netstatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This is NetWorkChangReceiver.
 * 网络状态广播接收
 *
 *
 */
public class NetWorkChangReceiver extends BroadcastReceiver {

    private static final String TAG = "NetWorkChangReceiver";

    private static final String ANDROID_NET_CHANGE_ACTION
            = "android.net.conn.CONNECTIVITY_CHANGE";

    private NetStatusListener mStatusListener;

    /**
     * if status changed, dispatch status to listener.
     */
    public void setNetStatusListener(NetStatusListener listener) {
        mStatusListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, and the action name is compared without regard to case.
        if (intent.getAction().equalsIgnoreCase(ANDROID_NET_CHANGE_ACTION)) {
            if (NetUtils.isNetworkAvailable(context)) {
                if (mStatusListener != null) {
                    mStatusListener.onSucceed();
                }
            } else {
                Log.d("same_info>>","net error");
                if (mStatusListener != null) {
                    mStatusListener.onFailed();
                }
            }
        }
    }
}
