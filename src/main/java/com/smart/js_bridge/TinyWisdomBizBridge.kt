/*
 * Exposes a JavaScript-callable upload to a WebView through DSBridge. uploadFaceImageAsFormByPost
 * reads url, ryid and a local file path from a JSON string or a JSONObject. It then builds a
 * multipart form with the id and the file and posts it through HttpOperator. The handler receives
 * the response body as a JSON string, or it is completed with no value when the request fails.
 */
package com.smart.js_bridge

import android.util.Log
import android.webkit.JavascriptInterface
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.smart.biz.HttpOperator
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import wendu.dsbridge.CompletionHandler

/**
 * 智能精灵业务bridge
 */
class TinyWisdomBizBridge {
    companion object {
        private var TAG = "TinyWisdomBizBridge"
    }

    internal var operator = HttpOperator()

    @JavascriptInterface
    fun uploadFaceImageAsFormByPost(params: Any, handler: CompletionHandler<String>) {
        val gson = Gson()

        Log.d(TAG, "uploadFaceImageAsFormByPost: start")

        var pObject: JsonObject
        // Any other parameter type returns without calling the handler, so the JavaScript side
        // gets no completion.
        when (params) {
            is String -> pObject = gson.fromJson(params, JsonObject::class.java)
            is JSONObject -> {
                pObject = gson.fromJson(params.toString(), JsonObject::class.java)
            }
            else -> {
                Log.d(TAG, "uploadFaceImageAsFormByPost: params type is=" + params.javaClass.name)
                return
            }
        }

        Log.d(TAG, "uploadFaceImageAsFormByPost: start get params")
        // A missing url, ryid or file key makes get return null, and the asString call then
        // throws.
        val url = pObject.get("url").asString
        val ryid = pObject.get("ryid").asString

        var builder: MultipartBody.Builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)

        val file = File(pObject.get("file").asString)

        if (url != null && ryid != null) {
            // The file is read only when the body is written, so an unreadable path shows up in
            // onFailure rather than here.
            val body = RequestBody.create(MediaType.parse("multipart/form-data"), file)

            builder.addFormDataPart("ryid", ryid)
            builder.addFormDataPart("smt_ryzpl", file.name, body)
            // Only the parts are kept, because the multipart endpoint builds its own form around
            // them.
            val parts: MutableList<MultipartBody.Part> = builder.build().parts()

            operator.postFileAsForm(url, object : Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    // body() is null for non-2xx statuses, and Gson turns that into the string
                    // null.
                    val resp = gson.toJson(response.body())
                    Log.d("uploadFaceImage", "resp=$resp")
                    handler.complete(resp)
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    handler.complete()
                }
            }, parts)
        } else {
            handler.complete()
        }
    }
}
