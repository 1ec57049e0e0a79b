// Stand-in for the JsBridge module library (not served): a module of JavaScript methods that the
// page reaches as window[getModuleName()]. com.apkfuns.jsbridge.JsBridge loads it.
package com.apkfuns.jsbridge.module;

import android.content.Context;

public abstract class JsModule {
    /** The context the module was loaded with. */
    public Context mContext;

    public Context getContext() {
        return mContext;
    }

    public abstract String getModuleName();
}
