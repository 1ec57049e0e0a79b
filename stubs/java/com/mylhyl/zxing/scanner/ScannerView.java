// Stand-in for the zxing scanner view library (com.mylhyl:zxingscanner, not served): a camera preview
// with a viewfinder drawn over it, decoding each preview frame with zxing until a code is found; the
// listener then gets it, and scanning waits for restartPreviewAfterDelay.
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.mylhyl.zxing.scanner.camera.open.CameraFacing;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * While scanning is on and a listener is set, each preview frame has the viewfinder area mapped
 * into frame coordinates and decoded. A hit turns scanning off until restartPreviewAfterDelay.
 * onResume opens the camera and onPause releases it.
 */
public class ScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "ScannerView";
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Paint paint = new Paint();
    private ScannerOptions options = new ScannerOptions.Builder().build();
    private OnScannerCompletionListener listener;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private boolean scanning;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        SurfaceView preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setScannerOptions(options);
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    public void setScannerOptions(ScannerOptions options) {
        this.options = options;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (options.scanModes.length > 0) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(options.scanModes));
        }
        reader.setHints(hints);
        invalidate();
    }

    /** Opens the camera facing as the options say and starts scanning. */
    public void onResume() {
        int wanted = options.cameraFacing == CameraFacing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wanted) {
                camera = Camera.open(id);
            }
        }
        if (camera == null) {
            Log.e(TAG, "no camera facing " + options.cameraFacing);
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (options.cameraZoomRatio > 0 && parameters.isZoomSupported()) {
            int zoom = 0;
            while (zoom < parameters.getMaxZoom() && parameters.getZoomRatios().get(zoom) < options.cameraZoomRatio * 100) {
                zoom++;
            }
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
        camera.setPreviewCallback(this);
        showPreview();
        camera.startPreview();
        scanning = true;
    }

    public void onPause() {
        scanning = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Scans again after delay milliseconds. */
    public void restartPreviewAfterDelay(long delay) {
        postDelayed(() -> scanning = camera != null, delay);
    }

    private void showPreview() {
        if (camera != null && surfaceHolder != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                Log.e(TAG, "preview display failed", e);
            }
        }
    }

    private Rect frame() {
        float density = getResources().getDisplayMetrics().density;
        int width = Math.min(getWidth(), (int) (options.frameWidth * density));
        int height = Math.min(getHeight(), (int) (options.frameHeight * density));
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!scanning || listener == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect area = new Rect(0, 0, size.width, size.height);
        if (!options.scanFullScreen && getWidth() > 0 && getHeight() > 0) {
            // the viewfinder's part of the view, in the frame's coordinates
            Rect frame = frame();
            area = new Rect(frame.left * size.width / getWidth(), frame.top * size.height / getHeight(),
                    frame.right * size.width / getWidth(), frame.bottom * size.height / getHeight());
        }
        // The luminance plane of an NV21 frame is its first width*height bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                area.left, area.top, area.width(), area.height(), false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;   // no code in this frame: wait for the next one
        } finally {
            reader.reset();
        }
        scanning = false;
        listener.onScannerCompletion(result, ResultParser.parseResult(result), null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Rect frame = frame();
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(options.frameStrokeColor);
        paint.setStrokeWidth(options.frameStrokeWidth * density);
        canvas.drawRect(frame, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.frameCornerColor);
        int length = (int) (options.frameCornerLength * density);
        int width = (int) (options.frameCornerWidth * density);
        Rect corners = new Rect(frame);
        if (!options.frameCornerInside) {
            corners.inset(-width, -width);
        }
        for (int x : new int[]{corners.left, corners.right - length}) {
            canvas.drawRect(x, corners.top, x + length, corners.top + width, paint);
            canvas.drawRect(x, corners.bottom - width, x + length, corners.bottom, paint);
        }
        for (int y : new int[]{corners.top, corners.bottom - length}) {
            canvas.drawRect(corners.left, y, corners.left + width, y + length, paint);
            canvas.drawRect(corners.right - width, y, corners.right, y + length, paint);
        }
        paint.setColor(options.laserLineColor);
        // The laser line stays still across the middle of the frame, unlike the library's, which
        // moves.
        int laser = frame.centerY();
        canvas.drawRect(frame.left, laser, frame.right, laser + options.laserLineHeight * density, paint);
        if (options.viewfinderCallback != null) {
            options.viewfinderCallback.onDraw(this, canvas, frame);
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
        surfaceHolder = null;
    }
}
