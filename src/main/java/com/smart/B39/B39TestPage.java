/*
 * A test screen in which each button sends one fixed request to a backend and writes the reply or
 * the failure to the log. onStart reads the server host from preferences and then builds two
 * clients: a B39BizRepo, whose static BASE_URL is set first, and a B39ObservableFactory, which
 * gets setBaseUrl and then init. onClick picks the client by button id. Login, key, password,
 * limit and renew requests go through the repository, using an RxJava subscription or Retrofit
 * callbacks. Card, package, charge-item, pay-channel and pay-account queries go through the
 * factory's observables. Most requests share the userInfo JSON string.
 */
package com.smart.B39;

import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.smart.nativepage.B39ObservableFactory;
import com.smart.ServerParams;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

import io.reactivex.functions.Consumer;

import retrofit2.Call;
import retrofit2.Response;

/**
 * B39功能测试页面
 */
public class B39TestPage extends Fragment implements View.OnClickListener {

    /**
     * Tag for every Log.d call on this page, so all request traffic can be filtered under one
     * name.
     */
    private static final String TAG = "B39TestPage";

    private Button btn_login;
    private Button btn_get_Key;
    private Button btn_pwd;
    private Button btn_limit;
    private Button btn_renew_pay;
    /**
     * Created in onStart, so it is replaced with a new instance each time the fragment is started
     * again.
     */
    private B39BizRepo bizRepo;

    /**
     * Binds the five buttons kept as fields and five more that are looked up only to attach this
     * page as their click listener. Every id wired here has a matching case in onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_b39_test, container, false);
        btn_login=view.findViewById(R.id.btn_send_login_req);
        btn_login.setOnClickListener(this);

        btn_get_Key=view.findViewById(R.id.btn_get_crypt_key);
        btn_get_Key.setOnClickListener(this);

        btn_pwd=view.findViewById(R.id.btn_send_modify_pwd);
        btn_pwd.setOnClickListener(this);

        btn_limit=view.findViewById(R.id.btn_send_modify_limit);
        btn_limit.setOnClickListener(this);

        btn_renew_pay=view.findViewById(R.id.btn_send_renew_req);
        btn_renew_pay.setOnClickListener(this);

        view.findViewById(R.id.btn_get_charge_items).setOnClickListener(this);
        view.findViewById(R.id.btn_get_card_info).setOnClickListener(this);
        view.findViewById(R.id.btn_get_card_packet).setOnClickListener(this);
        view.findViewById(R.id.btn_get_pay_channel).setOnClickListener(this);
        view.findViewById(R.id.btn_get_pay_account).setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The static field is assigned before the repository is constructed, and because it is
        // static it holds for every B39BizRepo. The fallback host differs from the one used in
        // initServerApiBiz, so with no stored preference the two clients talk to different hosts.
        B39BizRepo.BASE_URL=PreferenceUtils.getString(getActivity(), ServerParams.SERVER_HOST_URL.name(), "http://192.168.0.58");
        bizRepo=new B39BizRepo();
        initServerApiBiz();
    }

    /**
     * Package-private and assigned only in initServerApiBiz. The five factory cases in onClick
     * depend on onStart having run first.
     */
    B39ObservableFactory observableFactory;
    private void initServerApiBiz() {
        observableFactory=new B39ObservableFactory();
        // setBaseUrl is called before init, and each onStart builds a new factory rather than
        // reconfiguring the old one.
        observableFactory.setBaseUrl(PreferenceUtils.getString(getActivity(), ServerParams.SERVER_HOST_URL.name(), "http://192.168.70.87"));
        observableFactory.init();
    }

    /**
     * A JSON object string with userName, userId and jgbm fields, passed as the first argument to
     * most requests below. The leading space is part of the string.
     */
    String userInfo=" {\"userName\":\"2019062801\",\"userId\":\"1046013\",\"jgbm\":\"999000\"}";

    @Override
    public void onClick(View view) {
        // Each case starts one asynchronous request and returns at once. Replies arrive later in
        // the callbacks or consumers, which only log.
        switch(view.getId()){
            case R.id.btn_send_login_req:
                // The second Consumer receives onError. Without it, RxJava would send a failed
                // login to its global error handler instead of this log line.
                bizRepo.sendLoginReqObservable("2019062801", "123456").subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String resp) throws Exception {
                        Log.d(TAG, "login resp=" + resp);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TAG, "login failed=" + throwable.getMessage());
                    }
                });
                break;

            case R.id.btn_get_crypt_key:
                // Retrofit calls onResponse for any HTTP response, including error statuses. In
                // that case body() is null and the log shows "null" rather than reaching
                // onFailure. Only transport failures reach onFailure.
                bizRepo.getEncryptKey(new retrofit2.Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Log.d(TAG, "onResponse: key=" + response.body());
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Log.d(TAG, "onFailure: connect failed=" + t.getMessage());
                    }
                });
                break;

            case R.id.btn_send_modify_pwd:
                // The integer and the string literals are fixed test arguments for the password
                // change, sent unchanged on every click.
                bizRepo.sendModifyPwdReq(userInfo,957,
                        "8802980",
                        "802980",
                        "000000",
                        "BD11A7AB", new retrofit2.Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                Log.d(TAG, "onResponse: resp"+response.body());
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                Log.d(TAG, "onFailure: connect failed="+t.getMessage());
                            }
                        });
                break;

            case R.id.btn_send_modify_limit:
                // The raw Callback type leaves body() as a plain Object, so the log prints
                // whatever the converter produced through its toString().
                bizRepo.modifyLimitNew(userInfo,30,"137550", 100d, new retrofit2.Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        Log.d(TAG, "onResponse: resp==》"+response.body());
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        Log.d(TAG, "onFailure: connect failed="+t.getMessage());
                    }
                });
                break;

            case R.id.btn_send_renew_req:
                // The renew request takes the user JSON followed by eight fixed test values in the
                // order the repository method declares.
                bizRepo.sendRenewPayRecord(userInfo,
                        "1046013", 2, 20d, "02585", 7,
                        "07", "00000000", 1, new retrofit2.Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                Log.d(TAG, "onResponse: resp="+response.body());
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                Log.d(TAG, "onFailure: connect failed="+t.getMessage());
                            }
                        });
                break;

            case R.id.btn_get_card_info:
                // The factory observables emit a parsed JsonObject. Supplying an error Consumer
                // keeps a failed call from being treated as an unhandled RxJava error.
                observableFactory.getCardHolderInfo(userInfo,"2019062801").subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
                break;

            case R.id.btn_get_card_packet:
                observableFactory.getCardPackageInfo(userInfo,2).subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
                break;

            case R.id.btn_get_charge_items:
                // Unlike the other factory calls, this one takes a bare id string instead of the
                // userInfo JSON.
                observableFactory.getChargeItems("1054008", 2).subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
                break;

            case R.id.btn_get_pay_channel:
                observableFactory.getPayChannel(userInfo).subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
                break;

            case R.id.btn_get_pay_account:
                observableFactory.getPayAccountInfo(userInfo,"1054008").subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
                break;
                
            // Every button wired in onCreateView has its own case, so this branch is reached only
            // by ids not registered here.
            default:
                break;
        }

    }
}
