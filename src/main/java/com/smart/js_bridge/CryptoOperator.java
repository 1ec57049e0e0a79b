/*
 * Offers encryption and decryption to web pages as the "crypto" JsBridge module, delegating to a
 * SmartCrypto set in the constructor. Each call parses a JSON request with dataString, an optional
 * keyString and a required algorithmNum. When no key is given it falls back to DEFAULT_KEY. On
 * success only the resulting string goes to the success callback. Parsing or cipher failures are
 * collected into a JsonObject with resultCode "0001" and the exception message, which goes to the
 * error callback.
 */
package com.smart.js_bridge;

import android.util.Log;

import com.apkfuns.jsbridge.module.JBCallback;
import com.apkfuns.jsbridge.module.JSBridgeMethod;
import com.apkfuns.jsbridge.module.JsModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.smart.encrypt.SmartCrypto;
import com.smart.webplatform.R;
import com.smart.webplatform.WebPlatformApp;

import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : h5加解密处理
 * </pre>
 */

public class CryptoOperator extends JsModule {

    /**
     * Field names shared by requests and replies.
     */
    public static final String ALGORITHM_NUM = "algorithmNum";
    public static final String DATA_STR = "dataString";
    public static final String KEY_STR = "keyString";

    private static final String TAG = "CryptoOperator";

    /**
     * Key used whenever the request has no keyString.
     */
    private static final String DEFAULT_KEY = "98761234";

    private SmartCrypto crypto;

    public CryptoOperator() {
        crypto = new SmartCrypto();
    }

    /**
     * Uses the given SmartCrypto instead of creating a new one.
     */
    public CryptoOperator(SmartCrypto crypto) {
        this.crypto = crypto;
    }

    @JSBridgeMethod
    public void encrypt(String json, JBCallback SuccessCb, JBCallback errCb) {
        String resultCode = "0001", resultMessage;

        JsonObject jsonObject = new JsonObject();
        final Gson gson = new Gson();
        try {
            Log.d(TAG, "encrypt: start");

            JSONObject request = new JSONObject(json);
            // Presence is a substring test on the JSON text; a missing dataString is thrown as a
            // JSONException so that it shares the error path below.
            if (!request.toString().contains(DATA_STR)) throw new JSONException("data str is empty ");

            String dataStr = request.getString(DATA_STR);
            String keyStr = DEFAULT_KEY;
            if (request.toString().contains(KEY_STR)) {
                keyStr = request.getString(KEY_STR);
            }
            // algorithmNum is required: getInt throws JSONException when it is missing or not a
            // number, which ends in an error reply.
            int algorithmNum = request.getInt(ALGORITHM_NUM);
            String resEncryptMsg = crypto.encrypt(algorithmNum, keyStr, dataStr);
            Log.d(TAG, "encrypt: end,encryptedStr=" + resEncryptMsg);
            resultCode = "0000";
            resultMessage = WebPlatformApp.getInstance().getString(R.string.success);
            // Whitespace is trimmed from both ends of the ciphertext before it is returned.
            jsonObject.addProperty(DATA_STR, resEncryptMsg.trim());
        } catch (JSONException je) {
            resultMessage = je.getMessage();
            je.printStackTrace();
        } catch (BadPaddingException | UnsupportedEncodingException | IllegalBlockSizeException e) {
            resultMessage = e.getMessage();
            e.printStackTrace();
        }
        jsonObject.addProperty("resultCode", resultCode);
        jsonObject.addProperty("resultMessage", resultMessage);
        Log.d(TAG, "encrypt(callback) : resp=" + gson.toJson(jsonObject));
        // Success hands the page the bare string, not the JSON envelope; failure sends the whole
        // JsonObject with resultCode and resultMessage.
        if (resultCode.equals("0000")) {
            SuccessCb.apply(jsonObject.get(DATA_STR).getAsString());
        } else {
            errCb.apply(jsonObject);
        }
    }

    @JSBridgeMethod
    public void decrypt(String json, JBCallback SuccessCb, JBCallback errCb) {
        String resultCode = "0001", resultMessage = null;
        JsonObject jsonObject = new JsonObject();
        try {
            // Unlike encrypt, this checks the raw input for dataString before parsing, so any text
            // lacking it fails here with the same message.
            if (!json.toString().contains(DATA_STR)) throw new JSONException("data str is empty ");

            JSONObject request = new JSONObject(json);
            String dataStr = request.getString(DATA_STR);

            String keyStr = DEFAULT_KEY;
            if (request.toString().contains(KEY_STR)) {
                keyStr = request.getString(KEY_STR);
            }
            int algorithmNum = request.getInt(ALGORITHM_NUM);
            String resDecryptMsg = crypto.decrypt(algorithmNum, keyStr, dataStr);
            resultCode = "0000";
            resultMessage = WebPlatformApp.getInstance().getString(R.string.success);
            jsonObject.addProperty("dataString", resDecryptMsg);
        } catch (JSONException je) {
            resultMessage = je.getMessage();
            je.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            resultMessage = e.getMessage();
            e.printStackTrace();
        }
        jsonObject.addProperty("resultCode", resultCode);
        jsonObject.addProperty("resultMessage", resultMessage);
        if (resultCode.equals("0000")) {
            SuccessCb.apply(jsonObject.get(DATA_STR).getAsString());
        } else {
            errCb.apply(jsonObject);
        }
    }

    @Override
    public String getModuleName() {
        return "crypto";
    }
}
