// Stand-in for the JsBridge module library (not served): a JavaScript array the page passed.
package com.apkfuns.jsbridge.module;

import com.apkfuns.jsbridge.JsBridge;

import org.json.JSONArray;

public class JBArray {
    private final JSONArray array;
    private final JsBridge bridge;

    public JBArray(JSONArray array, JsBridge bridge) {
        this.array = array;
        this.bridge = bridge;
    }

    public int size() {
        return array.length();
    }

    public JBMap getMap(int index) {
        return (JBMap) bridge.toJava(array.opt(index), JBMap.class);
    }
}
