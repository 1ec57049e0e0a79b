package com.smart.webplatform;

import android.app.Application;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.launcher.ARouter;

import java.lang.reflect.Method;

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
        // Set before initRouter, so code run during router init can already use getInstance. It is
        // null before onCreate.
        instance = this;
        initRouter();
    }

    /**
     * ARouter finds its route tables by scanning the dex, or through the register calls that its
     * build plugin puts into LogisticsCenter; the same calls are made here before init.
     */
    private void initRouter() {
        // Each name is joined to the routes package below. Only the listed tables are registered.
        String[] tables = {"ARouter$$Root$$arouterapi", "ARouter$$Providers$$arouterapi",
                "ARouter$$Root$$app", "ARouter$$Interceptors$$app"};
        try {
            // register is not public, so it is reached by reflection. Any failure here stops the
            // app from starting.
            Method register = LogisticsCenter.class.getDeclaredMethod("register", String.class);
            register.setAccessible(true);
            for (String table : tables) {
                register.invoke(null, "com.alibaba.android.arouter.routes." + table);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // init comes only after all tables are registered.
        ARouter.init(this);
    }
}
