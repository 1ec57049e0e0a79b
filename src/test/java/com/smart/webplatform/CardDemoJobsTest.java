/*
 * Drives the simulated M1 card two ways: through the CardOperationDemoPage fragment, whose buttons
 * write each card answer into tv_res, and through WebViews whose SmartWebChromeClient exposes a
 * handler class to page script under a chosen name. Each test starts MainActivity, builds a fresh
 * demo M1 card and presents it with a new intent, so the card field is the same object the app
 * reads and writes. Assertions compare the printed or returned JSON, then read the card's raw
 * blocks, such as the three-byte wallet in sector 12.
 */
package com.smart.webplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import com.smart.card.stub.SimulatedCards;
import com.smart.card.stub.SimulatedM1Card;
import com.smart.js_bridge.CardRwerJSBridgeNetDependImpl;
import com.smart.js_bridge.SmartWebChromeClient;
import com.smart.js_bridge.SystemOperator;
import com.smart.mifare.MifareCardDataGenerator;
import com.smart.utils.StringUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The server-keyed M1 card demo shown in MainActivity's container, and the static handlers that a
 * page reaches through SmartWebChromeClient, on the simulated M1 card.
 */
@RunWith(RobolectricTestRunner.class)
public class CardDemoJobsTest {
    /**
     * Typed into the demo page and given to MifareCardDataGenerator to derive the card's sector
     * keys; the failure test shows a sector read refused before it is set.
     */
    private static final String M1_SYSTEM_KEY = "A1B2C3D4E5F6071829";
    private ActivityController<MainActivity> controller;
    private SimulatedM1Card card;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Kept so the tests can inspect and change the same blocks the app reads after
        // presentation.
        card = SimulatedCards.demoM1Card();
        controller.newIntent(SimulatedCards.present(card));
    }

    /**
     * The click runs synchronously, so the returned text is the answer that button's handler wrote
     * into tv_res.
     */
    private String click(int id) {
        controller.get().findViewById(id).performClick();
        return ((TextView) controller.get().findViewById(R.id.tv_res)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) controller.get().findViewById(id)).setText(text);
    }

    /**
     * commitNow makes the demo page's views exist before the first findViewById.
     */
    private void showDemo() {
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, new CardOperationDemoPage()).commitNow();
    }

    /**
     * Reads bytes 0 to 2 of sector 12 block 2 as a little-endian amount: E8 03 00 gives 232 + 3 ×
     * 256 = 1000.
     */
    private int walletMoney() {
        byte[] block = card.block(12, 2);
        return (block[0] & 0xFF) + (block[1] & 0xFF) * 256 + (block[2] & 0xFF) * 65536;
    }

    @Test
    public void theDemoButtonsShowTheCardsAnswers() throws Exception {
        showDemo();
        type(R.id.et_m1_key, M1_SYSTEM_KEY);
        click(R.id.btn_set_m1_key);
        card.block(11, 2)[8] = (byte) 0xFF;   // wallet 1's byte never written
        assertEquals("5A6B7C8D", new JSONObject(click(R.id.btn_card_exist)).getString("cardSn"));
        JSONObject id = new JSONObject(click(R.id.btn_read_card_id));
        assertEquals(0x01112B, id.getInt("cardID"));
        assertEquals("20301231", id.getString("validDate"));
        assertEquals(12, id.getJSONArray("packetInfo").getJSONObject(0).getInt("packetSector"));
        assertEquals(0, id.getJSONArray("packetInfo").getJSONObject(1).getInt("packetFlag"));
        assertEquals(1000, new JSONObject(click(R.id.btn_read_packet)).getInt("cardMoney"));
        assertEquals("{\"resultCode\":\"0000\",\"oneTimeLimit\":0,\"dayLimit\":0}", click(R.id.btn_read_deal_rule));
        type(R.id.et_input, "654321");
        assertEquals("{\"resultCode\":\"0000\"}", click(R.id.btn_verify_pwd));
        // Amounts are in fen: adding 250 to 1000 gives 1250, and taking 50 gives 1200 after two
        // transactions, hence cardTimes 2.
        type(R.id.et_amount_in_fen, "250");
        assertEquals("{\"resultCode\":\"0000\"}", click(R.id.btn_add_money));
        assertEquals(1250, walletMoney());
        type(R.id.et_amount_in_fen, "50");
        click(R.id.btn_dec_money);
        JSONObject wallet = new JSONObject(click(R.id.btn_read_packet));
        assertEquals(1200, wallet.getInt("cardMoney"));
        assertEquals(2, wallet.getInt("cardTimes"));
        // The sector read answers with three block entries.
        assertEquals(3, new JSONObject(click(R.id.btn_read_sector)).getJSONArray("respObj").length());
    }

    @Test
    public void aWrongKeyAPinOrAnEmptyWalletOrNoCardShowsTheFailure() throws Exception {
        showDemo();
        assertEquals("{\"resultCode\":\"0001\"}", click(R.id.btn_read_sector));   // the placeholder key
        type(R.id.et_m1_key, M1_SYSTEM_KEY);
        click(R.id.btn_set_m1_key);
        // Any PIN other than the card's 654321 is refused.
        type(R.id.et_input, "111111");
        assertEquals("{\"resultCode\":\"0001\"}", click(R.id.btn_verify_pwd));
        // 1001 fen is one more than the 1000 balance, so the debit is refused and the wallet block
        // stays unchanged.
        type(R.id.et_amount_in_fen, "1001");
        assertEquals("{\"resultCode\":\"0001\"}", click(R.id.btn_dec_money));
        assertEquals(1000, walletMoney());
        // After removal the presence check reports 0001 instead of a card serial.
        SimulatedCards.remove();
        assertEquals("0001", new JSONObject(click(R.id.btn_card_exist)).getString("resultCode"));
    }

    /**
     * Builds a bare WebView whose chrome client exposes the handler class to script under the
     * given name, loads the app URL and reports progress 100 directly; the returned Page runs
     * script in that view.
     */
    private Page pageWith(String name, Class<?> handlers) {
        android.webkit.WebView view = new android.webkit.WebView(controller.get());
        SmartWebChromeClient client = new SmartWebChromeClient(name, handlers);
        view.setWebChromeClient(client);
        view.loadUrl("http://127.0.0.1:8080/app/");
        Page page = new Page(view);
        client.onProgressChanged(view, 100);
        page.run("");
        return page;
    }

    @Test
    public void thePageReadsAndWritesSectorsAndKeysThroughTheInjectedCardHandlers() throws Exception {
        Page page = pageWith("cardRwer", CardRwerJSBridgeNetDependImpl.class);
        JSONObject exists = new JSONObject((String) page.run("cardRwer.isCardExists()"));
        assertEquals(8, exists.getInt("cardKind"));
        MifareCardDataGenerator generator = MifareCardDataGenerator.newInstance();
        generator.setSystemKey(M1_SYSTEM_KEY);
        // Derives the same sector-12 key the card holds from the system key and the card serial,
        // so the read below authenticates with key B.
        String key = generator.getSectorAccessInfo("5A6B7C8D", 12, 5).getKeyData();
        page.run("var where = {cardSn: '5A6B7C8D', sectorNo: 12, keyType: 'B', keyData: '" + key + "'}");
        JSONObject read = new JSONObject((String) page.run("cardRwer.readCard(where)"));
        // Block 2 of sector 12 is the wallet: E8 03 00 is 1000 fen little-endian.
        assertEquals("E8030000000000000000000000000000",
                read.getJSONArray("respObj").getJSONObject(2).getString("blockData"));
        assertEquals("{\"resultCode\":\"0000\"}", page.run("where.blockBeans = [{blockNum: 1, blockData: '"
                + "0102030405060708090A0B0C0D0E0F10'}]; cardRwer.writeCard(where)"));
        assertEquals("0102030405060708090A0B0C0D0E0F10", StringUtils.bytesToHexString(card.block(12, 1)));
        // writeCardPSW replaces the sector key, so the next read with the old key fails and only
        // the new key reads.
        assertEquals("{\"resultCode\":\"0000\"}", page.run("where.pinData = '112233445566'; cardRwer.writeCardPSW(where)"));
        assertEquals("0001", new JSONObject((String) page.run("cardRwer.readCard(where)")).getString("resultCode"));
        page.run("where.keyData = '112233445566'");
        assertEquals("0000", new JSONObject((String) page.run("cardRwer.readCard(where)")).getString("resultCode"));
        // Without a sector number and key the read fails, and the answer carries a message.
        assertEquals("{\"resultCode\":\"0001\",\"resultMessage\":\"失败\"}", page.run("cardRwer.readCard({cardSn: '5A6B7C8D'})"));
        assertTrue(new JSONObject((String) page.run("cardRwer.isNFCSupport()")).has("resultMessage"));
        try {
            page.run("cardRwer.readCard()");   // no method takes no arguments after the WebView
            fail();
        } catch (org.mozilla.javascript.RhinoException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NoSuchMethodException: readCard"));
        }
    }

    @Test
    public void thePageShowsDialogsAndToastsAndExitsThroughTheInjectedSystemHandlers() {
        // Each system handler reaches the activity: a toast with the text, a shown alert whose
        // message is the text, and the activity finishing.
        Page page = pageWith("system", SystemOperator.class);
        page.run("system.showToast('卡片已读取')");
        assertEquals("卡片已读取", ShadowToast.getTextOfLatestToast());
        page.run("system.showAlertDialog('请刷卡')");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("请刷卡", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        page.run("system.exitApp('')");
        assertTrue(controller.get().isFinishing());
    }
}
