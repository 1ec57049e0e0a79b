/*
 * Drives the app from the command line. It saves the -Dprefs settings, builds MainActivity,
 * optionally shows or starts the -Dpage class, then plays each -Dsteps step and idles the main
 * looper after it. The activity variable follows a started activity, while card and js steps
 * always go through MainActivity's controller. Afterwards it prints the visible view tree and any
 * showing dialog. It then draws the decor view into a PNG, which relies on native graphics mode.
 */
package com.smart.webplatform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.smart.card.stub.SimulatedCards;
import com.smart.utils.PreferenceUtils;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in Robolectric as Android does (WebPlatformApp, then the launcher MainActivity),
 * plays the user's steps given in -Dsteps, prints what the screen shows and saves a screenshot.
 * Run: mvn -q test -Dtest=Start [-Dsteps="type:et_url=http://127.0.0.1:8080/;click:btn_confirm;wait:2"]
 * -Dprefs="KEY=VALUE;KEY=int:N" saves settings first, as the settings pages do (servers' addresses);
 * -Dpage=CLASS shows that fragment in MainActivity's container first (a page nothing else opens), or
 * starts that activity from MainActivity, and the steps then play on it;
 * -Dlog=true prints the app's log. Steps card:cpu, card:m1 present a simulated card (card:none takes
 * it away); js:SCRIPT runs the page's script on the web page and prints what came back to ok/err;
 * qr:TEXT shows a QR code of TEXT to the (back) camera of the screen shown; tap:ID=F taps the view at
 * the fraction F of its width, halfway down, and tap:ID=F,G at the fraction G of its height.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property log is "true".
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        for (String pref : System.getProperty("prefs", "").split(";")) {
            String[] kv = pref.split("=", 2);
            if (kv.length == 2 && kv[1].startsWith("int:")) {
                PreferenceUtils.putInt(RuntimeEnvironment.getApplication(), kv[0], Integer.parseInt(kv[1].substring(4)));
            } else if (kv.length == 2) {
                PreferenceUtils.putString(RuntimeEnvironment.getApplication(), kv[0], kv[1]);
            }
        }
        // Settings are saved before setup so that MainActivity reads them while it is created.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Page page = null;
        String fragment = System.getProperty("page", "");
        if (!fragment.isEmpty()) {
            // newInstance needs a public no-argument constructor. For an activity, the instance is
            // used only for its class.
            Object shown = Class.forName(fragment).newInstance();
            if (shown instanceof Activity) {
                // The activity is started through MainActivity so the recorded intent can build
                // it, as a real launch from there would.
                activity.startActivity(new Intent(activity, shown.getClass()));
                Intent started = shadowOf(activity).getNextStartedActivity();
                activity = Robolectric.buildActivity(shown.getClass().asSubclass(Activity.class), started).setup().get();
            } else if (shown instanceof android.app.Fragment) {
                // A framework Fragment is committed asynchronously; the wait below lets the
                // transaction run.
                activity.getFragmentManager().beginTransaction().replace(R.id.main_container, (android.app.Fragment) shown).commit();
            } else {
                controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.main_container, (Fragment) shown).commitNow();
            }
            // Gives the shown page two seconds to load before any steps.
            waitSeconds(activity, 2);
        }
        // Only a ';' followed by lowercase letters and a colon splits steps, so semicolons inside
        // a script stay. For example, "js:a();b();wait:1" becomes "js:a();b()" and "wait:1".
        for (String step : System.getProperty("steps", "").split(";(?=[a-z]+:)")) {
            if (step.isEmpty()) {
                continue;
            }
            // Takes the text after the first colon and splits it at the first '='.
            // "tap:nts=0.5,0.2" gives ["nts", "0.5,0.2"], and "wait:2" gives ["2"].
            String[] kv = step.substring(step.indexOf(':') + 1).split("=", 2);
            // Only type, click and tap look up a view, using the id name in the app's package. An
            // unknown name gives id 0 and no view.
            View view = !step.matches("(type|click|tap):.*") ? null : activity.findViewById(activity.getResources().getIdentifier(kv[0], "id", activity.getPackageName()));
            if (step.startsWith("type:")) {
                ((TextView) view).setText(kv[1]);
            } else if (step.startsWith("tap:")) {
                String[] at = kv[1].split(",");
                float x = Float.parseFloat(at[0]) * view.getWidth();
                // Without a second fraction, y is half the height. On a 400x100 view, "0.75" taps
                // at (300, 50).
                float y = at.length > 1 ? Float.parseFloat(at[1]) * view.getHeight() : view.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            } else if (step.startsWith("click:")) {
                view.performClick();
            } else if (step.startsWith("card:")) {
                if (kv[0].equals("none")) {
                    SimulatedCards.remove();
                } else {
                    // m1 picks the M1 demo card; any other name picks the CPU card.
                    controller.newIntent(SimulatedCards.present(kv[0].equals("m1") ? SimulatedCards.demoM1Card()
                            : SimulatedCards.demoCpuCard()));
                }
            } else if (step.startsWith("js:")) {
                // The Page is built on the first js step. Its load is finished and the ok/err
                // collectors are defined there, and later js steps reuse the same out array.
                if (page == null) {
                    page = new Page(controller.get());
                    page.finishLoading();
                    page.run("var out = []; function ok(r) { out.push('ok ' + (typeof r == 'string' ? r : JSON.stringify(r))); }"
                            + " function err(e) { out.push('error ' + (typeof e == 'string' ? e : JSON.stringify(e))); }");
                }
                page.run(step.substring(3));
                // splice empties out, so each step prints only what its own script added.
                System.out.println("page got: " + page.run("out.splice(0, out.length).join('\\n')"));
            } else if (step.startsWith("qr:")) {
                // Searches the activity's fields first, then its view tree.
                Camera camera = camera(activity, activity.getWindow().getDecorView());
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(WebContainerTest.qrFrame(kv[0], size.width, size.height));
                System.out.println("result: " + (shadowOf(activity).getResultIntent() == null ? "none"
                        : shadowOf(activity).getResultIntent().getExtras()));
            } else if (step.startsWith("wait:")) {
                waitSeconds(activity, Integer.parseInt(kv[0]));
            }
            // Runs work the step posted to the main looper before the next step starts.
            shadowOf(activity.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("=== screen of " + activity.getClass().getSimpleName());
        print(root);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog over it: " + dialog.getClass().getSimpleName());
            print(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screenshots").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screenshots/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/screenshots/start.png");
    }

    /** Lets the given seconds pass, on the clock and for the app's other threads. */
    private static void waitSeconds(Activity activity, int seconds) throws InterruptedException {
        // Real sleeps let background threads progress while idleFor advances Robolectric's clock
        // by the same 100 ms. Two seconds is 20 rounds.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The camera that the screen or one of its views holds open. */
    private static Camera camera(Object holder, View view) throws IllegalAccessException {
        // Only the holder class's own declared fields are checked, not inherited ones. Each child
        // view is then searched depth-first as a holder itself, and null means none was found.
        for (Field field : holder.getClass().getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                return (Camera) field.get(holder);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Camera camera = camera(((ViewGroup) view).getChildAt(i), ((ViewGroup) view).getChildAt(i));
                if (camera != null) {
                    return camera;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // The hint is shown only when the text is empty.
            System.out.println(tv.getClass().getSimpleName() + ": " + tv.getText()
                    + (tv.getText().length() == 0 && tv.getHint() != null ? "(hint: " + tv.getHint() + ")" : ""));
        } else if (view instanceof WebView) {
            // A WebView prints the last URL loaded into its system view, and its children are not
            // walked.
            System.out.println("WebView: " + shadowOf((android.webkit.WebView) ((WebView) view).getView()).getLastLoadedUrl());
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
