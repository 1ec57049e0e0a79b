/*
 * Hosts a web page in an X5 WebView and links it to native device features. onCreateView builds
 * the view and the PlatformHelper, then initWebView, which sets up the WebView, its clients and
 * every JavaScript module, before the first URL loads. Native results reach the page as script,
 * either through prompt answers in MyWebChromeClient or through onActivityResult. onStart checks
 * camera, phone and location permissions and then activates the face engine. Activation runs on
 * GlobalScope coroutines that are not tied to the fragment's lifecycle.
 */
package com.smart.webplatform

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.arcsoft.face.ActiveFileInfo
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.apkfuns.jsbridge.JsBridge
import com.smart.B39.B39BizRepo
import com.smart.B39.B39JsBridge
import com.smart.ServerParams
import com.smart.custom.DWebViewForX5
import com.smart.card.nonet.CardOperatorJsBridge
import com.smart.js_bridge.BankBizBridge
import com.smart.js_bridge.CardRwerJSBridge
import com.smart.js_bridge.CryptoOperator
import com.smart.prepose.BizParamsConst
import com.smart.prepose.PrePoseBiz
import com.smart.utils.PreferenceUtils
import com.smart.utils.SystemUtil
import com.smart.js_bridge.PlatformHelper
import com.smart.js_bridge.TinyWisdomBizBridge
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class WebPageFragment : Fragment() {

    /**
     * Set from the WebView in onPause, so it holds the last page shown before the fragment left
     * the foreground.
     */
    var currentUrl: String? = null

    lateinit var platformHelper: PlatformHelper

    lateinit var webView: DWebViewForX5

    /** The page's JsModules, reached through the chrome client's prompt. */
    lateinit var jsBridge: JsBridge

    val TAG = "WebPageFragment"

    /**
     * Every one of these must be granted before the face engine is activated, and all of them are
     * requested together under SCAN_FACE.
     */
    private val NEEDED_PERMISSIONS = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    var faceEngine = FaceEngine()

    /**
     * The host_url string resource wins over the "key_url" argument, which is read only when the
     * resource is empty. In that case a missing argument bundle or key throws. platformHelper must
     * be assigned before initWebView, which registers it on the page.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val mView = inflater.inflate(R.layout.frag_web_page, container, false)

        webView = mView.findViewById(R.id.webview_detail)!!

        platformHelper = PlatformHelper(this)
        initWebView()

        var url = getString(R.string.host_url)
        if (TextUtils.isEmpty(url)) {
            url = arguments!!.getString("key_url")!!
        }

        webView.loadUrl(url)

        return mView
    }

    /**
     * This runs on every start, so a denied permission is asked for again each time the fragment
     * comes back.
     */
    override fun onStart() {
        super.onStart()

        val allowFacePermission = checkFacePermission()
        if (allowFacePermission) {
            activeFaceEngine()
        } else {
            requestPermissions(NEEDED_PERMISSIONS, PlatformHelper.SCAN_FACE)
        }

    }

    /**
     * Only the first grant result is read. A denial does nothing, and a request code other than
     * SCAN_QR or SCAN_FACE is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PlatformHelper.SCAN_QR) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                platformHelper.directToScanQrCodePage()
                return
            }
        }

        if (requestCode == PlatformHelper.SCAN_FACE) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                activeFaceEngine()
                return
            }
        }
    }

    /**
     * Each bridge is registered here, before loadUrl, so the first page already finds
     * "tinyWisdomBiz", "platform" and the prompt modules.
     */
    fun initWebView() {
        val ws = webView.settings
        ws.loadWithOverviewMode = false
        ws.saveFormData = true
        ws.setSupportZoom(true)
        ws.setBuiltInZoomControls(true)
        ws.displayZoomControls = false
        ws.setAppCacheEnabled(true)
        ws.setCacheMode(WebSettings.LOAD_DEFAULT)
        ws.useWideViewPort = true
        webView.setInitialScale(100)
        ws.javaScriptEnabled = true
        ws.blockNetworkImage = false
        ws.domStorageEnabled = true
        ws.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        ws.setSupportMultipleWindows(true)
        ws.savePassword = false
        webView.setWebViewClient(MyWebClient())
        webView.addJavascriptObject(TinyWisdomBizBridge(), "tinyWisdomBiz")
        //注入给前端js使用
        webView.addJavascriptInterface(platformHelper, "platform")
        webView.setWebChromeClient(MyWebChromeClient())
        // Scripts that the modules send back to the page go through evaluateJavascript.
        jsBridge = JsBridge { script -> webView.evaluateJavascript(script, null) }
        val card = CardRwerJSBridge()
        card.init(requireActivity())
        val cardOperator = CardOperatorJsBridge()
        cardOperator.init(requireActivity())
        // The terminal id, as registration sends it: characters 4 to 11 of the CPU serial.
        val terminalId = SystemUtil.getCPUSerial().substring(4, 12).uppercase()
        // The front-server connection, when its address has been set.
        val prepose = PrePoseBiz()
        val frontServerIp = PreferenceUtils.getString(activity, ServerParams.FRONT_SERVER_IP.name, "")
        // With no front-server IP saved, prepose is still given to B39 and the module loader, but
        // its socket is never opened.
        if (!TextUtils.isEmpty(frontServerIp)) {
            prepose.setIp(frontServerIp)
            // A stored port wins over the default of 10001.
            prepose.setPort(PreferenceUtils.getInt(activity, ServerParams.FRONT_SERVER_PORT.name, 10001))
            prepose.setDeviceId(terminalId)
            prepose.openSocket()
        }
        val b39 = B39JsBridge()
        // Two separate init overloads are called: the first gives the server host and the second
        // gives the repository.
        b39.init(PreferenceUtils.getString(activity, ServerParams.SERVER_HOST_URL.name, "http://192.168.70.99"))
        b39.init(B39BizRepo())
        b39.setPreposeOperator(prepose)
        val bank = BankBizBridge()
        bank.init(PreferenceUtils.getString(activity, ServerParams.LOAD_SERVER_IP.name, ""),
            PreferenceUtils.getInt(activity, ServerParams.LOAD_SERVER_PORT.name, 12345),
            terminalId)
        // The saved limit is passed in fen, and it is 0 when none is saved.
        bank.setWalletMaxLimitInFen(PreferenceUtils.getInt(activity, BizParamsConst.WALLET_MAX_LIMIT.name, 0))
        jsBridge.loadModule(activity, CryptoOperator(), prepose, card, cardOperator, b39, bank)

        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 1: never load plain-HTTP content into a secure page
            ws.setMixedContentMode(1)
        }
        // Held at 100 so that the system font size does not rescale the page.
        ws.textZoom = 100

    }

    override fun onPause() {
        super.onPause()

        currentUrl = webView.url

    }

    /**
     * Only RESULT_OK is handled, and then data must not be null. A QR result is quoted into a JS
     * string literal, so "a\"b" becomes getQrInfo("a\"b"). A face result is pasted in as it is, so
     * it must already be a valid JS expression. Any other request code yields the text "unknown",
     * which is still evaluated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == Activity.RESULT_OK){
            val infoStr = data!!.getStringExtra("result_string")
            Log.d(TAG,"infoStr==>$infoStr")
            val script = when (requestCode) {
                PlatformHelper.SCAN_QR -> {
                    "javascript:getQrInfo(${JSONObject.quote(infoStr.toString())})"
                }
                PlatformHelper.SCAN_FACE -> {
                    "javascript:getFaceInfo($infoStr)"
                }
                else -> {
                    "unknown"
                }
            }

            // The script runs 300 ms later on the main thread. webView is read when that delay
            // ends, not when the result arrives.
            GlobalScope.launch(Dispatchers.Main) {
                delay(300)
                Log.d(TAG, "start write info to front end=$script")
                webView.evaluateJavascript(
                    script,
                    ValueCallback<String> {
                        Log.d(TAG, "script has written,it=$it")
                    })
            }
        }
    }

    /**
     * If getActiveFileInfo returns MOK, the engine counts as active and no network activation is
     * tried.
     */
    private fun activeFaceEngine() {

        var activeFileInfo: ActiveFileInfo = ActiveFileInfo()
        val res: Int = faceEngine.getActiveFileInfo(activity as Context?, activeFileInfo)
        if (res == ErrorInfo.MOK) {
            Log.i(TAG, "has already active,info=$activeFileInfo")
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            activeOnLine()
        }

    }

    /**
     * Returns at once: the activeOnline call runs in a separate GlobalScope coroutine on the IO
     * dispatcher, and its result code is only logged on the main thread.
     */
    suspend fun activeOnLine() {
        Log.d(TAG, "start activeOnLine")
        val APP_ID = "YOUR_APP_ID"
        val SDK_KEY = "YOUR_SDK_KEY"

        GlobalScope.launch(Dispatchers.IO) {
            val activeCode: Int =
                faceEngine.activeOnline(activity as Context?, APP_ID, SDK_KEY)
            withContext(Dispatchers.Main) {
                val errorMsg: String =
                    when (activeCode) {
                        ErrorInfo.MOK -> {
                            "faceEngine activeOnline OK"
                        }
                        ErrorInfo.MERR_ASF_ALREADY_ACTIVATED -> {
                            "faceEngine activeOnline Already ACTIVATED"
                        }
                        else -> {
                            "active failed,code=$activeCode"
                        }
                    }
                Log.d(TAG, "active result=$errorMsg")
            }
        }
    }

    /**
     * Returns false when the fragment has no activity. "and" does not short-circuit, so every
     * permission is checked, and the result is true only if all three are granted.
     */
    private fun checkFacePermission(): Boolean {
        if (activity !is Context) {
            return false
        }
        val context = activity as Context
        var allGranted = true
        for (neededPermission in NEEDED_PERMISSIONS) {
            allGranted =
                allGranted and (ContextCompat.checkSelfPermission(
                    context,
                    neededPermission
                ) == PackageManager.PERMISSION_GRANTED)
        }

        return if (allGranted) {
            true
        } else {
            false
        }
    }

    /**
     * Page prompt() calls are routed to jsBridge. Alerts and confirms are only logged and then
     * given the default handling.
     */
    inner class MyWebChromeClient : WebChromeClient() {
        override fun onJsPrompt(
            p0: WebView?,
            url: String?,
            message: String?,
            defValue: String?,
            p4: JsPromptResult?
        ): Boolean {
            Log.d("MyWebChromeClient", "onJsPrompt")
            // When the bridge returns an answer, the prompt is confirmed with it, and that answer
            // becomes prompt()'s return value in the page. A null answer falls back to the default
            // prompt behaviour.
            val answer = jsBridge.callJsPrompt(message)
            if (answer != null) {
                p4?.confirm(answer)
                return true
            }
            return super.onJsPrompt(p0, url, message, defValue, p4)
        }

        override fun onJsAlert(p0: WebView?, p1: String?, p2: String?, p3: JsResult?)
                : Boolean {
            Log.d("MyWebChromeClient", "onJsAlert ")
            return super.onJsAlert(p0, p1, p2, p3)
        }

        override fun onJsConfirm(p0: WebView?, p1: String?, p2: String?, p3: JsResult?)
                : Boolean {
            Log.d("MyWebChromeClient", "onJsConfirm ")
            return super.onJsConfirm(p0, p1, p2, p3)
        }

    }

    inner class MyWebClient : WebViewClient() {

        /**
         * Hides the fragment's TAG, so logs from this client are tagged separately.
         */
        val TAG = "MyWebClient"

        override fun onPageStarted(p0: WebView?, p1: String?, p2: Bitmap?) {
            super.onPageStarted(p0, p1, p2)
            Log.d(TAG, "start load page,url=$p1")
        }

        override fun onReceivedError(
            view: WebView?,
            req: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, req, error)
            // error is force-unwrapped, so a null error throws here.
            Log.d(TAG, "onReceivedError ,error=${error!!.description}")
        }

        override fun onPageFinished(p0: WebView?, p1: String?) {
            super.onPageFinished(p0, p1)
            // The bridge script is injected again after every page finishes, so a page reached by
            // navigation also gets the modules.
            p0?.evaluateJavascript(jsBridge.injectScript, null)
        }

        override fun onReceivedError(p0: WebView?, p1: Int, p2: String?, p3: String?) {
            super.onReceivedError(p0, p1, p2, p3)
            Log.d(TAG, "onReceivedError ,p2=$p2 + ,p3=$p3")
        }

        override fun onReceivedHttpError(
            p0: WebView?,
            p1: WebResourceRequest?,
            p2: WebResourceResponse?
        ) {
            super.onReceivedHttpError(p0, p1, p2)
            // The response is force-unwrapped, so a null response throws here.
            Log.d(TAG, "onReceivedHttpError ,p2=${p2!!.reasonPhrase}")
        }

        /**
         * Every SSL error is cancelled without calling super, so a page with a certificate problem
         * never loads.
         */
        override fun onReceivedSslError(p0: WebView?, p1: SslErrorHandler?, p2: SslError?) {
            p1?.cancel()
        }
    }

}
