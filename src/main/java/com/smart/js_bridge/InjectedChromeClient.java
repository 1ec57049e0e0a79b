/*
 * Lets page JavaScript call public static Java methods whose first parameter is a WebView. The
 * constructor builds one script that defines window[injectedName], with one stub per such method.
 * onProgressChanged runs that script on every progress step, and its guard makes repeat runs do
 * nothing. A stub packs its name and arguments into a prompt() call. onJsPrompt parses that
 * message, invoke finds a method by name and argument count and calls it, and the JSON answer
 * becomes the prompt's value, which the stub turns back into a return value or a thrown Error.
 */
package com.smart.js_bridge;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * 把injectedCls的公共静态方法（首个参数为WebView）以window[injectedName]的同名函数注入页面。
 * 页面调用时经prompt发出{"method":方法名,"args":[参数]}，本类以WebView加页面参数调用该方法，
 * 把{"result":返回值}（出错时{"error":原因}）作为prompt的结果交还页面。
 */
public class InjectedChromeClient extends WebChromeClient {

    private static final String TAG = "InjectedChromeClient";

    /**
     * This class supplies both the stubs and the call targets; its getMethods list is scanned once
     * in the constructor and again on every call.
     */
    private final Class injectedCls;

    private final String injectedScript;

    public InjectedChromeClient(String injectedName, Class injectedCls) {
        this.injectedCls = injectedCls;
        // The early return keeps an object already defined on the window, so running the script
        // again on later progress steps doesn't rebuild it.
        StringBuilder script = new StringBuilder("(function(){if(window." + injectedName + ")return;var b=window."
                + injectedName + "={};function call(m,a){var r=JSON.parse(prompt(JSON.stringify("
                + "{method:m,args:Array.prototype.slice.call(a)})));if(r.error)throw new Error(r.error);return r.result;}");
        // Methods that share a name produce the same stub line more than once; the later
        // assignment simply replaces the earlier one.
        for (Method method : injectedCls.getMethods()) {
            if (isInjected(method)) {
                script.append("b.").append(method.getName()).append("=function(){return call('")
                        .append(method.getName()).append("',arguments);};");
            }
        }
        injectedScript = script.append("})()").toString();
    }

    private static boolean isInjected(Method method) {
        Class<?>[] types = method.getParameterTypes();
        // The method must be static, because invoke passes null as the target, and must take the
        // WebView first, because the bridge fills that argument itself.
        return Modifier.isStatic(method.getModifiers()) && types.length > 0 && types[0] == WebView.class;
    }

    /**
     * 页面加载过程中注入，页面已有该对象时脚本不再重复定义
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        view.evaluateJavascript(injectedScript, null);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        JSONObject call;
        try {
            call = new JSONObject(message);
        } catch (JSONException e) {
            // Prompts whose text is not a JSON object go to the default handling, so ordinary page
            // prompts still work.
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        Map<String, Object> answer = new HashMap<>();
        try {
            answer.put("result", invoke(view, call.getString("method"), call.getJSONArray("args")));
        } catch (Exception e) {
            // Reflection wraps exceptions thrown by the target method; unwrapping reports the
            // method's own exception instead of the wrapper.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            Log.e(TAG, "onJsPrompt: " + message, cause);
            answer.put("error", String.valueOf(cause));
        }
        // The prompt is confirmed on every path with a JSON object holding either result or error,
        // which the injected call() parses.
        result.confirm(new JSONObject(answer).toString());
        return true;
    }

    private Object invoke(WebView view, String name, JSONArray args) throws Exception {
        for (Method method : injectedCls.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // A method matches by name and by argument count plus one for the WebView, and the
            // first match wins; for example, call('show', ['a', 3]) reaches a static show with
            // three parameters.
            if (isInjected(method) && method.getName().equals(name) && types.length == args.length() + 1) {
                Object[] values = new Object[types.length];
                values[0] = view;
                for (int i = 1; i < types.length; i++) {
                    Object arg = args.get(i - 1);
                    // JSON null becomes Java null, and String parameters receive String.valueOf of
                    // any JSON value, so 12 becomes "12". Other parameter types get the value
                    // exactly as the JSON parser produced it.
                    values[i] = arg == JSONObject.NULL ? null : types[i] == String.class ? String.valueOf(arg) : arg;
                }
                Object value = method.invoke(null, values);
                // A null or void return comes back as JSON null, so the result key is still
                // present in the reply.
                return value == null ? JSONObject.NULL : value;
            }
        }
        // If no method matches, onJsPrompt sends back an error reply that names the method.
        throw new NoSuchMethodException(name);
    }
}
