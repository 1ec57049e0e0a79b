/*
 * A fragment for trying the business server by hand: it fetches an encryption key, sends a login
 * with the typed account and password, queries the function list, and opens a card transfer page.
 * onCreate stores the saved host URL in B39BizRepo's static BASE_URL and only then builds the
 * repo, because the repo's Retrofit client captures that URL when it is constructed. onStart
 * requests a key and wires the buttons. The login button depends on that key having arrived in
 * mEncryptKey. Results and failures go to tv_resp, except a successful function query, which only
 * logs a count.
 */
package com.smart.B39;

import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.smart.card.transfer.CardTransferPageUESTCImpl;
import com.smart.nativepage.FunctionBean;
import com.smart.ServerParams;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @Desc 用于测试39服务的业务接口的业务碎片(Fragment)
 */
public class B39ApiTestPage extends Fragment {

    TextView tv_resp;
    B39BizRepo bizRepo;

    /**
     * Holds the last non-empty key from a key request. It is null until one arrives and is kept
     * when a later request fails, so a login uses whichever key came last.
     */
    String mEncryptKey;
    Button btn_login, btn_function;
    EditText et_num, et_pwd;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Views bound here already exist when onStart runs, which relies on them and on getView().
        View view = inflater.inflate(R.layout.layout_b39_test, container, false);
        tv_resp = view.findViewById(R.id.tv_resp);
        btn_login = view.findViewById(R.id.btn_login);
        btn_function = view.findViewById(R.id.btn_function);

        et_num = view.findViewById(R.id.et_user_num);
        et_pwd = view.findViewById(R.id.et_pwd);

        return view;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the repo is built. The constructor creates Retrofit from BASE_URL,
        // and a later change never reaches an existing client.
        B39BizRepo.BASE_URL = PreferenceUtils.getString(getActivity(), ServerParams.SERVER_HOST_URL.name(), "http://192.168.0.101");
        bizRepo = new B39BizRepo();

    }

    public void getEncryptKey() {
        bizRepo.getEncryptKey(new Callback<String>() {
            @Override
            public void onResponse(retrofit2.Call<String> call, Response<String> response) {
                // A non-2xx answer or an empty body leaves the previous key in place and shows
                // nothing.
                if (response.isSuccessful()) {
                    String key = response.body();
                    if (!TextUtils.isEmpty(key)){
                        mEncryptKey = key;
                    }

                }
            }

            @Override
            public void onFailure(retrofit2.Call<String> call, Throwable t) {
                tv_resp.setText("get key failed=" + t.getMessage());
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so coming back to this page, for example from the transfer
        // page, fetches a new key and reassigns every listener.
        getEncryptKey();

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String accountName = et_num.getText().toString();
                String accountPwd = et_pwd.getText().toString();
                // The fields are checked before the key, so an empty field is reported even when
                // no key has arrived yet.
                if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountPwd)){
                    Toast.makeText(getActivity(), "参数不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(mEncryptKey)){
                    Toast.makeText(getActivity(), "没获取到密钥，不能登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendLoginReq(accountName, accountPwd);

            }
        });

        // getView() is non-null here because onCreateView has already returned the layout.
        Button btnOldToNew = getView().findViewById(R.id.btn_old_to_new);
        btnOldToNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CardTransferPageUESTCImpl cardTransferPageUESTC = new CardTransferPageUESTCImpl();
                // addToBackStack lets Back restore this fragment, which runs onStart again.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_container, cardTransferPageUESTC)
                        .addToBackStack(null)
                        .commit();
            }
        });

        btn_function.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This JSON literal is not the request body. queryFunction sends it as the
                // userInfo header and builds the body itself.
                bizRepo.queryFunction("{\"userName\":\"admin\",\"userId\":\"-2\",\"jgbm\":\"999000\"}", new Callback<String>() {
                    @Override
                    public void onResponse(retrofit2.Call<String> call, Response<String> response) {
                        String respBodyStr = response.body();
                        // body() is also null for non-2xx answers, so those end here silently.
                        if (respBodyStr == null) {
                            return;
                        }
                        Gson gson = new Gson();
                        JsonReader jsonReader = gson.newJsonReader(new StringReader(respBodyStr));
                        JsonObject jsonObject = gson.fromJson(jsonReader, JsonObject.class);

                        // If the answer has no data member this is null, Gson's fromJson then
                        // returns null, and the log reports size 0.
                        JsonArray jsonArray = jsonObject.getAsJsonArray("data");

                        List<FunctionBean> functionBeans = gson.fromJson(jsonArray, new TypeToken<List<FunctionBean>>() {
                        }.getType());
                        Log.d("B39ApiTest", "functions size=" + (functionBeans == null ? 0 : functionBeans.size()));


                    }

                    @Override
                    public void onFailure(retrofit2.Call<String> call, Throwable t) {
                        tv_resp.setText("req failed=>"+t.getMessage());

                    }
                });

            }
        });

    }

    private void sendLoginReq(String accountName, String accountPwd) {
        try {
            // sendLogin takes the password before the account name, the reverse of this method's
            // parameter order.
            bizRepo.sendLogin(accountPwd, accountName, mEncryptKey, new Callback<String>() {
                @Override
                public void onResponse(retrofit2.Call<String> call, Response<String> response) {
                    tv_resp.setText("req success=>"+response.body());
                }

                @Override
                public void onFailure(retrofit2.Call<String> call, Throwable t) {
                    tv_resp.setText("req failed=>"+t.getMessage());
                }
            });
        } catch (UnsupportedEncodingException e) {
            // A failure while preparing the login is only printed. tv_resp stays unchanged and no
            // request is sent.
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
    }
}
