/*
 * Runs a login-session countdown as a started service. When the countdown ends, it writes false to
 * the login preference that LoginInterceptor checks, then stops itself. Callers start it through
 * startLogoutCountDownAction with a length in seconds. Each new start replaces the running timer,
 * and logoutAhead ends the session at once through the same static timer.
 */
package com.smart.nativepage;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;

import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;

/**
 * Counts down a login session and marks the user as logged out when it ends.
 */
public class LogoutCountDownService extends Service {
    private static final String TAG = "LogoutCountDownService";
    private static final String ACTION_LOGOUT = "com.smart.nativepage.action.logout";
    private static final String ACTION_BAZ = "com.smart.nativepage.action.BAZ";

    private static final String LOGOUT_TIME = "com.smart.nativepage.extra.LOGOUT_TIME";
    private static final String EXTRA_PARAM2 = "com.smart.nativepage.extra.PARAM2";

    /**
     * Static so logoutAhead can reach the running countdown without a service instance; each new
     * command cancels the earlier timer and replaces it.
     */
    static CountDownTimer timer;

    private Disposable disposable;

    public LogoutCountDownService() {
    }


    /**
     * Passes the length in seconds as an int extra. The countdown itself starts in onStart, not
     * here.
     */
    public static void startLogoutCountDownAction(Context context, int logoutTime) {
        Intent intent = new Intent(context, LogoutCountDownService.class);
        intent.setAction(ACTION_LOGOUT);
        intent.putExtra(LOGOUT_TIME, logoutTime);
        context.startService(intent);
    }

    /**
     * Runs onFinish directly so the logout flag is written and the service stops without waiting,
     * then cancels so no further ticks arrive. Does nothing if no countdown was ever started.
     */
    public static void logoutAhead(){
        if (timer != null) {
            timer.onFinish();
            timer.cancel();
        }
    }


    private void cancelLoginStatus(int loginTimeSec) {
        // The earlier countdown is cancelled first so only one timer can write the flag. For
        // example, a second start with 60 while a 180-second timer runs leaves only the 60-second
        // one.
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(loginTimeSec * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int curTime = new BigDecimal(millisUntilFinished).divide(new BigDecimal(1000)).intValue();
            }

            @Override
            public void onFinish() {

                PreferenceUtils.putBoolean(LogoutCountDownService.this, BizParamsConst.SP_IS_LOGIN.name(), false);
                Log.d(TAG, "onFinish: set logout ok");
                stopSelf();
            }
        };
        timer.start();
        Log.d(TAG, "cancelLoginStatus: start count down");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default onStartCommand forwards to onStart, where the intent is handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null) {
            Log.d(TAG, "onStart: intent is empty");
            return;
        }
        if (intent.getAction() == null || TextUtils.isEmpty(intent.getAction())) {
            Log.d(TAG, "onStart: intent.getAction() is empty");
            return;
        }
        if (ACTION_LOGOUT.equals(intent.getAction())) {
            // A missing extra falls back to 180 seconds.
            final int logoutTime = intent.getIntExtra(LOGOUT_TIME, 180);
            Log.d(TAG, "cancelLoginStatus: receive cmd");
            cancelLoginStatus(logoutTime);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the countdown when the service is destroyed, leaving the login flag as it was.
        if (timer != null) timer.cancel();
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }

    private void handleActionFoo(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
