/*
 * Exposes methods that JavaScript in a web view can call: clearing cookies and web storage,
 * showing toasts and alert dialogs, closing the activity, and starting QR or face scanning. Each
 * scan entry first checks the camera permission. If the permission is missing, it requests it
 * under SCAN_QR or SCAN_FACE and stops. Otherwise it calls the matching directTo...Page method,
 * which starts the scan activity for a result under the same code. The permission and scan results
 * go to the host fragment when one was given, and otherwise to the activity.
 */
package com.smart.js_bridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.smart.face.arcsoft.FaceDetectBySingleCameraArcSoftActivity;
import com.smart.qr.ScanQr2Activity;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebStorage;

/**
 * js 和 android 通信接口
 */
public class PlatformHelper {
    private static final String TAG = "PlatformHelper";

    private Activity mActy;
    private Fragment mFragment;
    /**
     * JavaScript interface calls do not arrive on the UI thread, so toast and dialog work is
     * posted through this main-looper handler.
     */
    private Handler deliver = new Handler(Looper.getMainLooper());
    private static final String DEFAULT_KEY ="98761234";


    public static final String CODE_SUCCESS ="0000";
    public static final String CODE_FAILED ="0001";
    public static final String KEY_RESULT_CODE = "resultCode";
    public static final String KEY_RESULT_MSG = "resultMessage";
    public static final String KEY_DATA = "data";
    public static final String DATA_STR = "dataString";
    public static final String KEY_STR = "keyString";
    public static final String ALGORITHM_NUM = "algorithmNum";


    /**
     * SCAN_QR (2) and SCAN_FACE (3) serve as both permission request codes and activity request
     * codes, so the host can tell the two flows apart.
     */
    public static final int BASE =1;

    public static final int SCAN_QR =2;
    public static final int SCAN_FACE =3;
    public PlatformHelper(Activity acy){
        mActy = acy;
    }

    /**
     * Keeps the fragment so permission requests and activity results route back to it, and takes
     * its activity as the context for everything else.
     */
    public PlatformHelper(Fragment frag){
        mFragment = frag;
        mActy = frag.getActivity();
    }


    /**
     *  清除cookie即可
     */
    @JavascriptInterface
    public void clearCookie() {
        //清除cookie即可
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 cookies are cleared asynchronously and the callback logs the reported
        // outcome; older versions use the synchronous removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {

                @Override
                public void onReceiveValue(Boolean value) {
                    Log.d(TAG, "onReceiveValue: clear cookie in Lollipop ok?=>" + value);
                }
            });
        } else {
            cookieManager.removeAllCookie();
            Log.d(TAG, "clear cookie under Lollipop");
        }

    }

    /**
     * 清除缓存容器、数据库
     */
    @JavascriptInterface
    public void clearWebCache() {

        WebStorage.getInstance().deleteAllData();
    }

    @JavascriptInterface
    public void showToast(final String message) { // must be final
        deliver.post(new Runnable() {
            @Override
            public void run() {
                // The application context is used for the toast, so it does not depend on the
                // activity staying in front.
                Toast.makeText(mActy.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });

    }
    /**
     * 退出app
     */
    @JavascriptInterface
    public void  exitApp(){
        mActy.finish();
    }


    /**
     *
     * 显示信息
     * @param message
     */
    @JavascriptInterface
    public void showAlertDialog(final String message) {
        // Like showToast: the dialog is built on the UI thread, not on the JavaScript thread.
        deliver.post(new Runnable() {
            @Override
            public void run() {
                // The dialog needs the activity itself as its context, not the application
                // context.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActy);
                builder.setTitle("系统信息");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The dialog cannot be cancelled by back or by an outside tap, so only the OK
                // button closes it.
                builder.setCancelable(false);
                builder.create();
                builder.show();
            }
        });
    }


    /**
     * 扫二维码
     */
    @JavascriptInterface
    public void  scanQR(){
        int checkCameraPermission = ContextCompat.checkSelfPermission(mActy, Manifest.permission.CAMERA);

        if (checkCameraPermission != PackageManager.PERMISSION_GRANTED) {
            // 请求相机权限
            if (mFragment != null) {
                // The fragment's own request is used so that onRequestPermissionsResult is
                // delivered to the fragment rather than only to the activity.
                mFragment.requestPermissions(
                        new String[]{Manifest.permission.CAMERA}, SCAN_QR);
            } else {
                ActivityCompat.requestPermissions(mActy, new String[]{android.Manifest.permission.CAMERA}, SCAN_QR);
            }
        }else {
            // The permission is already granted, so the scanner opens at once and no permission
            // result follows.
            directToScanQrCodePage();
        }
    }
    @JavascriptInterface
    public void scanFace(){
        int checkCameraPermission = ContextCompat.checkSelfPermission(mActy, Manifest.permission.CAMERA);

        if (checkCameraPermission != PackageManager.PERMISSION_GRANTED) {
            // 请求相机权限
            if (mFragment != null) {
                mFragment.requestPermissions(
                        new String[]{Manifest.permission.CAMERA}, SCAN_FACE);
            } else {
                ActivityCompat.requestPermissions(mActy, new String[]{android.Manifest.permission.CAMERA}, SCAN_FACE);
            }
        }else {
            directToScanFacePage();
        }
    }

    public void directToScanFacePage() {
        Intent itn = new Intent(mActy, FaceDetectBySingleCameraArcSoftActivity.class);
        // The fragment is preferred so that onActivityResult with SCAN_FACE reaches it; otherwise
        // the activity receives the result.
        if(mFragment!=null){
            mFragment.startActivityForResult(itn, SCAN_FACE);
        }else if(mActy!=null){
            mActy.startActivityForResult(itn,SCAN_FACE);
        }
    }

    public void directToScanQrCodePage() {
        Intent itn = new Intent(mActy, ScanQr2Activity.class);
        // Same routing as the face page, with SCAN_QR as the request code.
        if(mFragment!=null){
            mFragment.startActivityForResult(itn, SCAN_QR);
        }else if(mActy!=null){
            mActy.startActivityForResult(itn,SCAN_QR);
        }
    }
}
