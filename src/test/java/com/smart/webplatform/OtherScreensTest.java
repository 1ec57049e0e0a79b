/*
 * Robolectric tests for screens that are shown directly in MainActivity's container or started as
 * activities. Tests that make network requests save the server address and person id in
 * preferences, start a StubServer script on a fixed port, and wait on either the request lines it
 * logs or on view state through StubServer.until. The server field is shared so that the @After
 * method can stop whichever server a test left running. That method also clears the JVM https
 * proxy and trust-store properties set by orgsProxy. Reflection reads private fields that the
 * screens do not expose, such as the scanner's camera and a fragment's presenter.
 */
package com.smart.webplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.smart.card.stub.SimulatedCards;
import com.smart.nativepage.CardInfoFragment;
import com.smart.nativepage.card.found.ReportFoundFragment;
import com.smart.nativepage.card.found.ReportFoundPresenter;
import com.smart.nativepage.charge_fee.ChargeFeeActivity;
import com.smart.nativepage.charge_fee.ChargePaymentPage;
import com.smart.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Screens that nothing in the program opens, shown in MainActivity's container or started. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * Holds the newest StubServer a test started. A test that swaps servers stops the old one
     * first, so stopServer only has the current one left to stop.
     */
    private StubServer server;

    @After
    public void stopServer() throws InterruptedException {
        // Null when a test never started a server, as in the scanner and layout tests.
        if (server != null) {
            server.stop();
        }
        // These are the four properties orgsProxy sets. Clearing them keeps one test's proxy and
        // trust store from affecting later tests in the same JVM.
        for (String key : new String[]{"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
            System.clearProperty(key);
        }
    }

    /** The organisation list's fixed https address is reached through the stand-in as the JVM's https proxy. */
    private int orgsProxy() throws Exception {
        // The port is chosen before any server listens on it. The chooser's first load can then
        // fail, and later servers can be started on this same port.
        int port = StubServer.freePort();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        // The path is resolved against the working directory, so the tests expect to run from the
        // module root where target/ lives.
        System.setProperty("javax.net.ssl.trustStore", "target/orgs-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return port;
    }

    @Test
    public void theOrganisationChooserLoadsFiltersAndSelectsAndRetriesAFailedOrEmptyLoad() throws Exception {
        int port = orgsProxy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commitNow creates the fragment synchronously, so the loading dialog checked next is
        // already showing.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new ChooseOrgFragment()).commitNow();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView error = activity.findViewById(R.id.tv_error);
        StubServer.until(() -> error.getVisibility() == View.VISIBLE);   // no server yet: the load fails
        // The dialog is dismissed on a failed load as well as on a successful one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("暂未能查到信息，请点击以重试", error.getText().toString());

        server = new StubServer("OrgsServer.java", port, "orgs-service.example");   // an empty list fails too
        error.performClick();
        // Clicking the error text hides it at once, before the retried request reaches the server.
        assertEquals(View.GONE, error.getVisibility());
        server.awaitLine("GET /getOrgs");
        StubServer.until(() -> error.getVisibility() == View.VISIBLE);
        // Stopped here so the port is free for the next server on the same address.
        server.stop();

        // Three rows given as name, number and address. Two of the names contain "Org"; the third
        // does not.
        server = new StubServer("OrgsServer.java", port, "orgs-service.example",
                "OrgA,1,https://org-a.example:9005", "OrgB,2,https://org-b.example", "学校C,3,https://c.example");
        error.performClick();
        RecyclerView list = activity.findViewById(R.id.rv_org);
        // Polled because the list is filled after a load that finishes off the test thread.
        StubServer.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        ((SearchView) activity.findViewById(R.id.sv_org)).setQuery("ORG", false);
        // The query "ORG" keeps OrgA and OrgB, so matching ignores case. Passing false for submit
        // means the text change alone does the filtering.
        assertEquals(2, list.getAdapter().getItemCount());
        View confirm = activity.findViewById(R.id.btn_confirm);
        // Nothing is selected yet, so confirm starts out disabled.
        assertFalse(confirm.isEnabled());
        // The list is measured and laid out at 600x800 so that view holders exist for
        // findViewHolderForAdapterPosition.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Laid out again after the click so the rebound rows are attached before their checked
        // state is read.
        list.layout(0, 0, 600, 800);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckedTextView) list.findViewHolderForAdapterPosition(0).itemView).isChecked());
        CheckedTextView orgB = (CheckedTextView) list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("OrgB", orgB.getText().toString());
        assertTrue(orgB.isChecked());
        assertTrue(confirm.isEnabled());
    }

    @Test
    public void theOlderScannerGivesBackTheQrCodeShownToTheCamera() throws Exception {
        // Robolectric reports no cameras until one is registered. Index 0 as back-facing lets the
        // scanner open a camera during setup.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<ScanQrActivity> scan = Robolectric.buildActivity(ScanQrActivity.class).setup();
        // ScannerView keeps its Camera in a private field named camera, which is read here to feed
        // it frames.
        Field cameraField = com.mylhyl.zxing.scanner.ScannerView.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(scan.get().findViewById(R.id.scanner_view));
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The byte count is one NV21 preview frame. For a 640x480 preview that is 640*480*3/2 =
        // 460800 bytes: a full-size luma plane plus half as much chroma.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);   // a dark frame: no code
        assertFalse(scan.get().isFinishing());
        // The frame has the preview's size. The returned string must match exactly, space and
        // slash included.
        shadowOf(camera).invokePreviewCallback(WebContainerTest.qrFrame("ORDER-1 /A", size.width, size.height));
        assertTrue(scan.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
        assertEquals("ORDER-1 /A", shadowOf(scan.get()).getResultIntent().getStringExtra(ScanQrActivity.RESULT_STRING));
    }

    /**
     * Sends a down and an up with the same timestamp. x is the given fraction of the width, so
     * 0.75 on a 400-pixel view gives 300; y is fixed at 1 pixel.
     */
    private static void tap(View view, float fraction) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fraction * view.getWidth(), 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, fraction * view.getWidth(), 1, 0));
    }

    /**
     * Lays the list out at 600x800 so the row exists, then reads that row's tv_item_name text.
     */
    private static String rowText(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_item_name)).getText().toString();
    }

    @Test
    public void theFeeModuleListsPayableAndRechargeItemsAndThePaymentPageAsksForTheChannel() throws Exception {
        // With http and no port in the saved host, requests go to port 80, where the server below
        // listens.
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "SERVER_HOST_URL", "http://127.0.0.1");
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "PERSON_ID", "1046013");
        server = new StubServer("B39Server.java", 80, "9110", "2019062801:1046013:123456:张三");
        ChargeFeeActivity fees = Robolectric.buildActivity(ChargeFeeActivity.class).setup().get();
        View tabs = fees.findViewById(R.id.nts);
        RecyclerView list = fees.findViewById(R.id.rv_list);
        // The logged line holds the path and its JSON body: jflxdm "1" and the person id saved
        // above.
        server.awaitLine("/getJfAccount {\"jflxdm\":\"1\",\"ryid\":\"1046013\"}");   // the pay tab's list, on opening
        StubServer.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("水电费-水费", rowText(list, 0));
        // A tap at 0.75 of the tab strip's width lands in its right half. That switches to the tab
        // whose list comes from /getJFCourse.
        tap(tabs, 0.75f);
        server.awaitLine("/getJFCourse");
        StubServer.until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("充值-一卡通充值", rowText(list, 0));
        // Exactly one decoration remains after switching tabs, so the switch does not add another.
        assertEquals(1, list.getItemDecorationCount());

        // A fresh MainActivity hosts ChargePaymentPage, which sends its channel request as soon as
        // it is committed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new ChargePaymentPage()).commitNow();
        String channel = server.awaitLine("/SMARTCOM41/rechargeChannel");
        assertTrue(channel.contains("\"ryid\":\"1046013\"") && channel.contains("\"page\":\"2\""));
    }

    @Test
    public void theVLayoutDemoShowsTenRowsThenAGridOfFour() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, new com.smart.nativepage.VLayoutDemoPage()).commitNow();
        // This screen uses the support-library RecyclerView, not the androidx one used by the
        // other tests.
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.rv_main);
        // An 800-wide list makes each of four grid columns 200 wide. The 3000 height lays out all
        // fifteen items at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
        // Positions 0 to 9 are full-width rows whose text is their position.
        View row = list.findViewHolderForAdapterPosition(9).itemView;
        assertEquals("9", ((TextView) row).getText().toString());
        assertEquals(800, row.getWidth());
        View[] cells = new View[5];
        for (int i = 0; i < 5; i++) {
            cells[i] = list.findViewHolderForAdapterPosition(10 + i).itemView;
        }
        assertEquals("13", ((TextView) cells[3]).getText().toString());
        assertEquals(200, cells[0].getWidth());
        assertEquals(cells[0].getTop(), cells[3].getTop());
        // Position 13 is the fourth cell of the first grid row, so its left edge is 3 * 200 = 600.
        // Position 14 wraps to a new row at left 0.
        assertEquals(600, cells[3].getLeft());
        assertTrue(cells[4].getTop() > cells[3].getTop());
        assertEquals(0, cells[4].getLeft());
    }

    @Test
    public void cardInfoAndReportFoundSendTheirRequestsToTheServer() throws Exception {
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "SERVER_HOST_URL", "http://127.0.0.1");
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "PERSON_ID", "1046013");
        server = new StubServer("B39Server.java", 80, "2019062801:1046013:123456:张三");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new CardInfoFragment()).commitNow();   // no one logged in
        // Saves an account whose extendProperty.zh is the number the second fragment sends as
        // smt_rybm.
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "nameZsf", "{\"extendProperty\":{\"zh\":\"2019062801\"}}");
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new CardInfoFragment()).commitNow();
        // The four request lines are joined so the contains checks below hold in whatever order
        // the requests arrive.
        String requests = server.awaitLine("/rest/services/") + server.awaitLine("/rest/services/") + server.awaitLine("/rest/services/")
                + server.awaitLine("/rest/services/");   // the first page asked for the balance alone
        assertTrue(requests.contains("/getCardholderInfo {\"businessCode\":\"query\",\"smt_rybm\":\"2019062801\""));
        assertTrue(requests.contains("/getKyye {\"ryid\":\"1046013\"}"));
        assertTrue(requests.contains("/getCardPackageInfo {\"businessCode\":\"query\",\"smt_kpgnlbdm\":\"1\""));
        ImageView photo = controller.get().findViewById(R.id.iv_head);
        StubServer.until(() -> photo.getDrawable() != null);   // the holder's photo, sent as Base64

        // Delivers a simulated CPU card to MainActivity before the report page is shown. The
        // unlock request then carries that card's number as smt_jykh.
        controller.newIntent(SimulatedCards.present(SimulatedCards.demoCpuCard()));
        ReportFoundFragment found = new ReportFoundFragment();
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.main_container, found).commitNow();
        // presenter is a private field of BaseViewFragment, read here so reportFound can be called
        // directly.
        Field presenter = com.smart.nativepage.mvp.BaseViewFragment.class.getDeclaredField("presenter");
        presenter.setAccessible(true);
        ((ReportFoundPresenter) presenter.get(found)).reportFound();   // as its missing button would
        assertTrue(server.awaitLine("/cardUnLock").contains("\"smt_jykh\":\"70123\""));
    }
}
