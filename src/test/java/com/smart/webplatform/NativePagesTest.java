/*
 * Drives the native pages in MainActivity as a user would: tapping home-page tiles, filling
 * fields, presenting simulated cards by new intents, and waiting on a local B39 StubServer and, in
 * the registration test, front servers. setUp stores the server URLs and card keys in preferences,
 * shows FunctionDebugPage and waits for its tiles; tearDown stops the server if one was started.
 * Helpers collect every visible text in the window, tap a tile by its Chinese name and log in.
 * Waits use StubServer.until for results that arrive asynchronously, and main-looper idling for
 * posted work. Tests check what the pages show and what reached the card, the server log, the
 * preferences and the record database.
 */
package com.smart.webplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.smart.ServerParams;
import com.smart.card.nonet.SmartCardController;
import com.smart.card.stub.SimulatedCards;
import com.smart.card.stub.SimulatedCpuCard;
import com.smart.card.stub.SimulatedM1Card;
import com.smart.card.transfer.CardTransferPageUESTCImpl;
import com.smart.nativepage.LogoutCountDownService;
import com.smart.nativepage.mainfunc.MainFunctionPage;
import com.smart.pay.payRecord.PayRecordDatabase;
import com.smart.nativepage.login.LoginFragment;
import com.smart.nativepage.modify.limit.ModifyLimitFragment;
import com.smart.nativepage.modify.pwd.ModifyPwdFragment;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The native pages, from the home page that FunctionDebugPage shows in MainActivity, against the
 * B39 server stand-in (on 127.0.0.1, ports 80 and 9110 as the pages pick them) with simulated cards.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer b39;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        com.bumptech.glide.Glide.tearDown();   // a fresh install: no icons cached by an earlier test
        // The server knows one person; these fields reappear as person number 2019062801, person
        // id 1046013 and password 123456.
        b39 = new StubServer("B39Server.java", 80, "9110", "2019062801:1046013:123456:张三");
        PreferenceUtils.putString(app, ServerParams.SERVER_HOST_URL.name(), "http://127.0.0.1");
        PreferenceUtils.putString(app, ServerParams.FRONT_END_BASE_URL.name(), "http://127.0.0.1:8080");
        // The keys a registration stored; the home page hands them to the card controller.
        PreferenceUtils.putString(app, BizParamsConst.MLK.name(), "55555555555555556666666666666666");
        PreferenceUtils.putString(app, BizParamsConst.MPK.name(), "33333333333333334444444444444444");
        PreferenceUtils.putString(app, BizParamsConst.MANK.name(), "11111111111111112222222222222222");
        PreferenceUtils.putString(app, BizParamsConst.AUTH_KEY.name(), "A1678704738F71AA78");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new FunctionDebugPage()).commitNow();
        // Tiles arrive from the server asynchronously, so setup waits for the first name before
        // any test taps.
        StubServer.until(() -> texts().contains("修改限额"));
    }

    @After
    public void tearDown() throws InterruptedException {
        // Stays null if setUp failed before the server was created.
        if (b39 != null) {
            b39.stop();
        }
    }

    /**
     * Walks the view tree depth-first, so the list order follows the order of the views.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown drops hidden views, so only what the user would see is collected.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the tile whose Chinese name is name. */
    private void tapTile(String name) {
        android.support.v7.widget.RecyclerView tiles = activity.findViewById(R.id.rv_main);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.tv_cn_name)).getText().toString().equals(name)) {
                // A down and an up 2 pixels inside the tile's top-left corner, 50 ms apart, form a
                // tap the RecyclerView hands to that tile; idling the main looper then runs the
                // work the tap posted.
                long now = android.os.SystemClock.uptimeMillis();
                float x = tile.getLeft() + 2, y = tile.getTop() + 2;
                tiles.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                tiles.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Lists the visible texts to show what was on screen instead.
        throw new AssertionError("no tile " + name + " in " + texts());
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idles the main looper after the click so posted UI work finishes before the next step.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login(String password) throws InterruptedException {
        type(R.id.et_person_nums, "2019062801");
        type(R.id.et_pwd, password);
        click(R.id.btn_login);
    }

    @Test
    public void homePageShowsTheServersTilesSortedWithOldToNewAndTheCacheWhenTheServerIsDown() throws Exception {
        List<String> texts = texts();
        // Names are read two apart because another visible text lies between consecutive tile
        // names in view order.
        assertEquals(List.of("修改限额", "修改密码", "老卡转新卡", "通知公告"),
                List.of(texts.get(texts.indexOf("修改限额")), texts.get(texts.indexOf("修改限额") + 2),
                        texts.get(texts.indexOf("修改限额") + 4), texts.get(texts.indexOf("修改限额") + 6)));
        // Each tile's icon is the server's image, fetched by Glide through the app's Glide module.
        android.support.v7.widget.RecyclerView tiles = activity.findViewById(R.id.rv_main);
        StubServer.until(() -> {
            for (int i = 0; i < tiles.getChildCount(); i++) {
                android.graphics.drawable.Drawable icon = ((android.widget.ImageView) tiles.getChildAt(i).findViewById(R.id.iv_icon)).getDrawable();
                // Waits until every visible tile shows a decoded bitmap 48 pixels wide.
                if (!(icon instanceof android.graphics.drawable.BitmapDrawable) || icon.getIntrinsicWidth() != 48) {
                    return false;
                }
            }
            return true;
        });
        assertTrue(b39.awaitLine("/icons/changeLimit.png").contains("okhttp"));   // the app module's client

        b39.stop();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new FunctionDebugPage()).commitNow();
        StubServer.until(() -> texts().contains("老卡转新卡"));   // from the cached table

        // With the cached table cleared and the server down, the page shows its retry text; a new
        // server and a tap on tv_error load the tiles again.
        PreferenceUtils.putString(app, BizParamsConst.FUNCTION_JSON_STR.name(), "");
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new FunctionDebugPage()).commitNow();
        StubServer.until(() -> texts().stream().anyMatch(t -> t.endsWith("点击重新加载")));
        b39 = new StubServer("B39Server.java", 80, "9110", "2019062801:1046013:123456:张三");
        click(R.id.tv_error);
        StubServer.until(() -> texts().contains("修改限额"));
    }

    @Test
    public void loginOpensTheTargetAfterwardsAndRefusesEmptyFieldsAndWrongPasswords() throws Exception {
        // A tile tapped before login opens LoginFragment; after a good login the tile's own page
        // follows.
        tapTile("修改限额");
        assertTrue(shown() instanceof LoginFragment);
        click(R.id.btn_login);
        assertEquals("参数为空", ((TextView) activity.findViewById(R.id.tv_tip)).getText().toString());

        login("999999");
        // A wrong password shows the server's refusal as a toast, and the loading dialog closes.
        StubServer.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        StubServer.until(() -> !ShadowDialog.getLatestDialog().isShowing());

        login("123456");
        StubServer.until(() -> shown() instanceof ModifyLimitFragment);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the login page's loading dialog went with it
        // A login stores the flag and the person id the server returned for 2019062801.
        assertTrue(PreferenceUtils.getBoolean(app, BizParamsConst.SP_IS_LOGIN.name(), false));
        assertEquals("1046013", PreferenceUtils.getString(app, BizParamsConst.PERSON_ID.name(), ""));
    }

    @Test
    public void limitsAreWrittenToTheCardThenTheServerAndADailyLimitBelowTheSingleOneIsRefused() throws Exception {
        tapTile("修改限额");
        login("123456");
        StubServer.until(() -> shown() instanceof ModifyLimitFragment);
        StubServer.until(() -> ((TextView) activity.findViewById(R.id.tv_update_tip)).getText().length() > 0);   // the limits came
        controller.newIntent(SimulatedCards.present(SimulatedCards.demoM1Card()));   // 李四's card
        type(R.id.et_each, "50");
        type(R.id.et_daily, "200");
        click(R.id.btn_modify);
        assertEquals("此卡不属于当前登录用户", ((TextView) activity.findViewById(R.id.tv_tip)).getText().toString());

        SimulatedCpuCard card = SimulatedCards.demoCpuCard();
        controller.newIntent(SimulatedCards.present(card));
        type(R.id.et_each, "50");
        type(R.id.et_daily, "20");
        click(R.id.btn_modify);
        assertEquals("单日限额不能小于单笔限额", ((TextView) activity.findViewById(R.id.tv_tip)).getText().toString());

        type(R.id.et_daily, "200");
        click(R.id.btn_modify);
        StubServer.until(() -> "修改成功".equals(((TextView) activity.findViewById(R.id.tv_tip)).getText().toString()));
        // Limits typed in yuan are stored in fen, four bytes each: 0x1388 = 5000 for one deal and
        // 0x4E20 = 20000 for the day.
        assertEquals("0000138800004E20", com.smart.utils.StringUtils.bytesToHexString(card.file(0x17)));
        // The server receives the single limit as yuan text.
        b39.awaitLine("\"dcxfxe\":\"50.0\"");

        b39.stop();   // the card-type query of a page opened again fails
        // Pops every page down to the home page so the tile can be tapped again.
        activity.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        StubServer.until(() -> texts().contains("修改限额"));
        tapTile("修改限额");
        StubServer.until(() -> "操作失败".equals(((TextView) activity.findViewById(R.id.tv_tip)).getText().toString()));
        type(R.id.et_each, "50");
        type(R.id.et_daily, "200");
        click(R.id.btn_modify);
        // Without a successful card-type query the same inputs end in the ownership refusal.
        assertEquals("此卡不属于当前登录用户", ((TextView) activity.findViewById(R.id.tv_tip)).getText().toString());
    }

    @Test
    public void cardPasswordIsChangedOnTheCardThenTheServerAndAWrongOldOneShowsTheTriesLeft() throws Exception {
        tapTile("修改密码");
        login("123456");
        StubServer.until(() -> shown() instanceof ModifyPwdFragment);
        SimulatedCpuCard card = SimulatedCards.demoCpuCard();
        controller.newIntent(SimulatedCards.present(card));

        type(R.id.et_old_pwd, "123456");
        type(R.id.et_new_pwd, "654321");
        type(R.id.et_new_pwd_again, "654322");
        click(R.id.btn_modify);
        assertEquals("两次输入的新密码不一致", ((TextView) activity.findViewById(R.id.tv_tip)).getText().toString());

        type(R.id.et_old_pwd, "000000");
        type(R.id.et_new_pwd_again, "654321");
        click(R.id.btn_modify);
        // The tip shows the tries left, two after one wrong old PIN.
        StubServer.until(() -> "原密码错误，还可尝试2次".equals(((TextView) activity.findViewById(R.id.tv_tip)).getText().toString()));

        type(R.id.et_old_pwd, "123456");
        click(R.id.btn_modify);
        StubServer.until(() -> "修改成功".equals(((TextView) activity.findViewById(R.id.tv_tip)).getText().toString()));
        // 0 means the card itself now accepts the new PIN through the controller.
        assertEquals(0, SmartCardController.getInstance().verifyPassword("654321"));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("654321")));   // no request body in the log
    }

    @Test
    public void oldCardToNewMovesTheBalanceToTheAccountExpiresTheCardAndSavesARecord() throws Exception {
        tapTile("老卡转新卡");
        login("123456");
        StubServer.until(() -> shown() instanceof CardTransferPageUESTCImpl);
        SimulatedM1Card card = SimulatedCards.demoM1Card();
        controller.newIntent(SimulatedCards.present(card));
        // Presenting the card fills the page with the holder's number and trade count.
        assertTrue(texts().contains("人员编号：2019062802"));
        assertTrue(texts().contains("交易次数：0"));

        // Latest flow number before the transfer; one saved record raises it by exactly one.
        long records = PayRecordDatabase.getInstance(app).getRecordDAO().getLatestFlowNum();
        click(R.id.btn_confirm);
        // The card's 1000 fen reach the account as 10.0.
        b39.awaitLine("account 1046013 balance 10.0");
        StubServer.until(() -> texts().contains("转账成功"));
        assertEquals(1, card.block(11, 2)[0]);   // expiry year 2001
        // Bytes 0 to 2 of the wallet block are all zero after the transfer.
        assertEquals(0, card.block(12, 2)[0] | card.block(12, 2)[1] | card.block(12, 2)[2]);
        StubServer.until(() -> PayRecordDatabase.getInstance(app).getRecordDAO().getLatestFlowNum() == records + 1);

        controller.newIntent(SimulatedCards.present(card));
        // The same card presented again is refused, now that it has expired.
        assertTrue(texts().contains("转账失败"));
        assertEquals("原因：卡片已过期", ((TextView) activity.findViewById(R.id.tv_reason)).getText().toString());

        // A fresh card's transfer reaches the server and brings the account to 20.0, but the card
        // is gone when the card step runs, so the reason is 读写卡失败.
        controller.newIntent(SimulatedCards.present(SimulatedCards.demoM1Card()));
        click(R.id.btn_confirm);
        SimulatedCards.remove();   // taken away before the server answers
        b39.awaitLine("account 1046013 balance 20.0");
        StubServer.until(() -> "原因：读写卡失败".equals(((TextView) activity.findViewById(R.id.tv_reason)).getText().toString()));
    }

    @Test
    public void aTileWithoutANativePageOpensTheWebPageAndTheExitIconLogsOut() throws Exception {
        PreferenceUtils.putString(app, ServerParams.FRONT_END_BASE_URL.name(), "");   // no front end yet: the login page stays
        tapTile("通知公告");
        login("123456");
        StubServer.until(() -> PreferenceUtils.getBoolean(app, BizParamsConst.SP_IS_LOGIN.name(), false));
        shadowOf(Looper.getMainLooper()).idle();
        // With no front-end URL the login completes but no page opens, and no dialog or toast is
        // shown.
        assertTrue(shown() instanceof LoginFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ShadowToast.shownToastCount());
        activity.getSupportFragmentManager().popBackStackImmediate();
        PreferenceUtils.putString(app, ServerParams.FRONT_END_BASE_URL.name(), "http://127.0.0.1:8080");
        StubServer.until(() -> texts().contains("通知公告"));

        // With the flag set directly no login is needed, and the tile opens WebPageFragment at the
        // front-end URL plus the notice path.
        PreferenceUtils.putBoolean(app, BizParamsConst.SP_IS_LOGIN.name(), true);
        tapTile("通知公告");
        assertTrue(shown() instanceof WebPageFragment);
        assertEquals("http://127.0.0.1:8080/notice/index.html", new Page(activity).webView.getLastLoadedUrl());

        activity.getSupportFragmentManager().popBackStackImmediate();
        PreferenceUtils.putString(app, "nameZsf", "{\"extendProperty\":{\"realName\":\"张三\"}}");
        // Turning the flag off and on makes the home page show the realName stored in nameZsf.
        PreferenceUtils.putBoolean(app, BizParamsConst.SP_IS_LOGIN.name(), false);
        PreferenceUtils.putBoolean(app, BizParamsConst.SP_IS_LOGIN.name(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts().contains("张三"));
        click(R.id.iv_exit);
        // The exit icon clears the login flag, and the name disappears.
        assertTrue(!PreferenceUtils.getBoolean(app, BizParamsConst.SP_IS_LOGIN.name(), true));
        assertTrue(!texts().contains("张三"));
    }

    @Test
    public void aCardTapFillsThePersonNumberAndTheSessionEndsByItself() throws Exception {
        tapTile("修改限额");
        controller.newIntent(SimulatedCards.present(SimulatedCards.demoCpuCard()));
        // The card tap alone fills the person number field.
        assertEquals("2019062801", ((EditText) activity.findViewById(R.id.et_person_nums)).getText().toString());
        type(R.id.et_pwd, "123456");
        click(R.id.btn_login);
        StubServer.until(() -> shown() instanceof ModifyLimitFragment);
        // The login started LogoutCountDownService; the test creates the service itself and drives
        // it with the same intent.
        Intent session = shadowOf(app).getNextStartedService();
        LogoutCountDownService service = Robolectric.buildService(LogoutCountDownService.class, session).create().get();
        service.onStartCommand(session, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        service.onStartCommand(session, 0, 2);   // a new login starts the countdown again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        // 200 s after the restart the session holds, and 301 s after it the flag is cleared, so
        // each start command begins a countdown that ends between 200 and 301 s.
        assertTrue(PreferenceUtils.getBoolean(app, BizParamsConst.SP_IS_LOGIN.name(), false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
        assertTrue(!PreferenceUtils.getBoolean(app, BizParamsConst.SP_IS_LOGIN.name(), true));
    }

    @Test
    public void registeringTheTerminalLeadsToTheHomePageAndARefusalIsShownAndTriedAgain() throws Exception {
        // This server refuses the terminal: the page shows 终端未登记 and registers again two seconds
        // later.
        StubServer front = new StubServer("FrontServer.java", StubServer.freePort(), "FFFF0001");
        try {
            PreferenceUtils.putString(app, ServerParams.FRONT_SERVER_IP.name(), "127.0.0.1");
            PreferenceUtils.putInt(app, ServerParams.FRONT_SERVER_PORT.name(), front.port);
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new RegMachineFragment()).commitNow();
            front.awaitLine("heartbeat A1B2C3D4");
            // Registration follows the heartbeat once two seconds of main-looper time have passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            front.awaitLine("register A1B2C3D4 6E00");
            StubServer.until(() -> texts().stream().anyMatch(t -> t.contains("原因=》终端未登记")));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            front.awaitLine("register A1B2C3D4 6E00");   // tried again
        } finally {
            front.stop();
        }
        // This server accepts: Registered is stored, and four seconds later MainFunctionPage
        // replaces the registration page and loads the tiles.
        front = new StubServer("FrontServer.java", StubServer.freePort(), "A1B2C3D4");
        try {
            PreferenceUtils.putInt(app, ServerParams.FRONT_SERVER_PORT.name(), front.port);
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new RegMachineFragment()).commitNow();
            front.awaitLine("heartbeat A1B2C3D4");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            front.awaitLine("register A1B2C3D4 9000");
            StubServer.until(() -> PreferenceUtils.getBoolean(app, "Registered", false));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertTrue(shown() instanceof MainFunctionPage);
            StubServer.until(() -> texts().contains("修改限额"));
            assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("PWD array")));   // the admin password stays out of the log
        } finally {
            front.stop();
        }
    }
}
