/*
 * Declares the Retrofit endpoints the factory calls: two post to fixed relative paths, the rest
 * take their target from a @Url argument. Each returns an RxJava Observable whose body becomes a
 * Gson JsonObject, or a raw String for getString and postTo, which relies on the scalars converter
 * being registered ahead of Gson.
 */
package com.smart.nativepage;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface B39ApiObservable {
    /**
     * Header name for every method that sends the caller's userInfo string; changing it renames
     * that header on all of them.
     */
    String USER_INFO = "userInfo";

    @POST("rest/services/irp/v1.0/smart8900/updateKhxe")
    Observable<JsonObject> modifyLimitNew(@Header(USER_INFO) String userInfo, @Body RequestBody body);

    @POST("rest/services/irp/v1.0/smart_eyes_0308b39/cardPasswordUpdate")
    Observable<JsonObject> modifyPwd(@Header(USER_INFO) String userInfo, @Body RequestBody body);

    @GET
    Observable<JsonObject> get(@Url String url, @QueryMap() HashMap<String, Object> parames);

    @GET
    Observable<String> getString(@Url String url, @QueryMap() HashMap<String, Object> parames);

    @GET
    Observable<JsonObject> get(@Header(USER_INFO) String userInfo,
                               @Url String url, @QueryMap() HashMap<String, Object> parames);

    @POST
    Observable<JsonObject> post(@Url String url, @Body RequestBody body);

    @POST
    Observable<String> postTo(@Url String url, @Body RequestBody body);

    @POST
    Observable<JsonObject> postWithHeaders(@Url String url, @HeaderMap Map<String, String> headerMap, @Body RequestBody body);

    @POST
    Observable<JsonObject> postWithUserInfo(@Url String url, @Header(USER_INFO) String userInfo, @Body RequestBody body);

}
