/*
 * Result page for recharge or payment; when started, it only writes a debug log entry with its
 * tag.
 */
package com.smart.nativepage.charge_fee;

import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * 充值结果页面/缴费结果页面
 * */
public class ChargeResultPage extends Fragment {
    private static final String TAG = "ChargeResultPage";
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
    }
}
