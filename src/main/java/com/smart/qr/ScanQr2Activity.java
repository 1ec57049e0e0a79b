/*
 * Scans a QR code from the live camera preview and returns its text to the caller. The camera is
 * opened with a per-frame callback in onResume and fully released in onPause. The preview surface
 * arrives separately through the SurfaceHolder callbacks, and showPreview joins the two once both
 * exist. Every preview frame is decoded with ZXing, and the first successful decode sets the
 * result and finishes the activity. The flash icon's selected state also serves as the torch
 * state.
 */
package com.smart.qr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.smart.webplatform.R;

import java.io.IOException;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 扫二维码页面：从相机预览帧中识别二维码，结果以"result_string"返回
 */
public class ScanQr2Activity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "ScanQr2Activity";
    public static final String RESULT_STRING = "result_string";

    @BindView(R.id.ivFlash)
    ImageView ivFlash;
    @BindView(R.id.ivLeft)
    ImageView iv_back;

    private Unbinder unbinder;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr2);
        unbinder = ButterKnife.bind(this);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's selected flag is the only record of the torch state, so each click
                // sets the torch to the opposite of what the icon shows.
                setTorch(!ivFlash.isSelected());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
        showPreview();
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        // The callback is cleared before release so that no frame arrives for a released camera.
        // The field is then nulled so showPreview skips it.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        // Releasing the camera turns the torch off, so the icon is reset to match.
        ivFlash.setSelected(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unbinder.unbind();
        super.onDestroy();
    }

    private void setTorch(boolean on) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        ivFlash.setSelected(on);
    }

    private void showPreview() {
        // Either the camera or the surface may come first, so this runs from both onResume and
        // surfaceCreated and acts only once both are set.
        if (camera != null && surfaceHolder != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                Log.e(TAG, "preview display failed", e);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The luminance plane of an NV21 frame is its first width*height bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // The frame is binarized with HybridBinarizer before QR decoding. A success returns
            // RESULT_OK with the text stored under RESULT_STRING.
            String scanRes = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            Log.d(TAG, "onPreviewFrame: qr info=" + scanRes);
            Intent intent = new Intent();
            intent.putExtra(RESULT_STRING, scanRes);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one.
        } finally {
            // The reader is reset after every frame, success or not, so no state carries over to
            // the next one.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        showPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder keeps a later showPreview from attaching a destroyed surface.
        surfaceHolder = null;
    }
}
