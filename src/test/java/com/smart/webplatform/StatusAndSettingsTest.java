/*
 * Drives MainActivity under Robolectric with the status fragment swapped into its container, then
 * the settings page that fragment opens, then the server preference screen. setUp marks the
 * network as disconnected before the activity is built, so every test starts from the
 * not-connected icon. The helpers read each icon back through the shadow of its view's background
 * and answer the admin password dialog. The last test starts a local front server process and
 * checks that, once the port is edited, the registration fragment reaches it.
 */
package com.smart.webplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.widget.EditText;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.smart.ServerParams;
import com.smart.setting.StatusParams;
import com.smart.setting.TopStatusFragment;
import com.smart.syssetting.ServerSettingActivity;
import com.smart.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The status bar (TopStatusFragment, shown in MainActivity's container as nothing else opens it),
 * the settings page it opens (BizSettingActivity with SysSettingFragment) and ServerSettingActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusAndSettingsTest {
    /**
     * The same Application backs PreferenceUtils and the connectivity shadow, so values written
     * here are the ones the activity and fragments read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Set before the activity is built, so the status fragment's first read already sees a
        // disconnected Ethernet network.
        setNetwork(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be found as soon as
        // setUp returns; replace also drops whatever MainActivity first put in the container.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new TopStatusFragment()).commitNow();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed ConnectivityManager returns only what it is given; TYPE_ETHERNET with
        // available set to true models a wired link whose state alone follows connected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private int icon(int id) {
        // getCreatedFromResId gives the resource id the background drawable was inflated from, so
        // icons are compared as R.mipmap ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    /** Taps the view, answers the admin password dialog with password and confirms. */
    private void tapWithPassword(int id, String password) {
        activity.findViewById(id).performClick();
        // The latest dialog Robolectric recorded is the one this click opened, so each call
        // answers its own dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        // The positive button runs the dialog's listener, which checks the password; idling
        // afterwards lets anything it posts to the main looper, such as finishing or starting an
        // activity, happen before the caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusBarShowsTheMachineNumberAndFollowsTheNetworkAndRegistration() {
        // This is the same number the front server process is launched with in the last test,
        // where its heartbeat line must carry it.
        assertEquals("A1B2C3D4", ((TextView) activity.findViewById(R.id.tv_machine_number)).getText().toString());
        assertEquals(R.mipmap.has_not_connect, icon(R.id.imv_connect_status));
        assertEquals(R.mipmap.has_not_authorization, icon(R.id.imv_authorization));
        assertEquals(R.mipmap.has_not_attendance, icon(R.id.imv_attendance));

        // Changing the shadow alone changes nothing on screen until the connectivity broadcast
        // reaches the fragment's receiver, and idling delivers it.
        setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.has_connect, icon(R.id.imv_connect_status));

        // No idle follows these writes, so the icons must change as soon as the preference is
        // stored; registration alone leaves the attendance icon unset.
        PreferenceUtils.putBoolean(app, StatusParams.Registered.name(), true);
        assertEquals(R.mipmap.has_authorization, icon(R.id.imv_authorization));
        assertEquals(R.mipmap.has_not_attendance, icon(R.id.imv_attendance));
        PreferenceUtils.putBoolean(app, StatusParams.SignIn.name(), true);
        assertEquals(R.mipmap.has_attendance, icon(R.id.imv_attendance));
    }

    @Test
    public void theMachineNumberExitsOnlyWithTheAdminPassword() {
        // An empty password and a wrong one both leave the activity running; of the three tried,
        // only 000000 finishes it.
        tapWithPassword(R.id.tv_machine_number, "");
        tapWithPassword(R.id.tv_machine_number, "123456");
        assertFalse(activity.isFinishing());
        tapWithPassword(R.id.tv_machine_number, "000000");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theConnectionIconOpensTheSettingsWithTheAdminPassword() {
        // A wrong password starts nothing, so the queue of started intents stays empty.
        tapWithPassword(R.id.imv_connect_status, "111111");
        assertNull(shadowOf(activity).getNextStartedActivity());
        tapWithPassword(R.id.imv_connect_status, "000000");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BizSettingActivity.class.getName(), started.getComponent().getClassName());

        // Building the settings page from the captured intent checks that it really inflates the
        // server section.
        BizSettingActivity settings = Robolectric.buildActivity(BizSettingActivity.class, started).setup().get();
        assertTrue(settings.findViewById(R.id.btn_save_server_params) != null);
    }

    @Test
    public void settingsPageSavesTheAddressesOpensSystemPagesAndClosesWhenIdle() {
        BizSettingActivity settings = Robolectric.buildActivity(BizSettingActivity.class).setup().get();
        // The connection item is opened before its address fields are edited.
        settings.findViewById(R.id.tv_conn_setting).performClick();
        ((EditText) settings.findViewById(R.id.et_ip)).setText("10.1.2.3");
        ((EditText) settings.findViewById(R.id.et_port)).setText("");
        settings.findViewById(R.id.btn_save_server_params).performClick();
        // An empty front port is refused with this toast.
        assertEquals("port not match regex", ShadowToast.getTextOfLatestToast());
        ((EditText) settings.findViewById(R.id.et_load_port)).setText("");
        settings.findViewById(R.id.btn_save_load_params).performClick();
        // Two toasts so far, the refused empty front port and the refused empty load port, so each
        // save button validates its own port field.
        assertEquals(2, ShadowToast.shownToastCount());
        ((EditText) settings.findViewById(R.id.et_port)).setText("80");
        settings.findViewById(R.id.btn_save_server_params).performClick();
        // 80 is refused as well; reading with the default 10001 shows the stored front port did
        // not become 80, since a stored 80 would come back as 80.
        assertEquals("port not match regex", ShadowToast.getTextOfLatestToast());
        assertEquals(10001, PreferenceUtils.getInt(app, ServerParams.FRONT_SERVER_PORT.name(), 10001));
        ((EditText) settings.findViewById(R.id.et_port)).setText("10002");
        // 10002 passes, and the IP and port are stored together, the port as an int.
        settings.findViewById(R.id.btn_save_server_params).performClick();
        assertEquals("10.1.2.3", PreferenceUtils.getString(app, ServerParams.FRONT_SERVER_IP.name(), ""));
        assertEquals(10002, PreferenceUtils.getInt(app, ServerParams.FRONT_SERVER_PORT.name(), 0));

        ((EditText) settings.findViewById(R.id.et_load_ip)).setText("10.1.2.4");
        ((EditText) settings.findViewById(R.id.et_load_port)).setText("12346");
        settings.findViewById(R.id.btn_save_load_params).performClick();
        ((EditText) settings.findViewById(R.id.et_back_end_server)).setText("http://10.1.2.5:8081");
        settings.findViewById(R.id.btn_save_backend_params).performClick();
        ((EditText) settings.findViewById(R.id.et_front_end_url)).setText("http://10.1.2.6:8080");
        settings.findViewById(R.id.btn_save_front_end_params).performClick();
        assertEquals("10.1.2.4", PreferenceUtils.getString(app, ServerParams.LOAD_SERVER_IP.name(), ""));
        assertEquals(12346, PreferenceUtils.getInt(app, ServerParams.LOAD_SERVER_PORT.name(), 0));
        assertEquals("http://10.1.2.5:8081", PreferenceUtils.getString(app, ServerParams.SERVER_HOST_URL.name(), ""));
        assertEquals("http://10.1.2.6:8080", PreferenceUtils.getString(app, ServerParams.FRONT_END_BASE_URL.name(), ""));

        settings.findViewById(R.id.tv_device_manage).performClick();
        settings.findViewById(R.id.tv_sound).performClick();
        // The device management item is clicked before the sound item; the next started for-result
        // intent is checked to carry the system sound settings action.
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());

        // After 11 seconds with no touch, the countdown label reaches 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("0秒后关闭设置", ((TextView) settings.findViewById(R.id.tv_count_down)).getText().toString());
        // The page then navigates up to its declared parent; Robolectric's activity manager does
        // not carry out navigateUpTo, so the parent it is sent to is checked.
        assertEquals(MainActivity.class.getName(), settings.getParentActivityIntent().getComponent().getClassName());
        View frontEndUrl = settings.findViewById(R.id.et_front_end_url);   // typing there keeps the page open
        // A touch down on the URL field, with event time 0, is the interaction that keeps the page
        // open.
        frontEndUrl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds after the touch the label shows 27 instead of 0, so the touch restarted
        // the countdown.
        assertEquals("27秒后关闭设置", ((TextView) settings.findViewById(R.id.tv_count_down)).getText().toString());
    }

    @Test
    public void serverSettingEditsTheFrontServerThatRegistrationConnectsTo() throws Exception {
        // The server gets a free port and the machine number; the heartbeat line awaited below
        // must contain that number.
        StubServer front = new StubServer("FrontServer.java", StubServer.freePort(), "A1B2C3D4");
        try {
            ServerSettingActivity screen = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
            EditTextPreference ip = (EditTextPreference) screen.findPreference(ServerParams.FRONT_SERVER_IP.name());
            EditTextPreference port = (EditTextPreference) screen.findPreference(ServerParams.FRONT_SERVER_PORT.name());
            // What the preference's dialog does on OK.
            if (ip.getOnPreferenceChangeListener().onPreferenceChange(ip, "127.0.0.1")) {
                ip.setText("127.0.0.1");
            }
            // The listener validates the value, and only when it returns true is the value
            // written, as the dialog would write it.
            if (port.getOnPreferenceChangeListener().onPreferenceChange(port, String.valueOf(front.port))) {
                port.setText(String.valueOf(front.port));
            }
            // The summary follows the accepted port as text.
            assertEquals(String.valueOf(front.port), port.getSummary());
            assertFalse(port.getOnPreferenceChangeListener().onPreferenceChange(port, ""));   // a cleared port is refused
            // Opened again, the screen reads the port back as the int it stored.
            screen = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
            assertEquals(String.valueOf(front.port), screen.findPreference(ServerParams.FRONT_SERVER_PORT.name()).getSummary());

            // Swapping in the registration fragment makes it connect to the front server address
            // just saved; awaitLine keeps idling the main looper while it waits for the heartbeat
            // line.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new RegMachineFragment()).commitNow();
            front.awaitLine("heartbeat A1B2C3D4");
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server process
            // running.
            front.stop();
        }
    }
}
