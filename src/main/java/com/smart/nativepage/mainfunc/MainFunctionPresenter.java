/*
 * Loads the main page's function list, keeps the page's login display in step with the stored
 * login flag, and passes stored card keys to the card controller. onStart sets the card keys,
 * starts watching the default shared preferences and calls loadFunction. onStop stops watching and
 * disposes the pending request, so onStart must have run first. loadFunction fetches the list from
 * the server and falls back to the last cached JSON on error. displayFunctions caches the raw
 * list, appends one fixed extra entry, groups and sorts the entries, and hands the result to the
 * view.
 */
package com.smart.nativepage.mainfunc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.smart.ServerParams;
import com.smart.card.nonet.SmartCardController;
import com.smart.nativepage.B39ObservableFactory;
import com.smart.nativepage.FunctionBean;
import com.smart.nativepage.mvp.BasePresenterImpl;
import com.smart.nativepage.mvp.IBaseView;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.WebPlatformApp;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Accepts any IBaseView, but calls displayFunction and displayLoginStatus only when the view also
 * implements MainFunctionBaseView.
 */
public class MainFunctionPresenter<V extends IBaseView> extends BasePresenterImpl
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "MainFunctionPresenter";
    SharedPreferences sharedPreferences;

    public MainFunctionPresenter(IBaseView baseView) {
        super(baseView);


    }


    /**
     * Passes each non-empty stored key to the card controller as a Bundle of keyType and keyValue,
     * in a fixed order; an empty preference is skipped, so that key type is not set by this call.
     */
    private void initCardController() {
        SmartCardController cardController = SmartCardController.getInstance();
        String mlk = PreferenceUtils.getString(WebPlatformApp.getInstance(), BizParamsConst.MLK.name(), "");
        String mpk = PreferenceUtils.getString(WebPlatformApp.getInstance(), BizParamsConst.MPK.name(), "");
        String mank = PreferenceUtils.getString(WebPlatformApp.getInstance(), BizParamsConst.MANK.name(), "");
        String authKey = PreferenceUtils.getString(WebPlatformApp.getInstance(), BizParamsConst.AUTH_KEY.name(), "");
        Bundle bundle;
        if (!TextUtils.isEmpty(authKey)) {
            bundle = new Bundle();
            bundle.putInt("keyType", 4);
            bundle.putString("keyValue", authKey);
            cardController.setCardAuthKey(bundle);
        }
        if (!TextUtils.isEmpty(mlk)) {
            bundle = new Bundle();
            bundle.putInt("keyType", 1);
            bundle.putString("keyValue", mlk);
            cardController.setCardAuthKey(bundle);
        }
        if (!TextUtils.isEmpty(mpk)) {
            bundle = new Bundle();
            bundle.putInt("keyType", 7);
            bundle.putString("keyValue", mpk);
            cardController.setCardAuthKey(bundle);
        }
        if (!TextUtils.isEmpty(mank)) {
            bundle = new Bundle();
            bundle.putInt("keyType", 2);
            bundle.putString("keyValue", mank);
            cardController.setCardAuthKey(bundle);
        }


    }

    @Override
    public void onStart() {
        initCardController();
        // Watches the default preferences of the view's context; onSharedPreferenceChanged acts
        // only on the login flag key.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseView.getContext());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        this.loadFunction();
    }

    @Override
    public void onStop() {
        // sharedPreferences is assigned in onStart, so calling onStop before onStart fails here.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        // Disposing cancels a request still in flight, so its callbacks no longer reach a stopped
        // view.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }


    /**
     * Each call builds a new factory from the stored host URL, using a fixed fallback when the URL
     * is unset, and stores the new subscription in disposable.
     */
    public void loadFunction() {
        String hostUrl = PreferenceUtils.getString(baseView.getContext(), ServerParams.SERVER_HOST_URL.name(), "http://192.168.70.99");
        B39ObservableFactory b39ObservableFactory = new B39ObservableFactory();
        b39ObservableFactory.setBaseUrl(hostUrl);
        b39ObservableFactory.init();
        disposable = b39ObservableFactory.
                queryFunction("{\"userName\":\"admin\",\"userId\":\"0\",\"jgbm\":\"999000\"}")
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject responseJsonObject) throws Exception {
                        JsonArray data = responseJsonObject.getAsJsonArray("data");
                        displayFunctions(data);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure, the list last cached by displayFunctions is shown instead;
                        // the error message reaches the view only when nothing is cached.
                        String dataJsonStr = PreferenceUtils.getString(baseView.getContext(), BizParamsConst.FUNCTION_JSON_STR.name(), "");
                        if (!TextUtils.isEmpty(dataJsonStr)) {
                            JsonArray asJsonArray = new Gson().fromJson(dataJsonStr, JsonArray.class);
                            displayFunctions(asJsonArray);
                        } else {
                            baseView.showErrorMsg(throwable.getMessage());
                        }
                        Log.d(TAG, "req failed=>" + throwable.getMessage());
                    }
                });


    }

    private void displayFunctions(JsonArray data) {
        Gson gson = new Gson();
        // The raw server array is cached before the extra entry is added, so a reload from the
        // cache appends that entry once rather than twice.
        PreferenceUtils.putString(baseView.getContext(), BizParamsConst.FUNCTION_JSON_STR.name(), data.toString());
        List<FunctionBean> list = gson.fromJson(data, new TypeToken<List<FunctionBean>>() {
        }.getType());
        // 追加老卡转新卡功能
        String oldToNewJsonStr = "{\"smt_zxt_qkid\":\"main_10\",\"smt_zxt_mc\":\"老卡转新卡\",\"smt_zxt_ywmc\":\"oldToNew\",\"smt_zxt_tburl\":\"/rest/services/file/application/dc/tables/smart36001/smt_zxt_tburl/交易规则更改.png\",\"smt_zxt_dsz\":\"#2ca1cd\",\"smt_zxt_cppx\":\"19\",\"smt_zxt_cpurl\":\"/App/oldToNew\",\"smt_zxt_ccz\":\"228*169\"}";
        FunctionBean oldToNewFunctionBean = gson.fromJson(oldToNewJsonStr, FunctionBean.class);
        list.add(oldToNewFunctionBean);
        List<FunctionBean> mainFunctions = new ArrayList<>();
        List<FunctionBean> subMainFunctions = new ArrayList<>();
        for (FunctionBean functionBean : list) {
            // Each position string must have the form prefix_number: the prefix picks the group
            // and the number sets the order. A string with no underscore or a non-numeric number
            // throws here, and entries whose prefix is neither main nor subMain are dropped.
            String[] strings = functionBean.getPosStr().split("_");
            String firstPart = strings[0];
            functionBean.setPosition(Integer.parseInt(strings[1]));
            if (firstPart.contentEquals("main")) {
                mainFunctions.add(functionBean);
            } else if (firstPart.contentEquals("subMain")) {
                subMainFunctions.add(functionBean);
            }
        }
        // Sorting is numeric, so main_2 comes before main_10; all main entries then come before
        // all subMain entries in the final list.
        Collections.sort(mainFunctions, new FunctionComparator());
        Collections.sort(subMainFunctions, new FunctionComparator());

        // The same list object is refilled and passed on; the page keeps slices of it, and this
        // code does not change it after displayFunction.
        list.clear();
        list.addAll(mainFunctions);
        list.addAll(subMainFunctions);
        Log.d(TAG, "load main function=>" + gson.toJson(mainFunctions));
        Log.d(TAG, "load sub function=>" + gson.toJson(subMainFunctions));
        if (baseView instanceof MainFunctionBaseView) {

            ((MainFunctionBaseView) baseView).displayFunction(list);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the login flag is a boolean the view shows; other keys hold other types.
        if (!BizParamsConst.SP_IS_LOGIN.name().equals(key)) {
            return;
        }
        boolean isLogin = sharedPreferences.getBoolean(key, false);
        if (baseView instanceof MainFunctionBaseView) {
            ((MainFunctionBaseView) baseView).displayLoginStatus(isLogin);
        }
    }

    class FunctionComparator implements Comparator<FunctionBean> {

        @Override
        public int compare(FunctionBean o1, FunctionBean o2) {
            // Orders by ascending position; Collections.sort is stable, so equal positions keep
            // their parsed order.
            return o1.getPosition() - o2.getPosition();
        }
    }


}
