/*
 * Exercises the card and cardOperator script modules of the page in MainActivity against simulated
 * CPU and M1 cards. Each test opens the page from the stored key_url, defines ok and err callbacks
 * that push results into the script array out, and loads the issuer keys with card.setCardKey
 * before any card call. last and lastJson read the newest entry, so each assertion checks the
 * answer to the call just made, and err entries carry an "error " prefix. Cards are presented by
 * new intents, and the tests also read the card objects directly to confirm what was written.
 */
package com.smart.webplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smart.card.stub.SimulatedCards;
import com.smart.card.stub.SimulatedCpuCard;
import com.smart.card.stub.SimulatedM1Card;
import com.smart.utils.PreferenceUtils;
import com.smart.utils.StringUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The page's card and cardOperator modules on simulated cards presented to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    private ActivityController<MainActivity> controller;
    private Page page;

    @Before
    public void openPage() {
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "key_url", "http://127.0.0.1:8080/app/");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        page = new Page(controller.get());
        page.finishLoading();
        // ok keeps strings as they are and turns objects into JSON text, so every entry in out is
        // a string that last can cast.
        page.run("var out = []; function ok(r) { out.push(typeof r == 'string' ? r : JSON.stringify(r)); }"
                + " function err(e) { out.push('error ' + (typeof e == 'string' ? e : JSON.stringify(e))); }");
        // Every test's card calls follow this key load, so it has to succeed here.
        page.run("card.setCardKey('" + SimulatedCards.ISSUER_KEYS + "', ok, err)");
        assertTrue(last().contains("\"resultCode\":\"0000\""));
    }

    private String last() {
        return (String) page.run("out[out.length - 1]");
    }

    private JSONObject lastJson() throws Exception {
        return new JSONObject(last());
    }

    private void present(SimulatedCards.Card card) {
        controller.newIntent(SimulatedCards.present(card));
    }

    @Test
    public void readsThePersonAndTheWalletOfTheCardPresented() throws Exception {
        present(SimulatedCards.demoCpuCard());
        page.run("card.readSimplePersonInfo(ok, err)");
        JSONObject person = lastJson();
        assertEquals(70123, person.getInt("dealNum"));
        assertEquals("2019062801", person.getString("personNum"));
        assertEquals("张三", person.getString("name"));
        assertEquals("04A1B2C3", person.getString("cardSn"));
        page.run("card.readWalletInfo(ok, err)");
        assertEquals(5000, lastJson().getInt("moneyAmount"));
        assertEquals(0, lastJson().getInt("tradeCount"));
    }

    @Test
    public void pinsAreVerifiedAndChangedAndAWrongPinReportsTheTriesLeft() throws Exception {
        present(SimulatedCards.demoCpuCard());
        page.run("card.verifyPwd('{\"pwd\":\"123456\"}', ok, err)");
        assertEquals("0000", lastJson().getString("resultCode"));
        page.run("card.verifyPwd('{\"pwd\":\"000000\"}', ok, err)");
        // A wrong PIN yields the card's status word as a number, 0x63C2, whose low digit counts
        // the two tries left.
        assertEquals(0x63C2, lastJson().getInt("resultCode"));
        page.run("cardOperator.verifyPwd('{\"pwd\":\"12345\"}', ok, err)");
        // A five-digit PIN ends in err with resultCode 1 and a format message.
        assertEquals("error {\"resultCode\":1,\"resultMessage\":\"参数格式不正确\"}", last());

        // card and cardOperator act on the same card, so a PIN changed through one is checked
        // through the other.
        page.run("cardOperator.changePwd('{\"oldPwd\":\"123456\",\"newPwd\":\"246810\"}', ok, err)");
        assertEquals("修改成功", lastJson().getString("resultMessage"));
        page.run("cardOperator.verifyPwd('{\"pwd\":\"246810\"}', ok, err)");
        assertEquals("密码正确", lastJson().getString("resultMessage"));
        page.run("card.modifyPwd('{\"oldPwd\":\"246810\",\"newPwd\":\"135790\"}', ok, err)");
        page.run("card.verifyPwd('{\"pwd\":\"135790\"}', ok, err)");
        assertEquals("0000", lastJson().getString("resultCode"));
    }

    @Test
    public void keysLimitsMoneyBlackFlagAndPresenceAreWrittenWithTheCardsMacs() throws Exception {
        SimulatedCpuCard card = SimulatedCards.demoCpuCard();
        present(card);
        page.run("card.modifyDealLimit('{\"dailyLimit\":30000,\"eachLimit\":2000}', ok, err)");
        assertEquals("0000", lastJson().getString("resultCode"));
        // Each limit is four bytes big-endian in fen: 0x7D0 = 2000 for a single deal, then 0x7530
        // = 30000 for the day.
        assertEquals("000007D000007530", StringUtils.bytesToHexString(card.file(0x17)));

        // tradeAmount is in yuan and becomes fen: 12.5 adds 1250 and -30 takes 3000, leaving 3250.
        page.run("card.modifyWalletBalance({walletNum: 0, tradeAmount: 12.5}, ok, err)");
        page.run("card.modifyWalletBalance({walletNum: 0, tradeAmount: -30}, ok, err)");
        assertEquals("0000", lastJson().getString("resultCode"));
        assertEquals(5000 + 1250 - 3000, card.balance);
        // -100 would take 10000 from 3250, so it fails, leaving the balance and the trade count as
        // they were.
        page.run("card.modifyWalletBalance({walletNum: 0, tradeAmount: -100}, ok, err)");
        assertTrue(last().startsWith("error "));
        assertEquals(3250, card.balance);
        page.run("card.readWalletInfo(ok, err)");
        assertEquals(2, lastJson().getInt("tradeCount"));

        page.run("card.writeBlackCardFlag({blackCardFlag: 'true'}, ok, err)");
        // 'true' is stored as byte 1 at offset 17 of file 0x15.
        assertEquals(1, card.file(0x15)[17]);

        page.run("card.setCardKey('{\"MLK\":\"1234\"}', ok, err)");
        // An MLK of the wrong form is refused with resultCode -2.
        assertEquals("error {\"resultCode\":-2,\"resultMessage\":\"MLK key not match regex\"}", last());

        page.run("card.isCardExist(ok, err)");
        assertEquals("04A1B2C3", lastJson().getString("cardSn"));
        SimulatedCards.remove();
        page.run("card.isCardExist(ok, err)");
        // Once the card is removed, the presence check ends in err.
        assertTrue(last().startsWith("error "));
    }

    @Test
    public void anM1CardIsReadAndWrittenThroughTheSameCalls() throws Exception {
        SimulatedM1Card card = SimulatedCards.demoM1Card();
        present(card);
        page.run("card.readSimplePersonInfo(ok, err)");
        JSONObject person = lastJson();
        assertEquals(0x01112B, person.getInt("dealNum"));
        assertEquals("2019062802", person.getString("personNum"));
        assertEquals("李四", person.getString("name"));
        page.run("card.verifyPwd('{\"pwd\":\"654321\"}', ok, err)");
        assertEquals("0000", lastJson().getString("resultCode"));

        // 2.5 yuan is 250 fen: 1000 - 250 = 750, after one trade.
        page.run("card.modifyWalletBalance({walletNum: 0, tradeAmount: -2.5}, ok, err)");
        page.run("card.readWalletInfo(ok, err)");
        assertEquals(750, lastJson().getInt("moneyAmount"));
        assertEquals(1, lastJson().getInt("tradeCount"));
        // After the debit, block 0 of sector 12 holds the same bytes as block 2.
        assertEquals(StringUtils.bytesToHexString(card.block(12, 2)), StringUtils.bytesToHexString(card.block(12, 0)));

        page.run("card.modifyDealLimit('{\"dailyLimit\":30000,\"eachLimit\":2000}', ok, err)");
        // On the M1 card each limit is two bytes little-endian at bytes 11 to 14 of sector 14
        // block 0: D0 07 = 2000 and 30 75 = 30000.
        assertEquals("D0073075", StringUtils.bytesToHexString(Arrays.copyOfRange(card.block(14, 0), 11, 15)));
    }
}
