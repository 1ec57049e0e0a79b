/*
 * Shows a status bar with the machine number and three icons: network, registration and sign-in.
 * Two admin actions sit behind a password. onStart resets the indicators and registers a network
 * receiver whose onSucceed and onFailed callbacks redraw the connection icon. It also listens to
 * the default shared preferences, so that changes to the Registered or SignIn keys redraw those
 * icons. Taps on the machine number and the connection icon pass through a custom touch listener
 * that ends in performClick, which reaches the ButterKnife click handlers; each handler opens a
 * numeric password dialog, and on a match either finishes the activity or opens the settings
 * screen. The receiver is paired across onStart and onStop, the preference listener across onStart
 * and onDestroy.
 */
package com.smart.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.smart.netstatus.NetStatusListener;
import com.smart.netstatus.NetUtils;
import com.smart.netstatus.NetWorkChangReceiver;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.utils.SystemUtil;
import com.smart.webplatform.BizSettingActivity;
import com.smart.webplatform.R;

public class TopStatusFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, NetStatusListener {

    private static final String TAG = "TopStatusFragment";
    /**
     * These four views are filled by TopStatusFragment_ViewBinding when ButterKnife.bind runs in
     * onCreateView, and are null before that.
     */
    @BindView(R.id.tv_machine_number)
    TextView tv_machine_number;
    @BindView(R.id.imv_connect_status)
    ImageView imv_connect_status;
    @BindView(R.id.imv_authorization)
    ImageView imv_reg;
    @BindView(R.id.imv_attendance)
    ImageView imv_attendance;
    private static final long TIME_SPACE = 1000;
    private long mLastClickTime;
    private int mClickCount;
    private NetWorkChangReceiver netWorkChangReceiver;
    private SharedPreferences preference;
    /**
     * Set once a password dialog is shown and cleared by either of its buttons, so repeated taps
     * cannot stack dialogs.
     */
    boolean hasShowDialog;
    /**
     * Posts the delayed long-press runnable; it is taken from the root view when that view has
     * one, otherwise created in onStart.
     */
    Handler handler = null;

    /**
     * Run by the confirm button only when the typed password equals the stored admin password.
     */
    interface InputPwdCorrectCallback {
        void inputCorrect();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_top_status, container, false);
        // Wires the @BindView fields and @OnClick methods through TopStatusFragment_ViewBinding;
        // onStart relies on the fields being set by then.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Writes Registered=false on every start. Both icons are then drawn explicitly as off,
        // because the preference listener is only added further down and could not redraw them
        // yet.
        PreferenceUtils.putBoolean(getActivity(), StatusParams.Registered.name(), false);
        displaySignInStatus(false);
        displayRegistrationStatus(false);
        String machineNumber = SystemUtil.getCPUSerial();
        // Keeps characters 4 to 11 of the CPU serial, eight in all. The serial needs at least 12
        // characters or substring throws; for example, a 16-character serial loses its first four
        // and its last four.
        machineNumber = machineNumber.substring(4, 12);
        tv_machine_number.setText(machineNumber.toUpperCase());
        // Draws the current connectivity once; after this, only the listener callbacks below
        // change the icon.
        displayConnectStatus(NetUtils.isNetworkAvailable(getActivity()));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Wi-Fi state, Wi-Fi network state and general connectivity broadcasts all go to
        // NetWorkChangReceiver, which reports back through this fragment as its NetStatusListener.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netWorkChangReceiver = new NetWorkChangReceiver();
        // The listener is set before registering, so no broadcast can reach a receiver that has no
        // listener.
        netWorkChangReceiver.setNetStatusListener(this);
        getActivity().registerReceiver(netWorkChangReceiver, intentFilter);
        preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered on every onStart but removed only in onDestroy, so the icons keep following
        // preference writes while the fragment is stopped.
        preference.registerOnSharedPreferenceChangeListener(this);
        View view = getView().findViewById(R.id.imv_connect_status);
        // A view has no handler until it is attached to a window. The new Handler then binds to
        // the looper of the calling thread, which is the main thread in onStart.
        if (getView().getHandler() == null) {
            handler = new Handler();
        } else {
            handler = getView().getHandler();
        }
        // Both views get a 3000 ms long-press delay. Their taps still reach the click handlers
        // because the touch listener calls performClick on release.
        setLongClickDelay(handler, view, 3000L);

        setLongClickDelay(handler, tv_machine_number, 3000L);

    }

    @Override
    public void onStop() {
        // The receiver exists only once onStart has run. The listener is detached before
        // unregistering, so the receiver no longer holds this fragment.
        if (netWorkChangReceiver != null) {
            netWorkChangReceiver.setNetStatusListener(null);
            getActivity().unregisterReceiver(netWorkChangReceiver);
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // preference stays null if onStart never ran.
        if (preference != null) {
            preference.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @OnClick(R.id.tv_machine_number)
    public void exitApp() {
        showInputAdminPwd(new InputPwdCorrectCallback() {
            @Override
            public void inputCorrect() {
                getActivity().finish();
            }
        });
    }

    @OnClick(R.id.imv_connect_status)
    public void setServerParams() {
        showInputAdminPwd(new InputPwdCorrectCallback() {
            @Override
            public void inputCorrect() {
                Intent intent = new Intent(getActivity(), BizSettingActivity.class);
                getActivity().startActivity(intent);
            }
        });
    }

    void showInputAdminPwd(final InputPwdCorrectCallback callback) {
        // Returns at once while a dialog is already open.
        if (hasShowDialog)
            return;
        final EditText et_pwd = new EditText(getActivity());
        // Numeric keypad with masked digits; the filter below caps the input at six characters.
        et_pwd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        InputFilter[] filters = {new InputFilter.LengthFilter(6)};
        et_pwd.setFilters(filters);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog is not cancelable, so Back and outside touches cannot close it. Its only
        // exits are the two buttons, and each clears hasShowDialog.
        builder.setTitle(R.string.input_admin_pwd)
                .setCancelable(false)
                .setView(et_pwd)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hasShowDialog = false;
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before any check, because AlertDialog buttons dismiss the dialog
                        // whatever this handler then does.
                        hasShowDialog = false;
                        String pwd = et_pwd.getText().toString();
                        // An empty entry just closes the dialog, with no callback.
                        if (TextUtils.isEmpty(pwd))
                            return;
                        // Falls back to 000000 when no admin password has been saved. The match is
                        // exact and character by character, so 123 does not match 000123.
                        String savedPwd = PreferenceUtils.getString(getActivity(), BizParamsConst.ADMIN_PWD.name(), "000000");
                        Log.d(TAG, "showInputAdminPwd: saved pwd loaded");
                        if (!savedPwd.contentEquals(pwd)) {
                            Log.d(TAG, "showInputAdminPwd: pwd not right");
                            return;
                        }
                        if (callback != null)
                            callback.inputCorrect();
                    }
                });
        builder.create().show();
        // Set after show; the guard at the top reads it on the next tap.
        hasShowDialog = true;
    }


    /**
     * Installs a touch listener that posts a long-press runnable on ACTION_DOWN and cancels it on
     * release or on a move of more than 50 px on either axis. It calls performClick on every
     * release. For example, with 3000 ms a 3 s hold runs performLongClick and then still clicks on
     * release, while a 1 s tap only clicks.
     */
    void setLongClickDelay(final Handler handler, final View v, long delayMillis) {
        // long press fires no sooner than 500 ms
        delayMillis = delayMillis < 500 ? 500 : delayMillis;
        final long finalDelayMillis = delayMillis;
        v.setOnTouchListener(new View.OnTouchListener() {
            private static final int TOUCH_MAX = 50; // 响应长按的最大范围
            private int mLastMotionX; // 最后点击坐标
            private int mLastMotionY;
            // Reset on each ACTION_DOWN, then set from performLongClick's return value if the
            // runnable gets to run.
            private boolean mHasPerformedLongPress = false;

            private Runnable performLongClick = new Runnable() {
                @Override
                public void run() {
                    mHasPerformedLongPress = v.performLongClick();
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int x = (int) event.getX();
                final int y = (int) event.getY();

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        mHasPerformedLongPress = false;
                        // Drops a runnable still pending from an earlier press before posting the
                        // new one.
                        handler.removeCallbacks(performLongClick);
                        mLastMotionX = x;
                        mLastMotionY = y;
                        handler.postDelayed(performLongClick, finalDelayMillis);
                        break;

                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(performLongClick);
                        // Stores whether the long press ran as the view's tag before clicking, so
                        // the click handler could tell the two cases apart.
                        v.setTag(mHasPerformedLongPress);
                        v.performClick();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Example: down at (100,100), then a move to (160,110); the x distance of
                        // 60 exceeds 50, so the long press is cancelled, yet the later release
                        // still clicks.
                        if ((Math.abs(mLastMotionX - x) > TOUCH_MAX || Math.abs(mLastMotionY - y) > TOUCH_MAX)) {
                            handler.removeCallbacks(performLongClick);
                        }
                        break;
                }

                // Returning true consumes every event, so the view's own onTouchEvent never runs
                // and fires no built-in click or long click.
                return true;
            }
        });
    }

    private void displayRegistrationStatus(boolean hasReg) {
        int resId = hasReg ? R.mipmap.has_authorization : R.mipmap.has_not_authorization;
        displayDrawable(imv_reg, resId);
    }

    private void displaySignInStatus(boolean hasAttendance) {
        int resId = hasAttendance ? R.mipmap.has_attendance : R.mipmap.has_not_attendance;
        displayDrawable(imv_attendance, resId);
    }

    private void displayConnectStatus(boolean isNetworkAvailable) {
        Log.d(TAG, "displayConnectStatus: is connect=" + isNetworkAvailable);
        int resId = isNetworkAvailable ? R.mipmap.has_connect : R.mipmap.has_not_connect;
        displayDrawable(imv_connect_status, resId);
    }

    private void displayDrawable(ImageView imv, int id) {
        Resources resources = getResources();
        Drawable drawable = null;
        // Lollipop and newer use the overload that takes a theme, passed as null here; older
        // versions have only the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = resources.getDrawable(id, null);
        } else {
            drawable = resources.getDrawable(id);
        }
        // The drawable becomes the view's background, not its image content.
        if (drawable != null)
            imv.setBackground(drawable);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two StatusParams keys matter, and other preference changes are ignored; a
        // missing value reads as false.
        if (key.equals(StatusParams.Registered.name())) {
            displayRegistrationStatus(sharedPreferences.getBoolean(key, false));
        } else if (key.equals(StatusParams.SignIn.name())) {
            displaySignInStatus(sharedPreferences.getBoolean(key, false));
        }
    }

    @Override
    public void onSucceed() {
        displayConnectStatus(true);
    }

    @Override
    public void onFailed() {
        displayConnectStatus(false);
    }
}
