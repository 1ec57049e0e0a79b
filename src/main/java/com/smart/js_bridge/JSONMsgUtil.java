/*
 * Builds the JSON strings handed back to callers, each with resultCode and resultMessage and, for
 * one success form, a data field. It also parses a flat JSON object into a string map with Gson.
 */
package com.smart.js_bridge;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 给借口传递string类型的json数据返回的数据都封装成这个
 *    1,判断是返回的数据,2,包含那些自定义错误信息
 *
 */

public class JSONMsgUtil {
    /**
     * Four negative codes, -1, -2, -4 and -8, each a distinct power of two.
     */
    public static final int CONNECT_SERVER_FAILED = -1;
    public static final int PARAMS_EMPTY_OR_NOT_MATCH_REGEX = -2;
    public static final int JSON_PARSE_ERROR = -4;
    public static final int SERVER_RETURN_FAILED_MSG = -8;


    public static final String SUCCESS_CODE = "0000";
    public static final String FAILED_CODE = "0001";



    /**
     * Passes error code 1, so resultCode is written as the number 1, not as the string FAILED_CODE
     * "0001".
     */
    public static String getErrorRespJson(String errorDesc){
        return getErrorRespJson(1,errorDesc);
    }

    /**
     * The code is written as a JSON number, e.g. (-4, "bad") gives
     * {"resultCode":-4,"resultMessage":"bad"}, while the success builders write the string "0000".
     */
    public static String getErrorRespJson(int errorCode, String errorDesc){
        Gson gson =new Gson();
        JsonObject dataJson=new JsonObject();

        dataJson.addProperty("resultCode",errorCode);
        dataJson.addProperty("resultMessage",errorDesc);
        return gson.toJson(dataJson);

    }


    public static String getSuccessRespJson(String desc){
       Gson gson =new Gson();
        JsonObject dataJson=new JsonObject();
        //自定义固定的服务器返回正常值.
        dataJson.addProperty("resultCode",SUCCESS_CODE);
        dataJson.addProperty("resultMessage",desc);
        return gson.toJson(dataJson);
    }

    public static String getSuccessRespJson(String desc,String dataStr){
       Gson gson =new Gson();
        JsonObject dataJson=new JsonObject();
        //自定义固定的服务器返回正常值.
        dataJson.addProperty("resultCode",SUCCESS_CODE);
        dataJson.addProperty("resultMessage",desc);
        // The data is added as a string property, so a JSON text passed here is escaped inside a
        // string rather than nested as an object.
        dataJson.addProperty("data",dataStr);
        return gson.toJson(dataJson);
    }

    public static Map<String,String> parseJsonToMap(String jsonStr){
        Gson gson =new Gson();
        // The anonymous TypeToken subclass keeps the generic Map<String, String> type, which Gson
        // needs to build the map.
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        // A null or empty input gives a null map, and a nested object or array as a value makes
        // Gson throw.
        Map<String, String> params= gson.fromJson(jsonStr,type);
        return params;
    }

}
