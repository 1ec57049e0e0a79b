package com.smart.netstatus;

/**
 * 网络状态监听器.
 */
public interface NetStatusListener {
    /**
     * 成功网络状态.
     */
    void onSucceed();

    /**
     * 失败网络状态.
     */
    void onFailed();
}
