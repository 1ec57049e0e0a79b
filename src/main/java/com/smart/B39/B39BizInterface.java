/*
 * Retrofit declaration of the business server calls. Each call returns a String body except
 * postJson, which returns a JsonObject and so needs the Gson converter. Fixed paths have no
 * leading slash, so they resolve under the base URL's path. The @Url methods take a relative path
 * or an absolute URL chosen by the caller.
 */
package com.smart.B39;

import com.google.gson.JsonObject;

import java.util.HashMap;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * @Desc 业务服务器接口
 */

@SuppressWarnings("Annotator")
public interface B39BizInterface {

    /**
     * Header name under which callers pass their token or, for the function query, a JSON string.
     */
    String USER_INFO = "userInfo";

    @POST("rest/services/irp/login/getKey")
    Call<String> getLoginKey();

    @POST("rest/services/irp/login/newLogin")
    Call<String> newLogin(@Body RequestBody body);

    @POST("rest/services/irp/v1.0/smart_eyes_0308b39/cardLimitUpdate")
    Call<String> modifyLimit(@Header(USER_INFO) String eyesToken, @Body RequestBody body);

    @POST
    Call<String> post(@Url String url, @Body RequestBody body);

    /**
     * Asks the server to close the connection after this exchange instead of keeping it for reuse.
     */
    @Headers("Connection:close")
    @POST
    Call<JsonObject> postJson(@Url String url, @Body RequestBody body);

    @POST
    Call<String> postWithUserInfo(@Url String url, @Header(USER_INFO) String token, @Body RequestBody body);


    /**
     * Map entries are appended as query parameters; for example {ryid=7} adds ?ryid=7 to url.
     */
    @GET
    Call<String> get(@Header(USER_INFO) String token, @Url String url, @QueryMap HashMap<String, Object> params);


    @POST("rest/services/irp/v1.0/smart8900/updateKhxe")
    Call<String> modifyLimitNew(@Header(USER_INFO) String eyesToken, @Body RequestBody body);

    @POST("rest/services/irp/v1.0/smart_eyes_0308b39/cardPasswordUpdate")
    Call<String> modifyPwd(@Header(USER_INFO) String eyesToken, @Body RequestBody body);



    @POST("rest/services/irp/v1.0/smart8900f/addJfAccout")
    Call<String> addRenewPayRecord(@Header(USER_INFO) String eyesToken, @Body RequestBody body);

    @GET("ibus-dev/services/v0.1/bankCardInfo/{personID}")
    Call<String> queryBankInfo(@Header(USER_INFO) String eyesToken, @Path("personID") String personID);


    @POST("rest/services/irp/SMART_EYES_8907/getYhxx")
    Call<String> queryBankInfoByPost(@Header(USER_INFO) String eyesToken, @Body RequestBody body);

}
