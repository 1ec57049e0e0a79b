/*
 * Opens the default camera, feeds its preview frames into a video-mode face engine, and returns as
 * soon as a frame holds a face. onCreate opens the camera and starts the preview first, then
 * initialises the engine. Each frame goes to onPreview, which runs detection; a successful,
 * non-empty result sets RESULT_OK with a JSON string carrying the face count under RESULT_STRING
 * and finishes. Camera or engine failures go through fail, which logs, shows a toast and finishes
 * without setting a result. onDestroy detaches the frame callback and releases the camera before
 * un-initialising the engine.
 */
package com.smart.face.arcsoft;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceInfo;
import com.smart.face.arcsoft.util.camera.CameraListener;
import com.smart.webplatform.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 单目摄像头人脸检测：打开相机并初始化人脸引擎，检测到人脸后以"result_string"返回人脸信息（js字面量）
 */
public class FaceDetectBySingleCameraArcSoftActivity extends Activity implements CameraListener {

    private static final String TAG = "FaceDetectActivity";
    public static final String RESULT_STRING = "result_string";

    private final FaceEngine faceEngine = new FaceEngine();
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detect);
        try {
            // Camera.open() with no id throws RuntimeException when the camera can't be opened;
            // the return then skips engine setup.
            camera = Camera.open();
            // The listener callback is called directly to attach the frame callback and start the
            // preview; it doesn't use the id, orientation or mirror arguments.
            onCameraOpened(camera, 0, 0, false);
        } catch (RuntimeException e) {
            onCameraError(e);
            return;
        }
        // The engine is set up for face detection only, in video mode; any code other than MOK
        // ends the activity through fail, with the code in the message.
        int initCode = faceEngine.init(this, FaceEngine.ASF_DETECT_MODE_VIDEO, FaceEngine.ASF_OP_0_ONLY,
                16, 1, FaceEngine.ASF_FACE_DETECT);
        if (initCode != ErrorInfo.MOK) {
            fail(getString(R.string.face_engine_init_failed, initCode));
        }
    }

    @Override
    protected void onDestroy() {
        // The frame callback is cleared before the preview stops and the camera is released, so no
        // frame reaches onPreview afterwards; onCameraClosed then clears the field.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            onCameraClosed();
        }
        faceEngine.unInit();
        super.onDestroy();
    }

    /** Shows why no face can be taken and ends without a result. */
    private void fail(String message) {
        Log.e(TAG, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror) {
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                onPreview(data, camera);
            }
        });
        camera.startPreview();
    }

    @Override
    public void onPreview(byte[] nv21, Camera camera) {
        // The preview size is read from the camera for every frame, so detection always uses the
        // size the camera is currently delivering.
        Camera.Size size = camera.getParameters().getPreviewSize();
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int code = faceEngine.detectFaces(nv21, size.width, size.height, FaceEngine.CP_PAF_NV21, faceInfoList);
        // Only a successful call that finds at least one face ends the activity; for example, two
        // faces give {"faceNum":2}. Empty or failed frames are ignored and the next frame is
        // tried.
        if (code == ErrorInfo.MOK && !faceInfoList.isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_STRING, "{\"faceNum\":" + faceInfoList.size() + "}");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCameraClosed() {
        camera = null;
    }

    @Override
    public void onCameraError(Exception e) {
        // The exception itself is dropped; only a fixed message is shown.
        fail(getString(R.string.camera_open_failed));
    }

    @Override
    public void onCameraConfigurationChanged(int previewWidth, int previewHeight) {
    }
}
