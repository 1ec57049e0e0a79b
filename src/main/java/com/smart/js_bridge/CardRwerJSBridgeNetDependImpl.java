/*
 * Deprecated bridge of static WebView methods. Most of them check the fields of a JSON request,
 * call the netdepend SmartCardController singleton, and return its result string unchanged. The
 * controller calls cover Mifare sector reads and writes, card password writes, and card-presence
 * and NFC-support checks. In the methods that check fields, a missing field or an exception gives
 * the same "0001" JSON from failMsg. The last three methods work the UI instead: they show an
 * alert, show a toast, or finish the hosting Activity.
 */
package com.smart.js_bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.smart.card.netdepend.SmartCardController;
import com.smart.databean.MifareSectorDataBean;
import com.smart.databean.ResultMsg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class CardRwerJSBridgeNetDependImpl {

    /**
     * 判断是否检测到NFC卡
     *
     * @return resultCode
     */
    @JavascriptInterface
    public static String isCardExists(WebView view) {
        return SmartCardController.getInstance().isCardExists();
    }

    /**
     * 读取卡片扇区
     *
     * @param params cardSn, sectorNo, keyData, keyType
     * @return resultCode
     */
    @JavascriptInterface
    public static String readCard(WebView view, JSONObject params) {
        // Each check is a substring test on the JSON text. If a field passes it but getString or
        // getInt then throws, the catch below still returns failMsg.
        if (!params.toString().contains("cardSn")) return failMsg();
        if (!params.toString().contains("sectorNo")) return failMsg();
        if (!params.toString().contains("keyData")) return failMsg();
        if (!params.toString().contains("keyType")) return failMsg();


        try {
            String cardSn = params.getString("cardSn");
            int sectorNo = params.getInt("sectorNo");
            String keyData = params.getString("keyData");
            String keyType = params.getString("keyType");
            // The controller takes sectorNo, cardSn, keyType, keyData in that order, which differs
            // from the order of the JSON fields.
            return SmartCardController.getInstance().readInfoSector(sectorNo, cardSn, keyType, keyData);
        } catch (Exception e) {
            e.printStackTrace();
            return failMsg();
        }
    }

    /**
     * 写入卡片扇区
     *
     * @param params cardSn, sectorNo, keyData, keyType, blockBeans
     * @return resultCode
     */
    @JavascriptInterface
    public static String writeCard(WebView view, JSONObject params) {
        if (!params.toString().contains("cardSn")) return failMsg();
        if (!params.toString().contains("sectorNo")) return failMsg();
        if (!params.toString().contains("keyData")) return failMsg();
        if (!params.toString().contains("keyType")) return failMsg();
        if (!params.toString().contains("blockBeans")) return failMsg();


        try {
            String cardSn = params.getString("cardSn");
            int sectorNo = params.getInt("sectorNo");
            String keyData = params.getString("keyData");
            String keyType = params.getString("keyType");
            JSONArray blockBeans = params.getJSONArray("blockBeans");


            List<MifareSectorDataBean.BlockDataBean> blockDataBeans = new ArrayList<>();
            // Each blockBeans element needs an integer blockNum and a string blockData, and the
            // beans keep the array order. An element missing either throws, and the whole write
            // returns failMsg before the controller is called.
            for (int i = 0; i < blockBeans.length(); i++) {
                JSONObject blockBean = blockBeans.getJSONObject(i);

                int no = blockBean.getInt("blockNum");
                String data = blockBean.getString("blockData");
                MifareSectorDataBean.BlockDataBean blockDataBean = new MifareSectorDataBean.BlockDataBean();
                blockDataBean.setBlockNum(no);
                blockDataBean.setBlockData(data);
                blockDataBeans.add(blockDataBean);
            }

            return SmartCardController.getInstance().writeInfoBySectorNum(sectorNo, cardSn, keyType, keyData, blockDataBeans);
        } catch (Exception e) {
            e.printStackTrace();
            return failMsg();
        }
    }

    /**
     * 写卡片密文
     *
     * @param params cardSn, sectorNo, keyData, keyType, pinData
     * @return resultCode
     */
    @JavascriptInterface
    public static String writeCardPSW(WebView view, JSONObject params) {
        if (!params.toString().contains("cardSn")) return failMsg();
        if (!params.toString().contains("sectorNo")) return failMsg();
        if (!params.toString().contains("keyData")) return failMsg();
        if (!params.toString().contains("keyType")) return failMsg();
        if (!params.toString().contains("pinData")) return failMsg();

        try {
            String cardSn = params.getString("cardSn");
            int sectorNo = params.getInt("sectorNo");
            String keyData = params.getString("keyData");
            String keyType = params.getString("keyType");
            String pinData = params.getString("pinData");

            // pinData goes to the controller as given, and the controller's JSON result string is
            // returned directly.
            return SmartCardController.getInstance().writeCardPSW(sectorNo, cardSn, keyType, keyData, pinData);
        } catch (Exception e) {
            e.printStackTrace();
            return failMsg();
        }
    }

    @JavascriptInterface
    public static String isNFCSupport(WebView view) {
        return SmartCardController.getInstance().isNFCSupported();
    }

    @Deprecated
    @JavascriptInterface
    public static void showAlertDialog(WebView webView, String message) {
        // Builds a dialog with a fixed title and one OK button that only dismisses it; the user
        // cannot close it any other way.
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
        builder.setTitle("系统信息");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    @Deprecated
    @JavascriptInterface
    public static void showToast(WebView webView, String message) {
        Toast.makeText(webView.getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Deprecated
    @JavascriptInterface
    public static void exitApp(WebView webView) {
        Context context = webView.getContext();
        // Finishes only when the WebView's context is an Activity; for any other context nothing
        // happens.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Shared failure reply: a ResultMsg with resultCode "0001" and a fixed message, serialized by
     * Gson.
     */
    private static String failMsg() {
        ResultMsg response = new ResultMsg();
        response.setResultCode("0001");
        response.setResultMessage("失败");
        Gson gson = new Gson();
        return gson.toJson(response);
    }

}
