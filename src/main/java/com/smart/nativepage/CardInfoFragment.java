/*
 * Loads the logged-in cardholder's photo and starts the cardholder, card-package and balance
 * lookups through B39ObservableFactory each time the fragment starts. onCreateView finds the image
 * view. onStart reads the saved userInfo and server URL, builds and initialises a fresh factory,
 * then fires the queries. onStop disposes whatever subscription disposable holds at that moment.
 * The cardholder query takes the card number from the saved nameZsf JSON; its response triggers
 * the card-package query and shows the zp photo, either loaded as an image URL or decoded from
 * Base64.
 */
package com.smart.nativepage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.smart.ServerParams;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class CardInfoFragment extends Fragment {

    ImageView iv_head;
    /**
     * Each query assignment replaces the previous reference, so after onStart it holds whichever
     * subscription was assigned last.
     */
    Disposable disposable;
    B39ObservableFactory apiFactory;
    /**
     * Read from preferences in each onStart and sent as the userInfo header on every query; it is
     * the empty string when nothing is saved.
     */
    String userInfoStr;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_card_info, container, false);
        iv_head = view.findViewById(R.id.iv_head);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        //bind bizParams
        userInfoStr = PreferenceUtils.getString(getActivity(), BizParamsConst.SP_USER_INFO_STR.name(), "");
        // A new factory on every start; setBaseUrl must come before init, because init builds
        // Retrofit from that URL.
        apiFactory = new B39ObservableFactory();
        String url = PreferenceUtils.getString(getContext(), ServerParams.SERVER_HOST_URL.name(), "http://192.168.70.99");
        apiFactory.setBaseUrl(url);
        apiFactory.init();
        //query basic information
        queryBasicInfo();
        //query account balance
        queryAccountBalance();
    }

    //query basic information
    void queryBasicInfo() {

        //读取nameZsf，截取zh
        String nameZsf = PreferenceUtils.getString(getActivity(), "nameZsf", "");
        Gson gson = new Gson();
        // Gson returns null for an empty string, which is how the nothing-saved case reaches this
        // check; malformed JSON would throw instead.
        JsonObject jsonObject = gson.fromJson(nameZsf, JsonObject.class);
        if (jsonObject == null) {   // no one logged in
            return;
        }
        // Expects extendProperty.zh in the saved JSON; if either is missing, get returns null and
        // this line throws before any request is made.
        String cardNo = jsonObject.get("extendProperty").getAsJsonObject().get("zh").getAsString();
        disposable = apiFactory.getCardHolderInfo(userInfoStr, cardNo)
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        displayInfo(jsonObject);

                        //拿到卡类型，查卡参数
                        int cardType = jsonObject.get("smt_kpgnlbdm").getAsInt();
                        queryCardPacket(cardType);
                        // The photo is skipped when zp is missing or holds the literal text
                        // undefined.
                        if (jsonObject.get("zp") != null && !jsonObject.get("zp").getAsString().equals("undefined")){
                            //显示网络返回图片
                            String zp = jsonObject.get("zp").getAsString();
                            // The text after the last dot, upper-cased, decides the branch:
                            // photo.jpg gives JPG and is loaded by Glide as a URL. A value with no
                            // dot gives lastIndexOf -1, so substring(0) returns the whole string,
                            // which is then treated as Base64.
                            String picType = zp.substring(zp.lastIndexOf(".")+1).toUpperCase();
                            if (picType.equals("BMP") || picType.equals("JPG") ||
                                    picType.equals("JPEG") || picType.equals("PNG")
                                    || picType.equals("GIF")) {
                                if (iv_head != null) {
                                    Glide.with(getActivity())
                                            .load(zp)
                                            .into(iv_head);
                                }
                            } else {
                                // Base64.decode throws on invalid input, and decodeByteArray
                                // returns null when the bytes are not a decodable image.
                                byte[] bytes = Base64.decode(zp, Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (iv_head != null) {
                                    Glide.with(getActivity())
                                            .load(bitmap)
                                            .into(iv_head);
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });

    }

    private void displayInfo(JsonObject jObjReturn) {

    }

    private void queryCardPacket(int cardType) {
        disposable = apiFactory.getCardPackageInfo(userInfoStr, cardType)
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    @Override
    public void onStop() {
        // The null check covers a stop that comes before any subscription was assigned; disposing
        // stops later results from reaching the callbacks.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onStop();
    }


    //query account balance
    void queryAccountBalance() {

        // The balance lookup sends the saved PERSON_ID as ryid, or an empty string when none is
        // saved.
        String personId = PreferenceUtils.getString(getActivity(), BizParamsConst.PERSON_ID.name(), "");
        disposable = apiFactory.queryCardTypeParams(userInfoStr, personId)
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject result) throws Exception {
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    void queryPic() {
        disposable = apiFactory.getOrgInfo()
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        // Any retCode other than S, or a data object without deskLogo, ends the
                        // callback early.
                        if (!jsonObject.get("retCode").getAsString().equals("S")) {
                            return;
                        }
                        if (jsonObject.get("data").getAsJsonObject().get("deskLogo") == null) {
                            return;
                        }
                        String url = jsonObject.get("data").getAsJsonObject().get("deskLogo").getAsString();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }
}
