/*
 * Turns a JSON object of payment fields into an ordered map, joins the map into one parameter
 * string, and passes a finished string to the bank SDK together with the Activity stored by init.
 * init must run before sendPayReq, because the pay call passes that Activity. Nothing in this
 * class calls getMD5, so the caller chooses which bytes to sign and where the digest goes. Each
 * SDK result is turned into exactly one listener call.
 */
package com.smart.bank.ccb;

import android.app.Activity;

import com.ccb.pay.CcbPayService;
import com.smart.bank.PayResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 建行支付：由JSON参数生成"键=值&…"的支付串，MD5签名后交给银行支付服务
 */
public class CCBPayOperator {
    private Activity activity;

    public void init(Activity activity) {
        this.activity = activity;
    }

    /** The JSON object's fields, in their order. */
    public Map<String, String> initParamsMap(String json) {
        // A LinkedHashMap keeps the keys in the order they were put, so the string built later
        // follows the order the JSON iterator gave.
        Map<String, String> params = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString returns non-string values, such as numbers, as their text, so every
                // value in the map is a string.
                params.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            // Malformed JSON is rethrown unchecked, so callers get no partial map.
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    public String generatePayParamsStr(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The '&' goes only between pairs, and nothing is URL-encoded. For example, {a=1, b=2}
            // gives "a=1&b=2", and an empty map gives "".
            builder.append(builder.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    /** The lower-case hex MD5 digest. */
    public String getMD5(byte[] data) {
        try {
            // Signum 1 makes the digest a positive number. %032x puts back the leading zeros that
            // BigInteger drops, so a digest that starts with byte 0x0f still gives 32 hex
            // characters.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public void sendPayReq(String payParams, final PayResultListener listener) {
        // The Activity comes from init. The callback maps the SDK's boolean to one of the two
        // listener methods and passes the SDK message on failure.
        CcbPayService.pay(activity, payParams, new CcbPayService.Callback() {
            @Override
            public void onResult(boolean paid, String message) {
                if (paid) {
                    listener.onPaySuccess();
                } else {
                    listener.onPayFailed(message);
                }
            }
        });
    }
}
