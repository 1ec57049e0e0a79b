/*
 * Declares the Retrofit endpoints. Each takes its full target through @Url and returns a
 * JsonObject call. Two are multipart POSTs, one built from a string map and one from prebuilt
 * parts, and the third is a GET with query parameters.
 */
package com.smart.http

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface BaseRetrofit {
    @Multipart
    @POST()
    fun sendFormByPost(@Url url:String, @PartMap requestMap : Map<String, String>) : Call<JsonObject>

    @Multipart
    @POST()
    fun sendPartsByPost(@Url url:String, @Part parts : List<MultipartBody.Part>) : Call<JsonObject>

    @GET
    fun get(@Url url:String, @QueryMap params:HashMap<String, Any>) : Call<JsonObject>

}
