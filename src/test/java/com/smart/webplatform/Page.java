package com.smart.webplatform;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the operator's web page, whose script Robolectric's WebView does not run: it calls what the
 * page's script calls on the lent objects, and reads what the app sends back to the page. Scripts
 * that the app puts into the page run in Rhino, where prompt() goes to the page's chrome client.
 */
class Page {
    final WebPageFragment fragment;
    final ShadowWebView webView;
    private final android.webkit.WebView systemWebView;
    private final Scriptable window;
    private String lastScript;

    Page(MainActivity activity) {
        this((WebPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container), null);
    }

    /** A page in a plain WebView, whose chrome client the test has set. */
    Page(android.webkit.WebView view) {
        this(null, view);
    }

    private Page(WebPageFragment shown, android.webkit.WebView view) {
        fragment = shown;
        // The fragment's web view wraps a platform WebView; the shadow and the client callbacks
        // use that one.
        systemWebView = view != null ? view : (android.webkit.WebView) fragment.webView.getView();
        webView = shadowOf(systemWebView);
        // Every Context.enter needs a matching exit on the same thread, hence the finally.
        Context cx = Context.enter();
        try {
            window = cx.initStandardObjects();
            // window refers to the scope itself, so scripts reading window.x and x see the same
            // value.
            ScriptableObject.putProperty(window, "window", window);
            ScriptableObject.putProperty(window, "prompt", new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // The chrome client answers by confirming the result; the confirmed string is
                    // what prompt() returns to the script.
                    JsPromptResult result = new JsPromptResult(r -> { });
                    webView.getWebChromeClient().onJsPrompt(systemWebView, webView.getLastLoadedUrl(),
                            Context.toString(args[0]), "", result);
                    return result.getStringResult();
                }
            });
        } finally {
            Context.exit();
        }
    }

    Object js(String name) {
        return webView.getJavascriptInterface(name);
    }

    /** The page has loaded: the app puts its page-side scripts in. */
    void finishLoading() {
        webView.getWebViewClient().onPageFinished(systemWebView, webView.getLastLoadedUrl());
        runSentScripts();
    }

    /** Runs the page's own script, then what the app sends back to the page; returns the value of script. */
    Object run(String script) {
        Context cx = Context.enter();
        try {
            Object value = cx.evaluateString(window, script, "page", 1, null);
            runSentScripts();
            // Objects and arrays come back as strings; numbers and strings are left as they are,
            // so callers can cast to Number.
            return value instanceof Scriptable ? Context.toString(value) : value;
        } finally {
            Context.exit();
        }
    }

    /**
     * Runs only the newest script the app sent, and only if it differs from the one run last: of
     * several scripts sent between idles only the last runs, and the same script sent twice in a
     * row runs once.
     */
    private void runSentScripts() {
        shadowOf(Looper.getMainLooper()).idle();
        String script = webView.getLastEvaluatedJavascript();
        if (script != null && !script.equals(lastScript)) {
            lastScript = script;
            run(script);
        }
    }

    /**
     * Makes a call from the page's script whose answer comes later (from a server) and waits for it:
     * the page's callbacks push their answers to its array out; returns the newest.
     */
    String awaitAnswer(String call) throws InterruptedException {
        // Counted first so an answer already in out is not taken for the new one.
        int before = ((Number) run("out.length")).intValue();
        run(call);
        StubServer.until(() -> {
            // An empty script still idles the main looper and runs what the app has sent since.
            run("");
            return ((Number) run("out.length")).intValue() > before;
        });
        return (String) run("out[out.length - 1]");
    }

    /** What the page's DSBridge script sends through the injected _dsbridge object. */
    String dsCall(String method, String argJson) throws Exception {
        Object bridge = js("_dsbridge");
        // The injected object's class is not known here, so call(String, String) is found by
        // reflection.
        return (String) bridge.getClass().getMethod("call", String.class, String.class).invoke(bridge, method, argJson);
    }

    /** Runs the main looper until the app has sent the page a script that starts with prefix. */
    String awaitScript(String prefix) throws InterruptedException {
        // 500 tries 20 ms apart give the app about 10 seconds.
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
