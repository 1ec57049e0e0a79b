package com.smart.webplatform;

import android.app.Application;

/**
 * 应用入口，全局可取的Application实例
 */
public class WebPlatformApp extends Application {

    private static WebPlatformApp instance;

    public static WebPlatformApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
