/*
 * Extends the X5 WebView with a single JavaScript bridge object. It dispatches page calls by name
 * to Java objects registered under namespaces, answering at once with a JSON string or later
 * through a page callback. addJavascriptObject fills the namespace map, DSBridgeInterface.call
 * finds the object and method by reflection, and PageCallback posts the answer script to the main
 * thread.
 */
package com.smart.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import wendu.dsbridge.CompletionHandler;

/**
 * X5 WebView with DSBridge's namespaced JavaScript objects: the page calls
 * {@code _dsbridge.call("namespace.method", "{\"data\":…,\"_dscbstub\":\"cb\"}")}. A method
 * {@code (Object arg)} answers at once; a method {@code (Object arg, CompletionHandler h)} answers
 * later through the page's callback {@code cb}.
 */
public class DWebViewForX5 extends WebView {
    private static final String TAG = "DWebViewForX5";

    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebViewForX5(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this dispatcher is exposed to the page directly; registered objects are reached
        // through it.
        super.addJavascriptInterface(new DSBridgeInterface(), "_dsbridge");
    }

    /**
     * Lends the page the {@code @JavascriptInterface} methods of object under namespace.
     */
    public void addJavascriptObject(Object object, String namespace) {
        // A null namespace maps to the key used for names without a dot; registering the same
        // namespace again replaces the object.
        javaScriptNamespaceInterfaces.put(namespace == null ? "" : namespace, object);
    }

    public class DSBridgeInterface {
        @JavascriptInterface
        public String call(String methodName, String argStr) {
            // Splits at the last dot: "a.b.pay" looks up namespace "a.b" and method "pay". With no
            // dot, the whole string is the method name.
            int dot = methodName.lastIndexOf('.');
            Object jsb = javaScriptNamespaceInterfaces.get(dot < 0 ? "" : methodName.substring(0, dot));
            String name = methodName.substring(dot + 1);
            JSONObject ret = new JSONObject();
            try {
                // Preset to -1 so every early return or caught failure answers with code -1.
                ret.put("code", -1);
                if (jsb == null) {
                    Log.e(TAG, "no object for " + methodName);
                    return ret.toString();
                }
                JSONObject args = new JSONObject(argStr);
                Object data = args.opt("data");
                // The presence of a _dscbstub entry selects the two-argument form that answers
                // through the callback.
                String callback = args.optString("_dscbstub", null);
                Method method;
                Object result;
                if (callback != null) {
                    method = jsb.getClass().getMethod(name, Object.class, CompletionHandler.class);
                    // Methods without @JavascriptInterface are refused even when public. getMethod
                    // finds only public methods, and a missing one throws into the catch below.
                    if (method.getAnnotation(JavascriptInterface.class) == null) {
                        return ret.toString();
                    }
                    result = method.invoke(jsb, data, new PageCallback(callback));
                } else {
                    method = jsb.getClass().getMethod(name, Object.class);
                    if (method.getAnnotation(JavascriptInterface.class) == null) {
                        return ret.toString();
                    }
                    result = method.invoke(jsb, data);
                }
                ret.put("code", 0);
                // A null result is sent as an empty string.
                ret.put("data", result == null ? "" : result);
            } catch (Exception e) {
                Log.e(TAG, "call " + methodName + " failed", e);
            }
            return ret.toString();
        }
    }

    /** Answers the page by calling its callback function with the value, on the UI thread. */
    private class PageCallback implements CompletionHandler<Object> {
        private final String callback;

        PageCallback(String callback) {
            this.callback = callback;
        }

        @Override
        public void complete(Object retValue) {
            // Strings are JSON-quoted; other values go through JSONObject.wrap, so null becomes
            // null in the script.
            String value = retValue instanceof String ? JSONObject.quote((String) retValue)
                    : String.valueOf(JSONObject.wrap(retValue));
            // The callback is deleted from window after its call, so each stub answers once;
            // errors thrown by the page callback are swallowed.
            final String script = "try{" + callback + "(" + value + ");delete window."
                    + callback + "}catch(e){}";
            // WebView must be driven from the UI thread, while complete may be called from any
            // thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }

        @Override
        public void complete() {
            complete(null);
        }
    }
}
