/*
 * Runs the app's front-server jobs end to end against a StubServer on a free local port. open()
 * points the front-server preferences at that port and starts MainActivity with PreposeBizTestPage
 * in its container. It then waits for the first heartbeat, exactly one logged connect and the
 * page's database handler before any button is pressed. Tests drive the server with send(), read
 * what it received with awaitLine(), and check preferences, Room tables and ShadowLog output.
 * Timed main-looper work runs as the tests idle the looper, and the three databases are reset
 * before and after every test.
 */
package com.smart.prepose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.smart.ServerParams;
import com.smart.blacklist.BlacklistDAO;
import com.smart.blacklist.BlacklistDatabase;
import com.smart.loadmoney.record.BankBizDatabase;
import com.smart.loadmoney.record.LoadRecordEntity;
import com.smart.loadmoney.record.RecordDAO;
import com.smart.pay.payRecord.PayRecordDatabase;
import com.smart.pay.payRecord.PayRecordEntity;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.MainActivity;
import com.smart.webplatform.R;
import com.smart.webplatform.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The front-server jobs, run from PreposeBizTestPage shown in MainActivity's container, against the
 * stand-in front server; the terminal id is A1B2C3D4 from the stand-in CPU serial.
 */
@RunWith(RobolectricTestRunner.class)
public class FrontServerJobsTest {
    /**
     * This is the application context the activity uses, so preferences and databases read here
     * are the app's own.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private MainActivity activity;
    private PreposeBizTestPage page;

    @Before
    public void setUp() throws IllegalAccessException {
        // Without this, a database left from another test in the same process would be reused
        // along with its rows.
        freshDatabases();
    }

    /**
     * The ids given are the terminals the server accepts. Passing only an id other than A1B2C3D4
     * makes this terminal unknown.
     */
    private void open(String... knownTerminals) throws Exception {
        server = new StubServer("FrontServer.java", StubServer.freePort(), knownTerminals);
        // Both settings are written before the activity starts, so its first connection already
        // goes to this server's port.
        PreferenceUtils.putString(app, ServerParams.FRONT_SERVER_IP.name(), "127.0.0.1");
        PreferenceUtils.putInt(app, ServerParams.FRONT_SERVER_PORT.name(), server.port);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new PreposeBizTestPage();
        // commitNow attaches the page at once, so its work has started before the waits below.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, page).commitNow();
        server.awaitLine("heartbeat A1B2C3D4");
        // until polls the condition. Requiring exactly one connect plus the client's validity log
        // means the link came up once and the heartbeat was accepted.
        StubServer.until(() -> connects() == 1 && logged("SmartClientSocket", "合法性 =true"));
        // The pause gives the socket thread time to post its result before idle() runs the main
        // looper's queue.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();   // the heartbeat's answer is handled
        // As a user does, wait until the page is ready: its database thread has opened the databases.
        Field dbHandler = PrePoseBiz.class.getDeclaredField("dbHandler");
        dbHandler.setAccessible(true);
        StubServer.until(() -> {
            try {
                return dbHandler.get(page.biz) != null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static long connects() {
        // ShadowLog keeps every log line of the test, so this counts all connects since the
        // activity started, reconnects included.
        return ShadowLog.getLogsForTag("PrePoseBiz").stream().filter(l -> l.msg.contains("connect ok")).count();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @After
    public void tearDown() throws Exception {
        // The page is removed while the server is still up. The server is stopped next, and the
        // databases are reset last.
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        server.stop();
        freshDatabases();
    }

    /** The databases are singletons of the app process; each test is a fresh install. */
    public static void freshDatabases() throws IllegalAccessException {
        for (Class<?> db : new Class<?>[]{BlacklistDatabase.class, BankBizDatabase.class, PayRecordDatabase.class}) {
            for (Field field : db.getDeclaredFields()) {
                // Only fields of the database's own type, the cached singleton, are touched. They
                // are static, so set takes a null object.
                if (field.getType() == db) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @Test
    public void registerStoresTheTerminalsKeysAndLimitsAndARepeatIsRefused() throws Exception {
        open("A1B2C3D4");
        click(R.id.btn_reg_test);
        // The server's line ends with the code it answered, which is 9000 for this first
        // registration.
        server.awaitLine("register A1B2C3D4 9000");
        StubServer.until(() -> logged("PreposeBizTestPage", "Reg machine success"));
        // Every key, operator setting and limit from the registration answer is stored under its
        // BizParamsConst name, strings and ints alike.
        assertEquals("55555555555555556666666666666666", PreferenceUtils.getString(app, BizParamsConst.MLK.name(), ""));
        assertEquals("33333333333333334444444444444444", PreferenceUtils.getString(app, BizParamsConst.MPK.name(), ""));
        assertEquals("11111111111111112222222222222222", PreferenceUtils.getString(app, BizParamsConst.MANK.name(), ""));
        assertEquals("A1678704738F71AA78", PreferenceUtils.getString(app, BizParamsConst.AUTH_KEY.name(), ""));
        assertEquals("00000101", PreferenceUtils.getString(app, BizParamsConst.OPERATOR.name(), ""));
        assertEquals("123456", PreferenceUtils.getString(app, BizParamsConst.OPERATOR_PIN.name(), ""));
        assertEquals("000000", PreferenceUtils.getString(app, BizParamsConst.ADMIN_PWD.name(), ""));
        assertEquals("00002001", PreferenceUtils.getString(app, BizParamsConst.MCN.name(), ""));
        assertEquals(100000, PreferenceUtils.getInt(app, BizParamsConst.WALLET_MAX_LIMIT.name(), 0));
        assertEquals(1, PreferenceUtils.getInt(app, BizParamsConst.WALLET_NUM.name(), 0));
        assertEquals("1001", PreferenceUtils.getString(app, BizParamsConst.DEVICE_REG_NUM.name(), ""));
        assertEquals("999000", PreferenceUtils.getString(app, BizParamsConst.MERCHANT_ORG_CODE.name(), ""));

        click(R.id.btn_reg_test);
        // The same terminal registering again is answered with 6E01. The app logs the server's
        // message and that code.
        server.awaitLine("register A1B2C3D4 6E01");
        StubServer.until(() -> logged("PrePoseBiz", "error msg=>终端已注册"));
        assertTrue(logged("PreposeBizTestPage", "Reg machine failed,resp code=6E01"));
    }

    @Test
    public void registerOfAnUnknownTerminalShowsTheServersMessage() throws Exception {
        open("FFFF0001");
        click(R.id.btn_reg_test);
        server.awaitLine("register A1B2C3D4 6E00");
        StubServer.until(() -> logged("PrePoseBiz", "error msg=>终端未登记"));
        // A refused registration stores nothing, so MLK still reads as the default.
        assertEquals("", PreferenceUtils.getString(app, BizParamsConst.MLK.name(), ""));
    }

    @Test
    public void heartbeatKeepsItsScheduleAndTheClientReconnectsAndReadsAgain() throws Exception {
        open("A1B2C3D4");
        // Moving the looper clock forward 300 seconds lets the scheduled heartbeats fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        server.awaitLine("heartbeat A1B2C3D4");
        // The first heartbeat's answer, the blacklist's that the connection asked for, then the next heartbeat's.
        StubServer.until(() -> ShadowLog.getLogsForTag("SmartClientSocket").stream().filter(l -> l.msg.contains("合法性 =true")).count() == 3);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();   // the answer is handled

        // The port is kept so that the new server listens where the client is already trying to
        // reconnect.
        int port = server.port;
        server.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // the link is gone: one try fails
        server = new StubServer("FrontServer.java", port, "A1B2C3D4");
        // This runs up to five rounds of six looper seconds plus a real pause each. It ends once a
        // second connect is logged.
        for (int i = 0; i < 5 && connects() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            Thread.sleep(300);
        }
        server.awaitLine("heartbeat A1B2C3D4");
        // A registration after the reconnect shows that the new link carries requests as well as
        // heartbeats.
        click(R.id.btn_reg_test);
        StubServer.until(() -> logged("PreposeBizTestPage", "Reg machine success"));
    }

    @Test
    public void blacklistSyncAddsAndRemovesRowsAndAcknowledgesTheVersion() throws Exception {
        open("A1B2C3D4");
        // Two rows are queued on the server before the app asks. Awaiting the version line
        // confirms the server took both.
        server.send("blacklist add 1001");
        server.send("blacklist add 70000");
        server.awaitLine("version 100000000002");
        click(R.id.btn_blacklist_test);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The acknowledgement carries the terminal id, 9000 and the version just applied, with no
        // separators.
        server.awaitLine("blacklist ack A1B2C3D4 9000100000000002");
        BlacklistDAO dao = BlacklistDatabase.getInstance(app).getBlacklistDAO();
        assertEquals(2, dao.queryBlackListCount());

        server.send("blacklist del 1001");
        server.send("blacklist add 1003");
        server.awaitLine("version 100000000004");
        click(R.id.btn_blacklist_test);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second sync asks from the stored version and receives only the two changes since
        // then, not the whole list.
        server.awaitLine("blacklist query version 100000000002: 2 changes");
        server.awaitLine("blacklist ack A1B2C3D4 9000100000000004");
        // Net result: 1001 is deleted, 70000 is kept from the first sync, and 1003 is added.
        assertEquals(0, dao.getBlacklistCountByCardId(1001));
        assertEquals(1, dao.getBlacklistCountByCardId(70000));
        assertEquals(1, dao.getBlacklistCountByCardId(1003));
        // The acknowledged version becomes the stored one, which the next sync starts from, as the
        // second round above shows.
        assertEquals("100000000004", PreferenceUtils.getString(app, BizParamsConst.BLACK_LIST_VERSION.name(), ""));
    }

    @Test
    public void loadRecordsNotYetUploadedGoToTheServerAndAreMarkedUploaded() throws Exception {
        // The records are saved before open, so both are waiting for upload when the app connects.
        RecordDAO records = BankBizDatabase.getInstance(app).getRecordDAO();
        for (String account : new String[]{"6222000000000001", "6222000000000002"}) {
            LoadRecordEntity record = new LoadRecordEntity();
            record.setBankAccount(account);
            record.setAmountInYuan(50);
            records.saveRecord(record);
        }
        open("A1B2C3D4");
        List<String> uploaded = new ArrayList<>();
        // This runs up to ten looper seconds, each followed by a real pause, until no record is
        // left unuploaded.
        for (int i = 0; i < 10 && records.getNotUploadRecordCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        uploaded.add(server.awaitLine("record A1B2C3D4"));
        uploaded.add(server.awaitLine("record A1B2C3D4"));
        assertEquals(0, records.getNotUploadRecordCount());
        // The test expects the record saved last to be uploaded first.
        assertTrue(uploaded.get(0).contains("\"bankAccount\":\"6222000000000002\""));
        assertTrue(uploaded.get(1).contains("\"bankAccount\":\"6222000000000001\""));
    }

    @Test
    public void payItemsComeBackAsEntitiesAndTheJsonRequestGetsItsAnswer() throws Exception {
        open("A1B2C3D4");
        List<String> answers = new ArrayList<>();
        // Replacing the listener hands the raw business code, response code and body to the test.
        page.biz.setBizRespListener(new PrePoseBiz.ReceiveBizRespListener() {
            @Override
            public void onConnectFailed() {
            }

            @Override
            public void onConnectSuccess() {
            }

            @Override
            public void onRespReceive(int bizCode, String respCode, String resp) {
                answers.add(bizCode + " " + respCode + " " + resp);
            }
        });
        click(R.id.btn_pay_item_query);
        StubServer.until(() -> !answers.isEmpty());
        // A limit of 3 keeps the JSON body in one piece even if it contains spaces.
        String[] answer = answers.get(0).split(" ", 3);
        assertEquals("1594 9000", answer[0] + " " + answer[1]);
        JSONArray items = new JSONArray(answer[2]);
        assertEquals(3, items.length());
        assertEquals("WF001", items.getJSONObject(0).getString("itemCode"));
        assertEquals("水费", items.getJSONObject(0).getString("itemTitle"));
        assertEquals(100.0, items.getJSONObject(2).getDouble("itemPrice"), 0);

        click(R.id.btn_renew_test);
        // The renew button sends a JSON request, and the page logs the answer that the checks
        // below look for.
        server.awaitLine("json request A1B2C3D4");
        StubServer.until(() -> logged("PreposeBizTestPage", "\"resultCode\":\"0000\""));
        assertTrue(logged("PreposeBizTestPage", "\"zdlsh\":\"9E871234\""));
    }

    @Test
    public void payRecordsAreStoredAndTheFlowCounterGoesOnFromTheStoredOnes() throws Exception {
        open("A1B2C3D4");
        for (int i = 0; i < 2; i++) {
            PayRecordEntity record = new PayRecordEntity();
            record.setTradeMoneyInName(3.5);
            record.setTradeTime(new Date());
            // Each record goes through page.biz, and the static counter read below must reach 2
            // once both are stored.
            page.biz.savePayRecord(record);
        }
        StubServer.until(() -> PrePoseBiz.getPayRecordCount().get() == 2);
        // Two stored records give a latest flow number of 2.
        assertEquals(2, PayRecordDatabase.getInstance(app).getRecordDAO().getLatestFlowNum());

        PrePoseBiz.getPayRecordCount().set(0);   // as after a restart of the app
        // A new PrePoseBiz brings the counter back to 2, so counting continues from the records
        // already stored.
        new PrePoseBiz();
        StubServer.until(() -> PrePoseBiz.getPayRecordCount().get() == 2);
    }
}
