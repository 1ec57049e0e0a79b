package com.smart.webplatform;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.smart.B39.B39ApiTestPage;
import com.smart.B39.B39TestPage;
import com.smart.ServerParams;
import com.smart.card.transfer.CardTransferPageUESTCImpl;
import com.smart.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The two B39 test pages, shown in MainActivity's container, against the B39 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class B39TestPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachButtonsRequestReachesTheServerAndItsAnswerIsLoggedOrShown() throws Exception {
        StubServer b39 = new StubServer("B39Server.java", 80, "9110", "2019062801:1046013:123456:张三");
        try {
            PreferenceUtils.putString(app, ServerParams.SERVER_HOST_URL.name(), "http://127.0.0.1");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new B39TestPage()).commitNow();
            // buttons and paths are parallel arrays: a click on button i must make the stub log
            // path i, so changing the order of one means changing the other.
            int[] buttons = {R.id.btn_send_login_req, R.id.btn_get_crypt_key, R.id.btn_send_modify_pwd, R.id.btn_send_modify_limit,
                    R.id.btn_send_renew_req, R.id.btn_get_card_info, R.id.btn_get_card_packet, R.id.btn_get_charge_items,
                    R.id.btn_get_pay_channel, R.id.btn_get_pay_account};
            String[] paths = {"/newLogin", "/getKey", "/cardPasswordUpdate", "/updateKhxe", "/addJfAccout", "/getCardholderInfo",
                    "/getCardPackageInfo", "/getJ", "/channelPaymentAccount", "/getPayAccountInfo"};
            for (int i = 0; i < buttons.length; i++) {
                activity.findViewById(buttons[i]).performClick();
                b39.awaitLine(paths[i]);
            }
            // The page logs the answers of its callback requests (key, password, limit, renew) and of
            // its login; its other Rx requests' handlers are empty.
            StubServer.until(() -> ShadowLog.getLogsForTag("B39TestPage").stream().filter(l -> l.msg.startsWith("onResponse")).count() == 4);
            // The login answer is logged with the stub user's name.
            StubServer.until(() -> ShadowLog.getLogsForTag("B39TestPage").stream().anyMatch(l -> l.msg.contains("\"realName\":\"张三\"")));

            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new B39ApiTestPage()).commitNow();
            // No click is needed here: the API page asks for its key as soon as it is shown.
            b39.awaitLine("/getKey");
            ((EditText) activity.findViewById(R.id.et_user_num)).setText("2019062801");
            ((EditText) activity.findViewById(R.id.et_pwd)).setText("123456");
            // As a user does, wait for the page to have its login key before logging in.
            java.lang.reflect.Field key = B39ApiTestPage.class.getDeclaredField("mEncryptKey");
            // The field is private, so reflection is used to read whether the key has arrived.
            key.setAccessible(true);
            B39ApiTestPage apiPage = (B39ApiTestPage) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
            StubServer.until(() -> {
                try {
                    return key.get(apiPage) != null;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
            // Clicked only after mEncryptKey is set, so the login request can use the key.
            activity.findViewById(R.id.btn_login).performClick();
            b39.awaitLine("/newLogin");
            StubServer.until(() -> ((TextView) activity.findViewById(R.id.tv_resp)).getText().toString().contains("\"realName\":\"张三\""));
            activity.findViewById(R.id.btn_function).performClick();
            b39.awaitLine("/tables/query");
            // Three functions are expected in the answer to the query request.
            StubServer.until(() -> ShadowLog.getLogsForTag("B39ApiTest").stream().anyMatch(l -> l.msg.equals("functions size=3")));
            activity.findViewById(R.id.btn_old_to_new).performClick();
            // The old-to-new button replaces the API page with the card transfer page in the same
            // container.
            StubServer.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof CardTransferPageUESTCImpl);
        } finally {
            b39.stop();
        }
    }
}
