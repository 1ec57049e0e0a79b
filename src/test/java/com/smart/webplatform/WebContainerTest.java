/*
 * Exercises MainActivity as a web container: the first-start address form, the web page and the
 * platform object its script calls, and the activities it starts for QR and face scans. setUp
 * registers one back-facing camera, and most tests store key_url first so the web page opens at
 * once. Results come back by handing a child activity's result intent to MainActivity and idling,
 * then checking the script the page ran. Helpers answer runtime permission requests through the
 * activity result path and build NV21 camera frames with a QR code drawn in.
 */
package com.smart.webplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.smart.face.arcsoft.FaceDetectBySingleCameraArcSoftActivity;
import com.smart.js_bridge.PlatformHelper;
import com.smart.qr.ScanQr2Activity;
import com.smart.utils.PreferenceUtils;
import com.tencent.smtt.sdk.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebContainerTest {
    /**
     * Stored under key_url and expected back unchanged as the loaded URL.
     */
    private static final String URL = "http://127.0.0.1:8080/app/";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers id 0 as the only camera, facing back, so a camera count or a lookup by facing
        // finds one.
        ShadowCamera.addCameraInfo(0, back);
    }

    private MainActivity startWithSavedUrl() {
        // Stored before the activity is built, so it opens the web page directly instead of the
        // address form that an unset key_url brings up.
        PreferenceUtils.putString(app, "key_url", URL);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartAsksForTheAddressThenOpensAndKeepsTheWebPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved address the container shows the address form.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof URLSettingFragment);

        activity.findViewById(R.id.btn_confirm).performClick();
        idle();
        // Confirming an empty field only shows this toast, and the form stays.
        assertEquals("地址不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof URLSettingFragment);

        ((EditText) activity.findViewById(R.id.et_url)).setText(" " + URL + " ");
        // The address is typed with spaces around it; the assertions below show it is trimmed
        // before it is loaded and saved.
        activity.findViewById(R.id.btn_confirm).performClick();
        idle();
        Page page = new Page(activity);
        assertEquals(URL, page.webView.getLastLoadedUrl());
        assertEquals(URL, PreferenceUtils.getString(app, "key_url", ""));
        assertTrue(page.js("platform") instanceof PlatformHelper);

        // A second activity, as on the next launch, reads the saved address and loads it without
        // showing the form.
        ActivityController<MainActivity> nextController = Robolectric.buildActivity(MainActivity.class).setup();
        Page next = new Page(nextController.get());
        assertEquals(URL, next.webView.getLastLoadedUrl());
        nextController.recreate();   // e.g. turned: the restored page is the only one
        assertEquals(1, nextController.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void platformShowsToastAndAlertClearsCookiesAndExits() throws Exception {
        MainActivity activity = startWithSavedUrl();
        PlatformHelper platform = (PlatformHelper) new Page(activity).js("platform");

        // The page's script calls in on a JavaScript thread, not the UI thread.
        Thread js = new Thread(() -> {
            platform.showToast("hello");
            platform.showAlertDialog("card ready");
        });
        // After the join, idling runs whatever the helper handed to the main looper, so the toast
        // and dialog exist before the assertions.
        js.start();
        js.join();
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals("card ready", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A cookie is set first, so the null read after clearCookie and an idle shows that it was
        // removed.
        CookieManager.getInstance().setCookie(URL, "sid=1");
        platform.clearCookie();
        idle();
        assertNull(CookieManager.getInstance().getCookie(URL));
        // clearWebCache has nothing to assert here; it only has to complete without throwing.
        platform.clearWebCache();

        platform.exitApp();
        // exitApp finishes the activity with no idle needed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanQrDecodesTheCameraFrameAndGivesThePageTheText() throws Exception {
        // Granted before the activity starts, so scanQR opens the scanner at once instead of
        // requesting the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = startWithSavedUrl();
        Page page = new Page(activity);
        ((PlatformHelper) page.js("platform")).scanQR();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanQr2Activity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<ScanQr2Activity> scan = Robolectric.buildActivity(ScanQr2Activity.class, started.intent).setup();
        // The scanner's camera is private, so reflection reads the field to reach the Camera it
        // opened and that camera's shadow.
        Field cameraField = ScanQr2Activity.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(scan.get());
        scan.get().findViewById(R.id.ivFlash).performClick();
        // The flash button switches the camera's parameters to torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is width*height luma bytes plus half that again of chroma, for example
        // 640x480 gives 307200 + 153600 = 460800; all zeros is a black frame with no code in it.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);   // a dark frame: no code
        assertFalse(scan.get().isFinishing());
        // The text contains quotes, so the escaping on its way into the page script is tested too.
        shadowOf(camera).invokePreviewCallback(qrFrame("PAY-8842 \"A\"", size.width, size.height));
        assertTrue(scan.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());

        // The scanner's result intent is handed to MainActivity as the answer to the request
        // captured earlier.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scan.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The text is JSON-quoted into the call, so PAY-8842 "A" arrives inside getQrInfo(...) as
        // the literal "PAY-8842 \"A\"".
        assertEquals("javascript:getQrInfo(\"PAY-8842 \\\"A\\\"\")", page.awaitScript("javascript:getQrInfo"));
    }

    @Test
    public void scanQrAsksForTheCameraAndOpensTheScannerOnlyWhenGranted() {
        MainActivity activity = startWithSavedUrl();
        // The activity asks for permissions as it starts; that first request is denied, so the
        // camera is still not granted when scanQR runs.
        answerPermissionRequest(activity, false);   // the request made at start
        PlatformHelper platform = (PlatformHelper) new Page(activity).js("platform");

        platform.scanQR();
        // scanQR asks for the camera itself when the permission is missing.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest(activity, false);
        // After a denial, the drained queue holds no scanner intent.
        assertFalse(startedActivities(activity).contains(ScanQr2Activity.class.getName()));

        platform.scanQR();
        answerPermissionRequest(activity, true);
        // Granting the repeated request starts the scanner.
        assertTrue(startedActivities(activity).contains(ScanQr2Activity.class.getName()));
    }

    private static List<String> startedActivities(Activity activity) {
        List<String> started = new ArrayList<>();
        // Drains every intent started so far, so a later call sees only newer ones; an intent
        // without a component is listed as the text null.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            started.add(String.valueOf(next.intent.getComponent() == null ? null : next.intent.getComponent().getClassName()));
        }
        return started;
    }

    /** The user answers the system's dialog for the activity's last permission request. */
    private void answerPermissionRequest(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all with the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The application's granted set is updated too, so a later permission check agrees
            // with the answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Activity routes results whose who-string starts with this prefix to
        // onRequestPermissionsResult, the same path the system dialog's answer takes.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    @Test
    public void scanFaceEndsWithoutResultWhileTheEngineIsNotActive() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = startWithSavedUrl();
        Page page = new Page(activity);
        ((PlatformHelper) page.js("platform")).scanFace();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FaceDetectBySingleCameraArcSoftActivity.class.getName(), intent.getComponent().getClassName());

        FaceDetectBySingleCameraArcSoftActivity face =
                Robolectric.buildActivity(FaceDetectBySingleCameraArcSoftActivity.class, intent).setup().get();
        // The face activity finishes during setup with RESULT_CANCELED and a toast carrying the
        // engine's error code.
        assertTrue(face.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(face).getResultCode());
        assertEquals("人脸引擎初始化失败，错误码：90115", ShadowToast.getTextOfLatestToast());

        // The cancel reaches MainActivity, and after idling the page has evaluated no script, so a
        // cancelled scan gives the page nothing.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(page.webView.getLastEvaluatedJavascript());
    }

    @Test
    public void uploadFacePostsTheFormAndAnswersThePageCallback() throws Exception {
        // The server gets a free port; the port is kept for the second half, which runs after the
        // server has stopped.
        StubServer server = new StubServer("FaceUploadServer.java", StubServer.freePort());
        int port = server.port;
        try {
            // A temporary file of five bytes, so the size the server reports can be checked as 5.
            File photo = File.createTempFile("face", ".jpg");
            Files.write(photo.toPath(), new byte[]{1, 2, 3, 4, 5});
            Page page = new Page(startWithSavedUrl());

            JSONObject data = new JSONObject().put("url", "http://127.0.0.1:" + port + "/face/upload")
                    .put("ryid", "1046013").put("file", photo.getPath());
            // dsCall passes the method name and a JSON argument whose _dscbstub names the page
            // callback, dscb1, that receives the asynchronous result; the synchronous reply's code
            // is 0 here and -1 for an unknown method.
            String sync = page.dsCall("tinyWisdomBiz.uploadFaceImageAsFormByPost",
                    new JSONObject().put("data", data).put("_dscbstub", "dscb1").toString());
            assertEquals(0, new JSONObject(sync).getInt("code"));
            // The script reads try{dscb1(<arg>);delete window.dscb1}catch(e){}; substring(10)
            // skips the ten characters of try{dscb1( and the cut stops at );delete, and since the
            // argument is a JSON string literal, wrapping it in brackets and taking element 0
            // gives the JSON text of the server's answer.
            String script = page.awaitScript("try{dscb1(");
            JSONObject answer = new JSONObject(new JSONArray("[" + script.substring(10, script.indexOf(");delete")) + "]")
                    .getString(0));
            assertEquals("1046013", answer.getString("ryid"));
            // The server's answer names the uploaded file and its byte count under smt_ryzpl.
            assertEquals(photo.getName(), answer.getJSONObject("smt_ryzpl").getString("fileName"));
            assertEquals(5, answer.getJSONObject("smt_ryzpl").getInt("size"));
        } finally {
            server.stop();
        }
        // Nothing listens any more: the request fails and the call completes empty.
        Page page = new Page(startWithSavedUrl());
        // The same call, now to the closed port and with a nonexistent file, calls the callback
        // with null.
        JSONObject data = new JSONObject().put("url", "http://127.0.0.1:" + port + "/face/upload")
                .put("ryid", "1").put("file", "/nonexistent.jpg");
        page.dsCall("tinyWisdomBiz.uploadFaceImageAsFormByPost",
                new JSONObject().put("data", data).put("_dscbstub", "dscb2").toString());
        assertEquals("try{dscb2(null);delete window.dscb2}catch(e){}", page.awaitScript("try{dscb2("));
        assertEquals(-1, new JSONObject(page.dsCall("nobody.call", "{}")).getInt("code"));
    }

    @Test
    public void faceEngineActivationAtStartIsRefusedAndThePageWorksOn() throws Exception {
        // These grants let the start sequence reach the face engine activation, whose outcome the
        // WebPageFragment log reports.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Page page = new Page(startWithSavedUrl());
        // Waits up to 250 rounds of 20 ms, about 5 seconds, running the looper until the fragment
        // logs an activation result.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("WebPageFragment").stream()
                .noneMatch(l -> l.msg.startsWith("active result=")); i++) {
            idle();
            Thread.sleep(20);
        }
        // Activation is refused with the asserted code, and the page still loaded the saved
        // address.
        assertTrue(ShadowLog.getLogsForTag("WebPageFragment").stream()
                .anyMatch(l -> l.msg.equals("active result=active failed,code=90113")));
        assertEquals(URL, page.webView.getLastLoadedUrl());
    }

    /** An NV21 frame of the camera's size showing a QR code of text, dark on white. */
    static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code is rendered as a 200x200 bitmap, quiet zone included, and copied pixel by pixel
        // into the top-left corner of the frame.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the interleaved V/U bytes after the luma plane carry no
        // colour; the loop below then overwrites the first width*height bytes.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set modules become luma 0 and every other pixel 255; a frame narrower or shorter
                // than 200 cuts off part of the code.
                frame[y * width + x] = x < 200 && y < 200 && matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }
}
