/*
 * Holds a single shared string key, "key_url".
 */
package com.smart.utils;

/**
 * 内部使用的静态常量
 */

public final class BizConstants {

    public static final String KEY_URL = "key_url";
}
