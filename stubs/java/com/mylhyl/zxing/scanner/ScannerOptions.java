// Stand-in for the zxing scanner view library (com.mylhyl:zxingscanner, not served): how the scanner
// view draws its viewfinder (sizes in dp) and what it scans for.
package com.mylhyl.zxing.scanner;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.mylhyl.zxing.scanner.camera.open.CameraFacing;

public class ScannerOptions {
    /** Draws over the viewfinder, after the frame. */
    public interface ViewfinderCallback {
        void onDraw(View view, Canvas canvas, Rect frame);
    }

    int frameStrokeColor = 0xFFFFFFFF;
    float frameStrokeWidth = 1;
    int frameWidth = 240;
    int frameHeight = 240;
    int frameCornerLength = 15;
    int frameCornerWidth = 2;
    int frameCornerColor = 0xFF00FF00;
    boolean frameCornerInside;
    int laserLineColor = 0xFF00FF00;
    int laserLineHeight = 2;
    CameraFacing cameraFacing = CameraFacing.BACK;
    BarcodeFormat[] scanModes = {BarcodeFormat.QR_CODE};
    boolean scanFullScreen;
    ViewfinderCallback viewfinderCallback;
    double cameraZoomRatio;

    public static class Builder {
        private final ScannerOptions options = new ScannerOptions();

        public Builder setFrameStrokeColor(int color) {
            options.frameStrokeColor = color;
            return this;
        }

        public Builder setFrameStrokeWidth(float width) {
            options.frameStrokeWidth = width;
            return this;
        }

        public Builder setFrameSize(int width, int height) {
            options.frameWidth = width;
            options.frameHeight = height;
            return this;
        }

        public Builder setFrameCornerLength(int length) {
            options.frameCornerLength = length;
            return this;
        }

        public Builder setFrameCornerWidth(int width) {
            options.frameCornerWidth = width;
            return this;
        }

        public Builder setFrameCornerColor(int color) {
            options.frameCornerColor = color;
            return this;
        }

        public Builder setFrameCornerInside(boolean inside) {
            options.frameCornerInside = inside;
            return this;
        }

        public Builder setLaserLineColor(int color) {
            options.laserLineColor = color;
            return this;
        }

        public Builder setLaserLineHeight(int height) {
            options.laserLineHeight = height;
            return this;
        }

        public Builder setCameraFacing(CameraFacing facing) {
            options.cameraFacing = facing;
            return this;
        }

        /** Scans for the formats given; with none, for every format zxing reads. */
        public Builder setScanMode(BarcodeFormat... formats) {
            options.scanModes = formats;
            return this;
        }

        /** Decodes the whole camera frame rather than the part inside the viewfinder. */
        public Builder setScanFullScreen(boolean fullScreen) {
            options.scanFullScreen = fullScreen;
            return this;
        }

        public Builder setViewfinderCallback(ViewfinderCallback callback) {
            options.viewfinderCallback = callback;
            return this;
        }

        /** The scanner shows no tip text, so its size changes nothing. */
        public Builder setTipTextSize(int size) {
            return this;
        }

        public Builder setCameraZoomRatio(double ratio) {
            options.cameraZoomRatio = ratio;
            return this;
        }

        public ScannerOptions build() {
            return options;
        }
    }
}
