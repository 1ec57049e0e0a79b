/*
 * Exposes card password checks to page scripts through a JS bridge module named cardOperator, and
 * hands the card work to the SmartCardController singleton. init must run first with the host
 * Activity, because it sets the controller and Activity that every other method uses and it calls
 * initNFC. Each bridge method parses its JSON argument into a map, validates it, calls the
 * controller, and answers through one of two callbacks with JSON built by JSONMsgUtil.
 */
package com.smart.card.nonet;

import android.app.Activity;
import android.text.TextUtils;

import com.apkfuns.jsbridge.module.JBCallback;
import com.apkfuns.jsbridge.module.JSBridgeMethod;
import com.apkfuns.jsbridge.module.JsModule;
import com.smart.js_bridge.JSONMsgUtil;
import com.smart.webplatform.R;

import java.io.IOException;
import java.util.Map;

public class CardOperatorJsBridge extends JsModule {

    SmartCardController cardController;
    Activity mActy;

    public void init(Activity acty) {
        this.mActy = acty;
        cardController = SmartCardController.getInstance();
        cardController.initNFC(mActy);
    }


    @Override
    public String getModuleName() {
        return "cardOperator";
    }

    public void startNFC() {
        cardController.startNFC();
    }

    public void stopNFC() {
        cardController.stopNFC();
    }

    public void setM1Key(String key){
        cardController.setCardAuthKey(key);
    }

    @JSBridgeMethod
    public void verifyPwd(String data, JBCallback onSuccessFunc, JBCallback onErrorFunc) {

        Map<String, String> mDataMap = JSONMsgUtil.parseJsonToMap(data);

        String errMsg = null;
        String pwd = mDataMap.get("pwd");

        // Passwords must be exactly 6 characters. An invalid one never reaches the card; the error
        // goes to onErrorFunc when it is given.
        if (TextUtils.isEmpty(pwd)) {
            errMsg = mActy.getString(R.string.params_is_empty);
        } else if (pwd.length() != 6) {
            errMsg = mActy.getString(R.string.params_not_match_regex);
        }

        if (!TextUtils.isEmpty(errMsg)) {
            if (onErrorFunc != null)
                onErrorFunc.apply(JSONMsgUtil.getErrorRespJson(errMsg));
            return;
        }

        try {
            int code = cardController.verifyPassword(pwd);

            // Code 0 counts as success only when onSuccessFunc is given. With a null
            // onSuccessFunc, even code 0 is reported through onErrorFunc as a wrong password. A
            // nonzero code is passed into the error JSON.
            if (onSuccessFunc != null && code == 0) {
                onSuccessFunc.apply(JSONMsgUtil.getSuccessRespJson(mActy.getString(R.string.pwd_right)));
            } else {
                if (onErrorFunc != null)
                    onErrorFunc.apply(JSONMsgUtil.getErrorRespJson(code, mActy.getString(R.string.pwd_wrong)));
            }

        } catch (IOException e) {
            // A card I/O failure is reported with a generic read/write message and no code.
            e.printStackTrace();
            errMsg = mActy.getString(R.string.read_write_failed);
            if (onErrorFunc != null && !TextUtils.isEmpty(errMsg)) {
                onErrorFunc.apply(JSONMsgUtil.getErrorRespJson(errMsg));
            }
        }

    }

    @JSBridgeMethod
    public void changePwd(String data,JBCallback onSuccessFunc, JBCallback onErrorFunc) {

        Map<String, String> mDataMap = JSONMsgUtil.parseJsonToMap(data);

        String errMsg = null;

        String oldPwd = mDataMap.get("oldPwd");
        String newPwd = mDataMap.get("newPwd");

        // Both passwords must be present and exactly 6 characters long. For example, oldPwd 123456
        // with newPwd 12345 fails with params_not_match_regex before the card is touched.
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            errMsg = mActy.getString(R.string.params_is_empty);
        } else if (oldPwd.length() != 6 || newPwd.length() != 6) {
            errMsg = mActy.getString(R.string.params_not_match_regex);
        }

        if (!TextUtils.isEmpty(errMsg)) {
            if (onErrorFunc != null)
                onErrorFunc.apply(JSONMsgUtil.getErrorRespJson(errMsg));
            return;
        }


        try {
            int code = cardController.updateCardPassWord(oldPwd, newPwd);

            // Same routing as verifyPwd: zero with a success callback reports modify_success, and
            // anything else reports modify_failed together with the code.
            if (onSuccessFunc != null && code == 0) {
                onSuccessFunc.apply(JSONMsgUtil.getSuccessRespJson(mActy.getString(R.string.modify_success)));
            } else {
                if (onErrorFunc != null)
                    onErrorFunc.apply(JSONMsgUtil.getErrorRespJson(code, mActy.getString(R.string.modify_failed)));
            }

        } catch (IOException e) {
            e.printStackTrace();
            errMsg = mActy.getString(R.string.read_write_failed);
            if (onErrorFunc != null && !TextUtils.isEmpty(errMsg)) {
                onErrorFunc.apply(JSONMsgUtil.getErrorRespJson(errMsg));
            }
        }


    }


}
