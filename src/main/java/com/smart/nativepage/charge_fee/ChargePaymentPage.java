/*
 * Payment step of the fee flow. Each onStart builds the server factory from the stored host, reads
 * the user info and person id, then asks for the recharge channel. load3rdPayQRCode requests
 * third-party payment info and pulls the form action out of the returned HTML. The single
 * disposable field holds the latest request and is disposed in onStop.
 */
package com.smart.nativepage.charge_fee;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.smart.ServerParams;
import com.smart.nativepage.B39ObservableFactory;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * 缴费流程支付页面
 * */
public class ChargePaymentPage extends Fragment {
    private static final String TAG = "ChargePaymentPage";
    /**
     * Created in initServerApi, which must run before either request method.
     */
    private B39ObservableFactory apiObservable;
    private String userInfoStr;
    private String ryid;
    /**
     * Shared by both requests; assigning a new one replaces the reference without disposing the
     * earlier one.
     */
    private Disposable disposable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_pay_detail, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        initServerApi();
        loadPayChannel();
    }

    /**
     * 初始化服务接口并读取用户信息
     * */
    private void initServerApi(){
        apiObservable = new B39ObservableFactory();
        String serverUrl = PreferenceUtils.getString(getActivity(), ServerParams.SERVER_HOST_URL.name(), "http://192.168.70.99");
        apiObservable.setBaseUrl(serverUrl);
        apiObservable.init();
        userInfoStr = PreferenceUtils.getString(getActivity(), BizParamsConst.SP_USER_INFO_STR.name(),"");
        ryid = PreferenceUtils.getString(getActivity(), BizParamsConst.PERSON_ID.name(), "");
    }

    private void loadPayChannel() {
        //固定路由ID 2
        disposable = apiObservable.getReChargeChannel(ryid, 2, userInfoStr).subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject jsonObject) throws Exception {
                String code = jsonObject.get("code").getAsString();
                if(!code.equals("S")){
                    return ;
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }

    /**
     * 加载第三方支付二维码
     * */
    private void load3rdPayQRCode() {
        // The amount is fixed at 1.0 and sent with route 2 and the person id.
        double reChargeValue = 1.0;
        disposable = apiObservable.query3rdQrInfo(ryid, 2,reChargeValue).subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject jsonObject) throws Exception {
                // Only retCode 0 counts as success; otherwise the retErrNsg text is logged and
                // nothing more is done.
                if(!jsonObject.get("retCode").getAsString().equals("0")){
                    Log.d(TAG, "load3rdPayQRCode: query failed,reason="+jsonObject.get("retErrNsg").getAsString());
                    return ;
                }
                // The address field holds an HTML page rather than a plain address, so it is
                // parsed with Jsoup first.
                String html = jsonObject.get("address").getAsString();
                Document document = Jsoup.parse(html);
                //取form标签的action属性
                String QRCodeData = document.select("form").first().attr("action");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {

            }
        });
    }

    @Override
    public void onStop() {
        // Cancels whichever request was assigned last, so that its callback does not run after the
        // page stops.
        if(disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }
        super.onStop();
    }
}
