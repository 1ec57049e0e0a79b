// Stand-in for the bank's payment service behind CCBPayOperator (a billing service, not to be had):
// it takes a pay request and answers unpaid. Only a test's own call to setPaidForTest may make it
// answer paid.
package com.ccb.pay;

import android.app.Activity;

public class CcbPayService {
    public interface Callback {
        void onResult(boolean paid, String message);
    }

    private static boolean paidForTest;

    /** For tests only: whether the next requests are answered paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static void pay(Activity activity, String payParams, Callback callback) {
        callback.onResult(paidForTest, paidForTest ? "支付成功" : "未支付");
    }
}
