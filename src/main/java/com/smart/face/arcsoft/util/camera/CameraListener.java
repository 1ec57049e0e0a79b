package com.smart.face.arcsoft.util.camera;

import android.hardware.Camera;

/**
 * 相机回调
 */
public interface CameraListener {
    /**
     * 相机打开成功
     * @param camera       相机对象
     * @param cameraId     相机ID
     * @param displayOrientation 相对于 正方向顺时针偏移角度
     * @param isMirror     相机是否镜像
     */
    void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror);

    /**
     * 预览回调，预览数据在此回传
     * @param nv21 相机数据
     * @param camera 相机对象
     */
    void onPreview(byte[] nv21, Camera camera);

    /**
     * 相机关闭
     */
    void onCameraClosed();

    /**
     * 相机出错
     * @param e 相机相关异常
     */
    void onCameraError(Exception e);

    /**
     * 相机配置发生变化
     * @param previewWidth 预览宽度
     * @param previewHeight 预览高度
     */
    void onCameraConfigurationChanged(int previewWidth, int previewHeight);
}
