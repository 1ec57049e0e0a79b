/*
 * Static accessors over the default SharedPreferences of the given context, fetched anew on each
 * call. Reads return the supplied default when the key is absent. Writes use apply, which updates
 * the in-memory values at once and saves to disk in the background, so a read right after a put
 * sees the new value.
 */
package com.smart.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 默认SharedPreferences的读写，其他页面在同一文件上监听变化
 */
public class PreferenceUtils {

    public static String getString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    /**
     * Reading a key stored under another type, such as a String read with getInt, throws
     * ClassCastException.
     */
    public static int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
