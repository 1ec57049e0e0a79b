/*
 * Applies AgentWeb's default WebView settings and logs the view's layer type. Any download
 * listener passed in is replaced with AgentWeb's default download implementation, which uses the
 * inherited AgentWeb's permission interceptor.
 */
package com.smart.custom;

import android.app.Activity;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.just.agentweb.AbsAgentWebSettings;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.IAgentWebSettings;
import com.just.agentweb.WebListenerManager;
import com.just.agentweb.download.DefaultDownloadImpl;

public class CustomSettings extends AbsAgentWebSettings {

    private static final String TAG = "CustomSettings";
    @Override
    public IAgentWebSettings toSetting(WebView webView) {
        super.toSetting(webView);
        Log.i(TAG, "toSetting: layer type=" + webView.getLayerType());
        return this;
    }

    @Override
    public WebListenerManager setDownloader(WebView webView, DownloadListener downloadListener) {
        // The incoming listener is ignored; the WebView's context must be an Activity or the cast
        // throws, and the inherited mAgentWeb must be set when this runs.
        return super.setDownloader(webView, DefaultDownloadImpl.create((Activity) webView.getContext(),
                webView,
                null /*download*/, null /*callback*/,
                mAgentWeb.getPermissionInterceptor()));
    }

    @Override
    protected void bindAgentWebSupport(AgentWeb agentWeb) {
    }
}
