package com.smart.face.arcsoft.util.face;

/**
 * 请求占位
 */
public class RequestFeatureStatus {
    /**
     * 搜索中
     */
    public static final int SEARCHING = 0;

    /**
     * 完成
     */
    public static final int SUCCEED = 1;

    /**
     * 失败
     */
    public static final int FAILED = 2;

    /**
     * 非活体
     */
    public static final int NOT_ALIVE = 3;

}
