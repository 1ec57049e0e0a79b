/*
 * Static actions that a page can trigger: a modal alert dialog, a long toast, and closing the host
 * screen. Each method takes the WebView as its first argument and uses only that view's Context to
 * build the dialog or toast or to find the Activity. None of them keeps state between calls.
 */
package com.smart.js_bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class SystemOperator
{
    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public static void showAlertDialog(WebView webView, String param)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
        builder.setTitle("系统信息");
        builder.setMessage(param);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        // Without cancel, the back key and outside taps cannot close the dialog, so the OK button
        // is the only way to dismiss it.
        builder.setCancelable(false); /* disable back key press */
        builder.create();
        builder.show();
    }

    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public static void showToast(WebView webView, String msg)
    {
        Log.d("SystemOperator", "showToast: ");
        // The message is shown with the long duration; msg is passed as given, including when
        // empty.
        Toast.makeText(webView.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public static void exitApp(WebView webView, String msg)
    {
        Context context = webView.getContext();
        // Finishing needs an Activity; if the view's Context is anything else, such as a wrapped
        // context, the call does nothing.
        if(context instanceof Activity){
            ((Activity)context).finish();
        }
    }

}
