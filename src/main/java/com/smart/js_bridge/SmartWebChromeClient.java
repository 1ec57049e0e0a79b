/*
 * Passes every WebChromeClient callback straight to InjectedChromeClient, using the name and class
 * given to the constructor. Only onJsPrompt adds behavior: it logs the prompt message before
 * handing it on.
 */
package com.smart.js_bridge;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

public class SmartWebChromeClient extends InjectedChromeClient
{

    private static final String TAG = "SmartWebChromeClient";

    public SmartWebChromeClient(String injectedName, Class injectedCls)
    {
        super(injectedName, injectedCls);
    }

    @Override
    public boolean onJsAlert(WebView view, String url,
                             String message, JsResult result){
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Log.d(TAG, "onJsPrompt: msg=" + message);
        // Concatenating with an empty string turns a null message into the text "null", so the
        // parent never receives a null message.
        return super.onJsPrompt(view, url, ""+message, defaultValue, result);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

}
