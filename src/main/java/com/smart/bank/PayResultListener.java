/*
 * A pair of callbacks for a bank payment result: success, or failure with a reason text.
 */
package com.smart.bank;

/**
 * 银行支付结果回调
 */
public interface PayResultListener {
    void onPaySuccess();

    void onPayFailed(String reason);
}
