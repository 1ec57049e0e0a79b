// Stand-in for the JsBridge module library (not served): the host side that a web container joins.
// It loads JsModules; getInjectScript() is the page-side script that gives the page one object per
// module whose methods send a prompt; callJsPrompt answers that prompt by calling the module's
// @JSBridgeMethod method, and each JBCallback answers the page through the container's ScriptRunner.
package com.apkfuns.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.apkfuns.jsbridge.module.JBArray;
import com.apkfuns.jsbridge.module.JBCallback;
import com.apkfuns.jsbridge.module.JBMap;
import com.apkfuns.jsbridge.module.JSBridgeMethod;
import com.apkfuns.jsbridge.module.JsModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsBridge {
    private static final String TAG = "JsBridge";
    /** Starts each prompt message that the page-side script sends. */
    public static final String PROMPT_PREFIX = "jsbridge://";
    /** Marks a page function inside the arguments: {"@fn": id}. */
    private static final String FUNCTION_KEY = "@fn";

    /** How the container runs a script in the page. */
    public interface ScriptRunner {
        void run(String script);
    }

    private final Map<String, JsModule> modules = new LinkedHashMap<>();
    private final ScriptRunner runner;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridge(ScriptRunner runner) {
        this.runner = runner;
    }

    public void loadModule(Context context, JsModule... jsModules) {
        for (JsModule module : jsModules) {
            module.mContext = context;
            modules.put(module.getModuleName(), module);
        }
    }

    public String getInjectScript() {
        JSONObject names = new JSONObject();
        try {
            for (JsModule module : modules.values()) {
                JSONArray methods = new JSONArray();
                for (Method method : module.getClass().getMethods()) {
                    if (method.isAnnotationPresent(JSBridgeMethod.class)) {
                        methods.put(pageName(method));
                    }
                }
                names.put(module.getModuleName(), methods);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return "(function(){if(window.JsBridge)return;var fns={},next=0;"
                + "function pack(v){if(typeof v==='function'){var id='f'+(++next);fns[id]=v;return {'" + FUNCTION_KEY + "':id};}"
                + "if(v&&typeof v==='object'){var o=(v instanceof Array)?[]:{};for(var k in v)o[k]=pack(v[k]);return o;}return v;}"
                + "window.JsBridge={callback:function(id,args){var f=fns[id];if(f)f.apply(null,args);}};"
                + "function method(m,f){return function(){var args=[];for(var i=0;i<arguments.length;i++)args.push(pack(arguments[i]));"
                + "var r=prompt('" + PROMPT_PREFIX + "'+JSON.stringify({module:m,method:f,args:args}));"
                + "return r?JSON.parse(r).data:undefined;};}"
                + "var modules=" + names + ";for(var m in modules){var o=window[m]||(window[m]={});"
                + "for(var i=0;i<modules[m].length;i++)o[modules[m][i]]=method(m,modules[m][i]);}})();";
    }

    /**
     * Answers a prompt from the page-side script: {"data": what the method returned}, or null when
     * the message is not one of this bridge's.
     */
    public String callJsPrompt(String message) {
        if (message == null || !message.startsWith(PROMPT_PREFIX)) {
            return null;
        }
        try {
            JSONObject call = new JSONObject(message.substring(PROMPT_PREFIX.length()));
            JsModule module = modules.get(call.getString("module"));
            Method method = module == null ? null : findMethod(module, call.getString("method"));
            if (method == null) {
                Log.e(TAG, "no method " + call.getString("module") + "." + call.getString("method"));
                return new JSONObject().toString();
            }
            JSONArray args = call.optJSONArray("args");
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = toJava(args == null ? null : args.opt(i), types[i]);
            }
            Object result = method.invoke(module, values);
            return new JSONObject().put("data", result == null ? JSONObject.NULL : toJs(result)).toString();
        } catch (Exception e) {
            Log.e(TAG, "call failed: " + message, e);
            return new JSONObject().toString();
        }
    }

    private static Method findMethod(JsModule module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.isAnnotationPresent(JSBridgeMethod.class) && pageName(method).equals(name)) {
                return method;
            }
        }
        return null;
    }

    private static String pageName(Method method) {
        String name = method.getAnnotation(JSBridgeMethod.class).methodName();
        return name.isEmpty() ? method.getName() : name;
    }

    /** Converts a value the page passed to the type a module method asks for. */
    public Object toJava(Object value, Class<?> type) {
        if (value == null || value == JSONObject.NULL) {
            return type == int.class ? 0 : type == double.class ? 0d : type == boolean.class ? false : null;
        }
        if (value instanceof JSONObject && ((JSONObject) value).has(FUNCTION_KEY)) {
            final String id = ((JSONObject) value).optString(FUNCTION_KEY);
            return new JBCallback() {
                @Override
                public void apply(Object... args) {
                    callback(id, args);
                }
            };
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof JSONObject && type != JBArray.class) {
            return new JBMap((JSONObject) value, this);
        }
        if (value instanceof JSONArray) {
            return new JBArray((JSONArray) value, this);
        }
        return value;
    }

    private void callback(String id, Object... args) {
        JSONArray values = new JSONArray();
        for (Object arg : args) {
            values.put(arg == null ? JSONObject.NULL : toJs(arg));
        }
        final String script = "JsBridge.callback(" + JSONObject.quote(id) + "," + values + ")";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                runner.run(script);
            }
        });
    }

    /** A value for the page: strings, numbers and booleans as they are, JSON objects (org.json, Gson, JBMap) as objects. */
    private static Object toJs(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        String json = value instanceof JBMap ? ((JBMap) value).convertJS() : value.toString();
        try {
            return json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
        } catch (JSONException e) {
            return json;
        }
    }
}
