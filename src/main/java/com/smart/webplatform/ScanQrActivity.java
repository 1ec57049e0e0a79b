/*
 * Shows a full-screen camera scanner for QR codes and hands the decoded text back to the calling
 * activity. onCreate wires the back button, makes this activity the completion listener, sizes a
 * square viewfinder from the screen's shorter side and applies the options to the ScannerView. The
 * activity's onResume and onPause are forwarded to the view. A completed scan vibrates, stores the
 * text under RESULT_STRING with RESULT_OK and finishes.
 */
package com.smart.webplatform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.ScannerOptions;
import com.mylhyl.zxing.scanner.ScannerView;
import com.mylhyl.zxing.scanner.camera.open.CameraFacing;

import java.math.BigDecimal;

public class ScanQrActivity extends Activity implements OnScannerCompletionListener {

    private static final String TAG = "ScanQrActivity";
    /**
     * Intent extra key under which the scanned text is returned to the caller.
     */
    public static final String RESULT_STRING = "result_string";
    private ImageView iv_back;
    private ScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);

        mScannerView = findViewById(R.id.scanner_view);

        iv_back = findViewById(R.id.ivBack);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting a result, so the caller receives RESULT_CANCELED and no
                // extra.
                finish();
            }
        });

        mScannerView.setOnScannerCompletionListener(this);

        //dp
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Converts pixels to dp, so a screen 1080 px wide at density 3.0 gives 360 dp.
        float screenWidth = dm.widthPixels / dm.density;
        float screenHeight = dm.heightPixels / dm.density;
        Log.w(TAG, "onCreate: screen params in dp ==>" + String.format("width = %1$f,height = %2$f", screenWidth, screenHeight));
        float screenShort = Math.min(screenHeight, screenWidth);
        BigDecimal temp = new BigDecimal(screenShort);
        BigDecimal factor = new BigDecimal(0.8);
        temp = temp.multiply(factor);
        // The frame side is 80% of the shorter screen side in dp, truncated, so a 360 dp side
        // gives 288; this dp figure is what setFrameSize receives.
        int pixSize = temp.intValue();

        ScannerOptions.Builder scannerOptionsBuilder = new ScannerOptions.Builder();
        scannerOptionsBuilder
                .setFrameStrokeColor(0xFFFFFF00)
                .setFrameStrokeWidth(2.0f)
                .setFrameSize(pixSize, pixSize)
                .setFrameCornerLength(20)
                .setFrameCornerWidth(2)
                .setFrameCornerColor(0xFFFFFF00)
                .setFrameCornerInside(true)
                .setLaserLineColor(0xFFFFFF00)
                .setLaserLineHeight(2)
                .setCameraFacing(CameraFacing.BACK)
                .setScanMode()
                .setScanFullScreen(true)
                .setViewfinderCallback(new ScannerOptions.ViewfinderCallback() {
                    @Override
                    public void onDraw(View v, Canvas canvas, Rect framingRect) {

                    }
                })
                .setScanMode(BarcodeFormat.QR_CODE)
                .setTipTextSize(19)
                .setCameraZoomRatio(2.0d);
        mScannerView.setScannerOptions(scannerOptionsBuilder.build());
    }

    @Override
    protected void onResume() {
        // Forwards the activity's resume to the scanner view, and onPause makes the matching pause
        // call.
        mScannerView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mScannerView.onPause();
        super.onPause();
    }

    @Override
    public void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode) {
        vibrate();
        mScannerView.restartPreviewAfterDelay(0);
        String scanRes = rawResult.getText();
        Log.d(TAG, "onScannerCompletion: qr info=" + scanRes);
        Intent intent = new Intent();
        intent.putExtra(RESULT_STRING, scanRes);
        // The caller reads the text in onActivityResult using the RESULT_STRING key.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void vibrate() {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
    }
}
