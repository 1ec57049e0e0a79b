package com.smart.webplatform;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the operator's web page, whose script Robolectric's WebView does not run: it calls what the
 * page's script calls on the lent objects, and reads what the app sends back to the page.
 */
class Page {
    final WebPageFragment fragment;
    final ShadowWebView webView;

    Page(MainActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        fragment = (WebPageFragment) shown;
        webView = shadowOf((android.webkit.WebView) fragment.webView.getView());
    }

    Object js(String name) {
        return webView.getJavascriptInterface(name);
    }

    /** What the page's DSBridge script sends through the injected _dsbridge object. */
    String dsCall(String method, String argJson) throws Exception {
        Object bridge = js("_dsbridge");
        return (String) bridge.getClass().getMethod("call", String.class, String.class).invoke(bridge, method, argJson);
    }

    /** Runs the main looper until the app has sent the page a script that starts with prefix. */
    String awaitScript(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                return script;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the page got no " + prefix + "…, last script: " + webView.getLastEvaluatedJavascript());
    }
}
