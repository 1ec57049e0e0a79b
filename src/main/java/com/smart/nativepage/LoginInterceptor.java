/*
 * Registered as an ARouter interceptor at priority 2, it lets a route through only when the stored
 * login flag is true, and otherwise interrupts navigation with a "need login" exception. ARouter
 * calls init with a Context before process, and process reads the preference through that saved
 * context.
 */
package com.smart.nativepage;

import android.content.Context;
import android.util.Log;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Interceptor;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;
import com.alibaba.android.arouter.facade.template.IInterceptor;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;

/**
 * 登录拦截器：未登录时中断路由
 */

@Interceptor(priority = 2)
public class LoginInterceptor implements IInterceptor {
    private static final String TAG = "LoginInterceptor";

    private Context mContext;

    @Override
    public void process(final Postcard postcard, final InterceptorCallback callback) {
        Log.d(TAG, "process: url=" + postcard.getPath());
        postcard.getPath();
        // The flag defaults to false, so a missing preference counts as logged out.
        if (PreferenceUtils.getBoolean(mContext, BizParamsConst.SP_IS_LOGIN.name(), false)) {
            Log.d(TAG, "process: continue");
            callback.onContinue(postcard);
        } else {    // 未登录，中断路由
            Log.d(TAG, "need login");
            callback.onInterrupt(new Exception("need login"));
        }
    }

    @Override
    public void init(Context context) {
        mContext = context;
        Log.d(TAG, "init: ");
    }
}
