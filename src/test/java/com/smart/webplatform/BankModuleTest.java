/*
 * Runs the page's bankBiz module against a LoadServer stub on a free port, seeded with one bank
 * account holding 500, and against the bank payment service switched by
 * CcbPayService.setPaidForTest. openPage points the load-server preferences at the stub and sets a
 * wallet maximum before building the activity; its callbacks stringify answers that are not
 * strings, and err prefixes them with "error ". tearDown stops whatever stub load refers to, so
 * any test that stops it must leave load pointing at a running one. The last test shows
 * BankBizDebugPage and checks its text view and log.
 */
package com.smart.webplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.ccb.pay.CcbPayService;
import com.smart.ServerParams;
import com.smart.loadmoney.bankbiz.BankBizDebugPage;
import com.smart.loadmoney.record.BankBizDatabase;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The page's bankBiz module against the load-server stand-in and the bank's payment service. */
@RunWith(RobolectricTestRunner.class)
public class BankModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by tests that restart the stub; tearDown stops whichever instance it holds last.
     */
    private StubServer load;
    private Page page;

    @Before
    public void openPage() throws Exception {
        load = new StubServer("LoadServer.java", StubServer.freePort(), "6222000000000001:500");
        PreferenceUtils.putString(app, "key_url", "http://127.0.0.1:8080/app/");
        PreferenceUtils.putString(app, ServerParams.LOAD_SERVER_IP.name(), "127.0.0.1");
        PreferenceUtils.putInt(app, ServerParams.LOAD_SERVER_PORT.name(), load.port);
        PreferenceUtils.putInt(app, BizParamsConst.WALLET_MAX_LIMIT.name(), 100000);
        page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        page.finishLoading();
        // JSON.stringify lets object answers be compared as text, and err prefixes "error " so
        // failures can be told apart in the same array.
        page.run("var out = []; function ok(r) { out.push(typeof r == 'string' ? r : JSON.stringify(r)); }"
                + " function err(e) { out.push('error ' + (typeof e == 'string' ? e : JSON.stringify(e))); }");
    }

    @After
    public void tearDown() throws InterruptedException {
        load.stop();
    }

    /**
     * Builds a loadMoney call for the stub's account; the same value goes in amountInYuan and
     * ddje, and before is the balance ahead of the load, both in hundredths as the limit check
     * below shows.
     */
    private static String loadCall(String fen, String before) {
        return "bankBiz.loadMoney(JSON.stringify({bankAccount: '6222000000000001', amountInYuan: " + fen + ", personID: '1046013',"
                + " personNum: '2019062801', ddje: '" + fen + "', amountBeforeTrade: '" + before + "'}), ok, err)";
    }

    @Test
    public void loadTakesTheAmountFromTheBankAccountAndRefusesAmountsOverTheLimits() throws Exception {
        // Counted before loading, so the new record's number is expected to be records + 1.
        long records = BankBizDatabase.getInstance(app).getRecordDAO().getTotalCount();
        assertEquals("{\"resultCode\":\"0000\",\"resultMessage\":\"充值成功\"}", page.awaitAnswer(loadCall("2000", "5000")));
        assertTrue(load.awaitLine("request ").contains("\"sysinvoice\":" + (records + 1)));   // the new record's number
        // 2000 hundredths is 20 yuan, so the account drops from 500 to 480.0.
        load.awaitLine("account 6222000000000001 balance 480.0");
        // The record is written asynchronously, so the count is polled until it rises by one.
        StubServer.until(() -> BankBizDatabase.getInstance(app).getRecordDAO().getTotalCount() == records + 1);

        // 99000 + 2000 = 101000 hundredths exceeds the 100000 maximum, reported as 1000.00 yuan.
        page.run(loadCall("2000", "99000"));
        assertEquals("error {\"resultCode\":-2,\"resultMessage\":\"充值后余额将超过上限1000.00元\"}", page.run("out[out.length - 1]"));
        page.run(loadCall("100", "0").replace("ddje: '100'", "ddje: '99999999999'"));   // more than an int holds
        // The oversized amount is refused before any request reaches the server.
        assertEquals("error {\"resultCode\":-2,\"resultMessage\":\"充值金额超出限制\"}", page.run("out[out.length - 1]"));

        load.stop();
        // substring(6) drops the "error " prefix so the rest parses as JSON.
        JSONObject down = new JSONObject(page.awaitAnswer(loadCall("100", "0")).substring(6));
        assertEquals("连接服务器失败", down.getString("resultMessage"));
        // A fresh stub gives tearDown a running server to stop.
        load = new StubServer("LoadServer.java", StubServer.freePort());
    }

    @Test
    public void balanceIsTheBankAccountsAndPayByBankHearsTheServiceUnpaid() throws Exception {
        // Asks with an identity type and number; the second call shows the same balance comes back
        // without them.
        JSONObject balance = new JSONObject(page.awaitAnswer("bankBiz.queryBalance(JSON.stringify({bankAccount: '6222000000000001',"
                + " ryid: '1046013', idType: '1', idNum: '510101199001011234'}), ok, err)"));
        assertEquals("500", balance.getString("bankBalance"));
        balance = new JSONObject(page.awaitAnswer("bankBiz.queryBalance(JSON.stringify({bankAccount: '6222000000000001',"
                + " ryid: '1046013'}), ok, err)"));   // no identity given
        assertEquals("500", balance.getString("bankBalance"));

        String pay = "bankBiz.payByBank({data: {MERCHANTID: '105', POSID: '1', BRANCHID: '51', ORDERID: '46356', PAYMENT: '0.01'},"
                + " success: ok, error: err})";
        // The service reports unpaid by default, so the first call ends in the error callback with
        // -8.
        page.run(pay);
        assertEquals("error {\"resultCode\":-8,\"resultMessage\":\"未支付\"}", page.run("out[out.length - 1]"));
        // The paid flag is static, so it is reset in finally to keep other tests seeing an unpaid
        // service.
        CcbPayService.setPaidForTest(true);
        try {
            page.run(pay);
            assertEquals("0000", new JSONObject((String) page.run("out[out.length - 1]")).getString("resultCode"));
        } finally {
            CcbPayService.setPaidForTest(false);
        }
    }

    @Test
    public void theDebugPagesButtonsShowTheServersAndTheServicesAnswers() throws Exception {
        load.stop();
        // Restarted on the same port, so the preferences from openPage still reach it, seeded with
        // the account the debug page's bind request uses.
        load = new StubServer("LoadServer.java", load.port, "0000000000000000000:100");
        // Reuses the activity that hosts the page's fragment.
        MainActivity activity = (MainActivity) page.fragment.getActivity();
        activity.getFragmentManager().beginTransaction().replace(R.id.main_container, new BankBizDebugPage()).commit();
        // Runs the commit at once so the debug page's views exist before findViewById.
        activity.getFragmentManager().executePendingTransactions();
        TextView result = activity.findViewById(R.id.tv_res);

        activity.findViewById(R.id.btn_load).performClick();
        StubServer.until(() -> result.getText().toString().startsWith("load resp="));
        assertTrue(result.getText().toString(), result.getText().toString().contains("充值成功"));
        activity.findViewById(R.id.btn_query_balance).performClick();
        StubServer.until(() -> result.getText().toString().startsWith("bank balance="));
        assertTrue(result.getText().toString(), result.getText().toString().contains("\"bankBalance\":\""));
        activity.findViewById(R.id.btn_bind_bank_card).performClick();
        load.awaitLine("bind 0000000000000000000 00");
        StubServer.until(() -> result.getText().toString().equals("0006303231303030"));   // "0210" "00": bound
        // The paid flag is off here, so the service answers unpaid and the page logs the failure.
        activity.findViewById(R.id.btn_ccb_pay).performClick();
        // The page logs the payment's result.
        StubServer.until(() -> ShadowLog.getLogsForTag("BankBizDebugPage").stream().anyMatch(l -> l.msg.equals("onPayFailed: error msg=未支付")));
    }
}
