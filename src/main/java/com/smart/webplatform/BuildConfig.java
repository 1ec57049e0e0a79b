package com.smart.webplatform;

/**
 * 构建参数：standard版本，release构建
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
