/*
 * Drives the web page's b39 JavaScript module inside a Robolectric MainActivity and checks what
 * reaches its success and error callbacks. openPage stores server addresses, an auth key, the
 * merchant code and the wallet limits as preferences, builds the activity, and defines a
 * JavaScript array out that both callbacks push onto; last and awaitAnswer read answers back from
 * it. Tests that need a network start a StubServer script, either the B39 server on port 80 or a
 * front server on a free port, and stop it in finally. Front-server tests reopen the page through
 * openPageConnectedTo so that it connects as it opens. Simulated CPU cards reach the activity as
 * new intents.
 */
package com.smart.webplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.smart.B39.B39BizRepo;
import com.smart.ServerParams;
import com.smart.card.stub.SimulatedCards;
import com.smart.card.stub.SimulatedCpuCard;
import com.smart.pay.payRecord.PayRecordDatabase;
import com.smart.prepose.BizParamsConst;
import com.smart.prepose.FrontServerJobsTest;
import com.smart.prepose.PrePoseBiz;
import com.smart.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The page's b39 module, with the preferences a registration stored. */
@RunWith(RobolectricTestRunner.class)
public class B39ModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;
    /**
     * Kept beside the page so tests can deliver simulated card taps to the same activity through
     * newIntent.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void openPage() throws IllegalAccessException {
        FrontServerJobsTest.freshDatabases();   // no load records left by another test for the connection to upload
        PreferenceUtils.putString(app, "key_url", "http://127.0.0.1:8080/app/");
        PreferenceUtils.putString(app, ServerParams.SERVER_HOST_URL.name(), "http://127.0.0.1");
        // The tests later expect A1B2C3D4, the first eight characters of this key, as the machine
        // id, inside the QR text and in the front server's log lines.
        PreferenceUtils.putString(app, BizParamsConst.AUTH_KEY.name(), "A1678704738F71AA78");
        PreferenceUtils.putString(app, BizParamsConst.MERCHANT_ORG_CODE.name(), "999000");
        // The limits are in hundredths of a yuan, so 100000 and 100 stand for 1000.00 and 1.00,
        // which is how the balance checks below come out.
        PreferenceUtils.putInt(app, BizParamsConst.WALLET_MAX_LIMIT.name(), 100000);
        PreferenceUtils.putInt(app, BizParamsConst.WALLET_MIN_LIMIT.name(), 100);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        page = new Page(controller.get());
        page.finishLoading();
        // Every answer, success or failure, is appended to out in arrival order; err prefixes
        // "error " so the two callbacks can be told apart in the one array.
        page.run("var out = []; function ok(r) { out.push(r); } function err(e) { out.push('error ' + e); }");
    }

    /** The page's front-server part seeds the flow counter from the database on its own thread; wait for that. */
    private static void awaitFlowCounterSeeded() throws InterruptedException {
        // Scans every live thread for the HandlerThread named dbWork; if none exists, or its
        // looper is not ready, the method returns without waiting.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("dbWork")) {
                Looper looper = ((HandlerThread) thread).getLooper();
                CountDownLatch seeded = new CountDownLatch(1);
                // A Runnable posted behind the seeding work runs only after the looper has handled
                // everything queued before it, so the latch opening proves seeding is done; post
                // returns false when the looper is quitting, and then nothing is awaited.
                if (looper != null && new Handler(looper).post(seeded::countDown)) {
                    // Fails the test rather than hanging if the looper does not reach the posted
                    // task within 10 seconds.
                    assertTrue(seeded.await(10, TimeUnit.SECONDS));
                }
            }
        }
    }

    private String last() {
        // Reads the newest entry synchronously, so it only sees answers that arrived before it
        // runs; asynchronous calls go through awaitAnswer instead.
        return (String) page.run("out[out.length - 1]");
    }

    @Test
    public void payQrInfoIsSignedWithTheM1KeyAndBalancesAreCheckedAgainstTheWalletLimits() throws Exception {
        // Waiting first keeps the background seeding from overwriting the count that is set on the
        // next line.
        awaitFlowCounterSeeded();
        // With the count at 41, the generated text is expected to carry 42, the next value, just
        // before the machine id.
        PrePoseBiz.getPayRecordCount().set(41);
        page.run("b39.generatePayQrInfo({data: {jylxdm: '01', ywlx: '02', jyjzdm: '03', jye: 12.5, personNum: '2019062801'},"
                + " success: ok, error: err})");
        String qr = last();
        String base = qr.substring(0, qr.length() - 7);   // the MAC: 5 bytes in Base64, one line
        // The expected prefix holds the codes 01, 02 and 03 from the call, then the amount 12.5
        // written as 00012.50, and ends with 42 and the first eight characters of the auth key.
        assertTrue(qr, base.startsWith("01020300012.50009990009990131800000000" + "42A1B2C3D4"));
        // The unsigned text must be exactly 60 characters, the sum of the field widths listed.
        assertEquals(6 + 8 + 8 + 8 + 10 + 8 + 12, base.length());
        // The MAC is recomputed here from the unsigned text and the full auth key, so the page has
        // to sign with that whole key.
        assertEquals(new B39BizRepo().generateSignMAC(base, "A1678704738F71AA78"), qr.substring(base.length()));

        // Balance and amount are in yuan and are compared with the limits in hundredths: 900 + 50
        // = 950 gives 95000, within 100 to 100000, so the answer is 0000.
        page.run("b39.verifyBalanceAfterTrade({data: {packetBalance: 900, expectedTradeMoney: 50, packetNum: 0}, success: ok, error: err})");
        assertEquals("0000", new JSONObject(last()).getString("resultCode"));
        page.run("b39.verifyBalanceAfterTrade({data: {packetBalance: 990, expectedTradeMoney: 20, packetNum: 0}, success: ok, error: err})");
        // 990 + 20 = 1010 gives 101000, above the 100000 maximum, so the error callback gets -2.
        assertEquals("error {\"resultCode\":-2,\"resultMessage\":\"交易后余额超过钱包上限\"}", last());
        page.run("b39.verifyBalanceAfterTrade({data: {packetBalance: 1.5, expectedTradeMoney: -1, packetNum: 0}, success: ok, error: err})");
        // 1.5 + (-1) = 0.5 gives 50, below the minimum of 100, so the lower-limit message comes
        // back.
        assertEquals("error {\"resultCode\":-2,\"resultMessage\":\"交易后余额低于钱包下限\"}", last());
        PreferenceUtils.putInt(app, BizParamsConst.WALLET_MAX_LIMIT.name(), 0);   // no upper limit
        // The same 990 + 20 that failed before now passes, because a maximum of 0 switches the
        // upper check off.
        page.run("b39.verifyBalanceAfterTrade({data: {packetBalance: 990, expectedTradeMoney: 20, packetNum: 0}, success: ok, error: err})");
        assertEquals("0000", new JSONObject(last()).getString("resultCode"));
    }

    @Test
    public void machineIdIsTheTerminalsIdAndRenewPayIsAccepted() throws Exception {
        // getMachineId takes the two callbacks directly rather than an options object with data,
        // success and error.
        page.run("b39.getMachineId(ok, err)");
        assertEquals("A1B2C3D4", new JSONObject(last()).getString("machineId"));
        // Even an empty data object must be answered through the success callback with 0000.
        page.run("b39.sendRenewPayReq({data: {}, success: ok, error: err})");
        assertEquals("0000", new JSONObject(last()).getString("resultCode"));
    }

    /** Opens the web page again, now with the front server's address set: it connects as it opens. */
    private void openPageConnectedTo(StubServer front) throws InterruptedException {
        // Setting the front server's address and port before the activity is built is what makes
        // the new page connect as it opens.
        PreferenceUtils.putString(app, ServerParams.FRONT_SERVER_IP.name(), "127.0.0.1");
        PreferenceUtils.putInt(app, ServerParams.FRONT_SERVER_PORT.name(), front.port);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        page = new Page(controller.get());
        page.finishLoading();
        page.run("var out = []; function ok(r) { out.push(r); } function err(e) { out.push('error ' + e); }");
        // Waits for the stub to log the terminal's heartbeat, so the calls that follow find the
        // link already up.
        front.awaitLine("heartbeat A1B2C3D4");
    }

    private String awaitAnswer(String call) throws InterruptedException {
        return page.awaitAnswer(call);
    }

    @Test
    public void loginBankInfoPayChannelsAndTheThirdPartyPayPageComeFromTheServer() throws Exception {
        // The stub is seeded with one user whose account, id, password and name are separated by
        // colons; the logins below use these values.
        StubServer b39 = new StubServer("B39Server.java", 80, "2019062801:1046013:123456:张三");
        try {
            // userInfo is a JavaScript string literal holding JSON, escaped once for Java and once
            // for JavaScript, so the module receives text rather than an object.
            String userInfo = "'{\\\"userName\\\":\\\"2019062801\\\",\\\"userId\\\":\\\"1046013\\\",\\\"jgbm\\\":\\\"999000\\\"}'";
            JSONObject login = new JSONObject(awaitAnswer("b39.sendLoginReq({account: '2019062801', pwd: '123456'}, ok, err)"));
            assertEquals("张三", login.getJSONObject("extendProperty").getString("realName"));
            // A wrong password still arrives without the error prefix, since the answer parses as
            // JSON; the refusal is carried in msg.
            assertEquals("用户名或密码错误", new JSONObject(awaitAnswer("b39.sendLoginReq({account: '2019062801', pwd: '1'}, ok, err)")).getString("msg"));

            JSONObject bank = new JSONObject(awaitAnswer("b39.queryBankInfo({userInfo: " + userInfo + ", ryid: '1046013'}, ok, err)"));
            // The stub's bank card number ends in the person id 1046013 passed as ryid.
            assertEquals("622200001046013", bank.getJSONObject("data").getString("yhkh"));
            JSONObject channels = new JSONObject(awaitAnswer("b39.getChannelPayMethod({userInfo: " + userInfo + ", ryid: '1046013'}, ok, err)"));
            assertEquals(2, channels.getJSONArray("data").length());

            // The answer is a URL under the host URL stored in openPage; the stub's log line that
            // follows names the same order, channel 5 and amount 20.
            assertEquals("http://127.0.0.1/pay/1046013-1",
                    awaitAnswer("b39.generate3rdPayQrCode({data: {ryid: '1046013', zfqddm: 5, zzje: 20}, success: ok, error: err})"));
            b39.awaitLine("pay order 1046013-1 channel 5 amount 20.0");
        } finally {
            b39.stop();
        }
    }

    @Test
    public void aCardReportedLostIsLockedAndFoundUnlocksItAndClearsTheBlackFlag() throws Exception {
        StubServer b39 = new StubServer("B39Server.java", 80, "2019062801:1046013:123456:张三");
        try {
            // Gives the page the issuer keys the simulated cards are made with before any card is
            // presented.
            page.run("card.setCardKey('" + SimulatedCards.ISSUER_KEYS + "', ok, err)");
            SimulatedCpuCard card = SimulatedCards.demoCpuCard();
            // Presents the card as a new intent, the way a tap reaches the activity.
            controller.newIntent(SimulatedCards.present(card));
            String data = "data: {userInfo: '{}', cardId: 70123, cardExp: '20301231', ryid: '1046013'}";
            // The first report is accepted and the server logs the lock; a second report of the
            // same card is refused with -8 because it is already lost.
            assertEquals("0000", new JSONObject(awaitAnswer("b39.reportCardLoss({" + data + ", success: ok, error: err})")).getString("resultCode"));
            b39.awaitLine("card of 1046013 locked");
            assertEquals("error {\"resultCode\":-8,\"resultMessage\":\"卡片已挂失\"}",
                    awaitAnswer("b39.reportCardLoss({" + data + ", success: ok, error: err})"));

            page.run("card.writeBlackCardFlag({blackCardFlag: 'true'}, ok, err)");
            // Byte 17 of file 0x15 is where the test reads the black flag: writing true sets it to
            // 1.
            assertEquals(1, card.file(0x15)[17]);
            // cardId 1 differs from the card's 70123, so the call is refused with a mismatch; it
            // is answered at once, so run and last suffice.
            page.run("b39.reportCardFound({data: {userInfo: '{}', cardId: 1, cardExp: '20301231', ryid: '1046013'}, success: ok, error: err})");
            assertEquals("error {\"resultCode\":-2,\"resultMessage\":\"卡片与当前人员不符\"}", last());
            assertEquals("0000", new JSONObject(awaitAnswer("b39.reportCardFound({" + data + ", success: ok, error: err})")).getString("resultCode"));
            b39.awaitLine("card of 1046013 unlocked");
            // The accepted found report unlocks the card at the server and resets the flag byte to
            // 0.
            assertEquals(0, card.file(0x15)[17]);
        } finally {
            b39.stop();
        }
    }

    @Test
    public void loadRecordsFromThePageReachTheFrontServerAndADownServerAnswersTheErrorCallback() throws Exception {
        // The front-server stub takes a free port and knows the terminal id A1B2C3D4, the one the
        // heartbeat and record lines carry.
        StubServer front = new StubServer("FrontServer.java", StubServer.freePort(), "A1B2C3D4");
        try {
            openPageConnectedTo(front);
            for (String account : new String[]{"6222000000000001", "6222000000000002"}) {
                // Both records use flowNum 7; each is still uploaded, and its own bankAccount must
                // show up in the stub's record line.
                assertEquals("{\"resultCode\":\"0000\",\"resultMessage\":\"上传成功\"}", awaitAnswer("prepose.verifyLoadInfo("
                        + "'{\"flowNum\":7,\"bankAccount\":\"" + account + "\",\"amountInYuan\":50}', ok, err)"));
                assertTrue(front.awaitLine("record A1B2C3D4").contains("\"bankAccount\":\"" + account + "\""));
            }
        } finally {
            front.stop();
        }
        // Sent after the stub is stopped, so no server is left to answer this upload.
        page.run("prepose.verifyLoadInfo('{\"flowNum\":8}', ok, err)");
        // Robolectric's main looper only runs delayed work when idled, so each pass advances its
        // clock 2 seconds and gives the network thread 300 ms of real time; ten passes bound the
        // wait at about 20 simulated seconds.
        for (int i = 0; i < 10 && !last().startsWith("error"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the link is found gone
            Thread.sleep(300);
        }
        // The error callback receives the bare value 2, not a JSON object.
        assertEquals("error 2", last());
    }

    @Test
    public void payItemsComeFromTheFrontServer() throws Exception {
        StubServer front = new StubServer("FrontServer.java", StubServer.freePort(), "A1B2C3D4");
        try {
            openPageConnectedTo(front);
            // requestType 1 asks the front server for its payable items; the answer's data is a
            // string expected to list the 物业费 item.
            JSONObject answer = new JSONObject(awaitAnswer("b39.sendQueryPayItemReq({data: {requestType: 1}, success: ok, error: err})"));
            assertEquals("0000", answer.getString("resultCode"));
            assertTrue(answer.getString("data"), answer.getString("data").contains("\"itemTitle\":\"物业费\""));
        } finally {
            front.stop();
        }
    }

    @Test
    public void itemsArePaidByCardWhenTheFrontServerApprovesAndRefusedWithItsReason() throws Exception {
        StubServer front = new StubServer("FrontServer.java", StubServer.freePort(), "A1B2C3D4");
        try {
            PreferenceUtils.putInt(app, BizParamsConst.WALLET_NUM.name(), 1);   // as a registration stores it
            openPageConnectedTo(front);
            page.run("card.setCardKey('" + SimulatedCards.ISSUER_KEYS + "', ok, err)");
            SimulatedCpuCard card = SimulatedCards.demoCpuCard();
            controller.newIntent(SimulatedCards.present(card));
            // %s takes the total in yuan; dealNum 70123 and inMoney 5000 match the demo card's
            // number and its starting balance in hundredths.
            String pay = "b39.sendItemPayReq({data: {mediumType: 1, bizType: 4, totalAmount: %s, cardSn: '04A1B2C3', dealNum: 70123,"
                    + " tradeCount: 0, inMoney: 5000, itemsDesc: 'WF001', personId: '1046013'}, success: ok, error: err})";

            JSONObject paid = new JSONObject(awaitAnswer(String.format(pay, "12.5")));
            assertEquals("0000", paid.getString("resultCode"));
            // 5000 - 1250 = 3750 hundredths, so outMoney is 37.5 yuan and the card's own balance
            // drops to 3750.
            assertEquals(37.5, paid.getDouble("outMoney"), 0.001);
            assertEquals(3750, card.balance);
            // The consume line carries the amount in hundredths, 1250 for 12.5 yuan, and wallet 1
            // as stored above.
            front.awaitLine("card consume A1B2C3D4 card 70123 amount 1250 9901 wallet 1");
            front.awaitLine("card trade record A1B2C3D4");
            StubServer.until(() -> PayRecordDatabase.getInstance(app).getRecordDAO().getLatestFlowNum() == 2);   // the consume on the card and the answer

            // 80 yuan needs 8000 hundredths but the card holds only 3750, so the pay is refused
            // with -8.
            assertEquals("error {\"resultCode\":-8,\"resultMessage\":\"卡内余额不足\"}", awaitAnswer(String.format(pay, "80")));
            // After the stub blacklists card 70123 and logs the version exchange, even 1 yuan is
            // refused as lost and the balance stays 3750.
            front.send("blacklist add 70123");
            front.awaitLine("blacklist version");
            assertEquals("error {\"resultCode\":-8,\"resultMessage\":\"此卡已挂失\"}", awaitAnswer(String.format(pay, "1")));
            assertEquals(3750, card.balance);
        } finally {
            front.stop();
        }
    }

    @Test
    public void moneyMovesBetweenTheAccountAndTheCardThroughTheFrontServer() throws Exception {
        StubServer front = new StubServer("FrontServer.java", StubServer.freePort(), "A1B2C3D4");
        try {
            // Card 70125 is blacklisted before the page opens, so the list fetched at connection
            // time already holds it.
            front.send("blacklist add 70125");
            front.awaitLine("blacklist version");
            openPageConnectedTo(front);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the connection asks for the newest blacklist
            // Waits until a blacklist version has been stored, which means the list reached the
            // terminal.
            StubServer.until(() -> !PreferenceUtils.getString(app, BizParamsConst.BLACK_LIST_VERSION.name(), "").isEmpty());
            // The stub's account 70123 starts at 3000 hundredths, 30 yuan, as its answer line
            // confirms.
            front.send("account 70123 3000");
            front.awaitLine("account 70123 balance 3000");
            page.run("card.setCardKey('" + SimulatedCards.ISSUER_KEYS + "', ok, err)");
            SimulatedCpuCard card = SimulatedCards.demoCpuCard();
            controller.newIntent(SimulatedCards.present(card));

            // Moves 20 yuan from the account to the card: 5000 + 2000 = 7000 hundredths, read back
            // as 70.0, and the account drops from 3000 to 1000.
            JSONObject toCard = new JSONObject(awaitAnswer("b39.accountCardTransfer({data: {writePacket: 1, zzje: '20', jyqbh: 0},"
                    + " success: ok, error: err})"));
            assertEquals(70.0, toCard.getDouble("balanceAfterTrade"), 0.001);
            assertEquals(7000, card.balance);
            front.awaitLine("transfer A1B2C3D4 card 70123 amount 2000 9000 account 1000");
            // A negative amount moves money back: 5 yuan leaves the card at 6500 and raises the
            // account to 1500.
            awaitAnswer("b39.accountCardTransfer({data: {writePacket: 1, zzje: '-5', jyqbh: 0}, success: ok, error: err})");
            assertEquals(6500, card.balance);
            front.awaitLine("transfer A1B2C3D4 card 70123 amount -500 9000 account 1500");
            // Another 20 yuan would need 2000 hundredths from an account holding 1500, so it is
            // refused with -8.
            assertEquals("error {\"resultCode\":-8,\"resultMessage\":\"账户余额不足\"}",
                    awaitAnswer("b39.accountCardTransfer({data: {writePacket: 1, zzje: '20', jyqbh: 0}, success: ok, error: err})"));

            // This card carries number 70125, blacklisted at the start, so even 1 yuan is refused.
            controller.newIntent(SimulatedCards.present(new SimulatedCpuCard("04A1B2C5", "0000000000001236",
                    "55555555555555556666666666666666", "33333333333333334444444444444444", "11111111111111112222222222222222")
                    .issue(70125, "2019062801", "张三", "20301231", 100, "123456")));
            assertEquals("error {\"resultCode\":-2,\"resultMessage\":\"此卡已列入黑名单\"}",
                    awaitAnswer("b39.accountCardTransfer({data: {writePacket: 1, zzje: '1', jyqbh: 0}, success: ok, error: err})"));
            // This card's expiry of 20200101 has passed, so the transfer is refused as expired.
            controller.newIntent(SimulatedCards.present(new SimulatedCpuCard("04A1B2C4", "0000000000001235",
                    "55555555555555556666666666666666", "33333333333333334444444444444444", "11111111111111112222222222222222")
                    .issue(70124, "2019062801", "张三", "20200101", 100, "123456")));
            assertEquals("error {\"resultCode\":-2,\"resultMessage\":\"卡片已过期\"}",
                    awaitAnswer("b39.accountCardTransfer({data: {writePacket: 1, zzje: '1', jyqbh: 0}, success: ok, error: err})"));
            controller.newIntent(SimulatedCards.present(new SimulatedCpuCard("04A1B2C6", "0000000000001237",
                    "55555555555555556666666666666666", "33333333333333334444444444444444", "11111111111111112222222222222222")
                    .issue(70126, "2019062801", "张三", "FFFFFFFF", 100, "123456")));   // no expiry written
            // A card with no expiry written is refused with the same expired message.
            assertEquals("error {\"resultCode\":-2,\"resultMessage\":\"卡片已过期\"}",
                    awaitAnswer("b39.accountCardTransfer({data: {writePacket: 1, zzje: '1', jyqbh: 0}, success: ok, error: err})"));
        } finally {
            front.stop();
        }
    }
}
