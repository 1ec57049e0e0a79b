package com.smart.webplatform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in Robolectric as Android does (WebPlatformApp, then the launcher MainActivity),
 * plays the user's steps given in -Dsteps, prints what the screen shows and saves a screenshot.
 * Run: mvn -q test -Dtest=Start [-Dsteps="type:et_url=http://127.0.0.1:8080/;click:btn_confirm"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) {
                continue;
            }
            String[] kv = step.substring(step.indexOf(':') + 1).split("=", 2);
            View view = activity.findViewById(activity.getResources().getIdentifier(kv[0], "id", activity.getPackageName()));
            if (step.startsWith("type:")) {
                ((TextView) view).setText(kv[1]);
            } else if (step.startsWith("click:")) {
                view.performClick();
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
