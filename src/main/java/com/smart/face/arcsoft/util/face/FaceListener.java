package com.smart.face.arcsoft.util.face;

import com.arcsoft.face.FaceFeature;

/**
 * 获取人脸特征结果监听器
 */
public interface FaceListener {
    /**
     * 获取到人脸特征信息时触发
     * @param faceFeature 获取到的人脸特征信息
     */
    void onFaceFeatureInfoGet(FaceFeature faceFeature, Integer requestId);

    /**
     * 获取人脸特征信息失败
     * @param e 失败的信息
     */
    void onFail(Exception e);
}
