/*
 * Wraps a Retrofit service for multipart uploads and blocking GET requests, all sent through one
 * shared OkHttp client. Each HttpOperator builds its BaseRetrofit proxy at construction from a
 * builder wired to OKHttpHolder.OK_HTTP_CLIENT, so every instance uses the same connection
 * settings. OKHttpHolder assembles that client when it is first touched. It adds the queued
 * interceptors, then a logging interceptor whose level follows the debug build flag, and then it
 * sets the timeouts. The client is built during object initialization, so later changes to level
 * have no effect.
 */
package com.smart.biz

import android.util.Log
import com.smart.http.BaseRetrofit
import com.smart.nativepage.TrustAllCerts
import com.smart.webplatform.BuildConfig
import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class HttpOperator {

    var retrofit: BaseRetrofit = getRetrofitBuilder().baseUrl("https://192.168.0.101").build().create(BaseRetrofit::class.java)

    private fun getRetrofitBuilder(): Retrofit.Builder {
        // Scalars is registered before Gson, so String and primitive bodies are handled as plain
        // text, and other types such as JsonObject fall through to Gson.
        return Retrofit.Builder()
            .client(OKHttpHolder.OK_HTTP_CLIENT)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
    }

    fun postFileAsForm(url: String, callback: Callback<JsonObject>, parts:List<MultipartBody.Part>) {
        val call = retrofit.sendPartsByPost(url, parts)
        // Returns at once. On Android, Retrofit delivers the callback later on the main thread.
        call.enqueue(callback)
    }

    /**
     * Blocks the calling thread until the response arrives, so it must not run on the main thread.
     * HTTP error statuses still come back as a Response, while network failures throw IOException.
     */
    @Throws(IOException::class)
    fun sendGetReqSync(url: String, params: HashMap<String, Any>): Response<JsonObject> {
        val call = retrofit.get(url, params)
        return call.execute()
    }



    object OKHttpHolder {
        /**
         * Connect timeout in seconds. Reads and writes allow 60 seconds each.
         */
        private var TIME_OUT = 20
        private val INTERCEPTORS = ArrayList<Interceptor>()
        private val BUILDER = OkHttpClient.Builder()
        internal var level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        val OK_HTTP_CLIENT: OkHttpClient = addInterceptor()
            .connectTimeout(TIME_OUT.toLong(), TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .build()

        private fun addInterceptor(): OkHttpClient.Builder {
            if (INTERCEPTORS.isNotEmpty()) {
                for (interceptor in INTERCEPTORS) {
                    BUILDER.addInterceptor(interceptor)
                }
            }
            // At BODY level, every header and body line goes to logcat under the HttpLogger tag
            // with a ==== prefix.
            val loggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    Log.d("HttpLogger", "====$message")
                }
            })
            loggingInterceptor.level = level
            // This is added after the custom interceptors, so it logs each request as those
            // interceptors leave it.
            BUILDER.addInterceptor(loggingInterceptor)
            BUILDER.sslSocketFactory(TrustAllCerts.createSSLSocketFactory(), TrustAllCerts())
            BUILDER.hostnameVerifier(TrustAllCerts.TrustAllHostnameVerifier())
            return BUILDER
        }
    }
}
