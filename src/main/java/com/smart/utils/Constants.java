/*
 * Defines one shared string constant, KEY_URL, with value "key_url".
 */
package com.smart.utils;

public class Constants {

    public static final String KEY_URL = "key_url";
}
