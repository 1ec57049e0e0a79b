// Stand-in for the JsBridge module library (not served): a JavaScript object the page passed.
package com.apkfuns.jsbridge.module;

import com.apkfuns.jsbridge.JsBridge;

import org.json.JSONObject;

public class JBMap {
    private final JSONObject object;
    private final JsBridge bridge;

    public JBMap(JSONObject object, JsBridge bridge) {
        this.object = object;
        this.bridge = bridge;
    }

    /** The value under key as the page gave it (JBMap, JBArray, JBCallback, String, number), or null. */
    public Object get(String key) {
        return bridge.toJava(object.opt(key), Object.class);
    }

    public String getString(String key) {
        return (String) bridge.toJava(object.opt(key), String.class);
    }

    public int getInt(String key) {
        return object.optInt(key);
    }

    public double getDouble(String key) {
        return object.optDouble(key, 0);
    }

    public JBMap getJBMap(String key) {
        return (JBMap) bridge.toJava(object.opt(key), JBMap.class);
    }

    public JBCallback getCallback(String key) {
        return (JBCallback) bridge.toJava(object.opt(key), JBCallback.class);
    }

    /** The object as JSON text. */
    public String convertJS() {
        return object.toString();
    }
}
