/*
 * Holds the app identifier, the SDK key and horizontal and vertical offsets, both zero, as shared
 * static constants.
 */
package com.smart.face.arcsoft.common;

public class Constants {
    // TODO: 这里要换成正式的
    /**
     * 填写在官网获取的对应的appId
     */
    public static final String APP_ID = "官网获取的APP_ID";


    /**
     * 填写在官网获取的对应的sdkKey
     */
    public static final String SDK_KEY = "官网获取的SDK_KEY";


    public static final int HORIZONTAL_OFFSET=0;
    public static final int VERTICAL_OFFSET=0;
}
