package com.smart.webplatform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.smart.utils.PreferenceUtils;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in Robolectric as Android does (WebPlatformApp, then the launcher MainActivity),
 * plays the user's steps given in -Dsteps, prints what the screen shows and saves a screenshot.
 * Run: mvn -q test -Dtest=Start [-Dsteps="type:et_url=http://127.0.0.1:8080/;click:btn_confirm;wait:2"]
 * -Dprefs="KEY=VALUE;KEY=int:N" saves settings first, as the settings pages do (servers' addresses);
 * -Dpage=CLASS shows that fragment in MainActivity's container first (a page nothing else opens);
 * -Dlog=true prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page = System.getProperty("page", "");
        if (!page.isEmpty()) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, (Fragment) Class.forName(page).newInstance()).commitNow();
            waitSeconds(activity, 2);
        }
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) {
                continue;
            }
            String[] kv = step.substring(step.indexOf(':') + 1).split("=", 2);
            View view = step.startsWith("wait:") ? null : activity.findViewById(activity.getResources().getIdentifier(kv[0], "id", activity.getPackageName()));
            if (step.startsWith("type:")) {
                ((TextView) view).setText(kv[1]);
            } else if (step.startsWith("click:")) {
                view.performClick();
            } else if (step.startsWith("wait:")) {
                waitSeconds(activity, Integer.parseInt(kv[0]));
            }
            shadowOf(activity.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("=== screen of " + activity.getClass().getSimpleName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screenshots").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screenshots/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/screenshots/start.png");
    }

    /** Lets the given seconds pass, on the clock and for the app's other threads. */
    private static void waitSeconds(MainActivity activity, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            System.out.println(tv.getClass().getSimpleName() + ": " + tv.getText()
                    + (tv.getText().length() == 0 && tv.getHint() != null ? "(hint: " + tv.getHint() + ")" : ""));
        } else if (view instanceof WebView) {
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
