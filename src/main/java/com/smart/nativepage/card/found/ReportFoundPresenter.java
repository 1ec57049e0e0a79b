/*
 * Reports a found card to the server and then marks the card itself. onStart caches the stored
 * user info string and person id, which reportFound later sends, so onStart has to run first.
 * reportFound reads the card through the shared card controller and sends a card-loss request
 * built from the stored host. On a clean reply it writes a black-card flag to the card. The
 * operation button is disabled while the request is out and re-enabled on every outcome.
 */
package com.smart.nativepage.card.found;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.smart.ServerParams;
import com.smart.card.nonet.CardInfo;
import com.smart.card.nonet.SmartCardController;
import com.smart.nativepage.B39ObservableFactory;
import com.smart.nativepage.mvp.BasePresenterImpl;
import com.smart.nativepage.mvp.IBaseView;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

import io.reactivex.functions.Consumer;

import java.io.IOException;

public class ReportFoundPresenter extends BasePresenterImpl {
    private String userInfoStr;
    private String ryidStr;

    public ReportFoundPresenter(IBaseView baseView) {
        super(baseView);
    }

    @Override
    public void onStart() {
        //加载授权信息和人员编号
        userInfoStr = PreferenceUtils.getString(baseView.getContext(), BizParamsConst.SP_USER_INFO_STR.name(), "");
        ryidStr = PreferenceUtils.getString(baseView.getContext(), BizParamsConst.PERSON_ID.name(), "");
    }

    @Override
    public void onStop() {

    }

    public void reportFound(){
        // The host is read from preferences on each call, so a changed server setting applies to
        // the next report without recreating the presenter.
        String serverUrl = PreferenceUtils.getString(baseView.getContext(), ServerParams.SERVER_HOST_URL.name(), "http://192.168.70.99");

        CardInfo cardInfo = new CardInfo();
        SmartCardController cardController = SmartCardController.getInstance();
        // A card read failure stops here, before any request, and leaves the button enabled.
        try {
            cardController.readCardInfo2(cardInfo);
        } catch (Exception e) {
            baseView.setOperationButtonEnable(true);
            baseView.showErrorMsg(baseView.getRes().getString(R.string.read_card_failed));
            return;
        }
        baseView.setOperationButtonEnable(false);
        B39ObservableFactory observableFactory = new B39ObservableFactory();
        observableFactory.setBaseUrl(serverUrl);
        observableFactory.init();
        // The deal number and expiry read from the card go out with the cached ids, and the
        // subscription is kept in the inherited disposable field.
        disposable = observableFactory.sendCardLossReq(userInfoStr, cardInfo.getDealNum(), cardInfo.getCardExp(), ryidStr, false)
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        String desc = jsonObject.get("describe").getAsString();
                        // A non-empty describe field is treated as the server's error text, and
                        // the card is left untouched.
                        if(!TextUtils.isEmpty(desc)){
                            //返回错误字段
                            baseView.showErrorMsg(desc);
                            baseView.setOperationButtonEnable(true);
                            return ;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("blackCardFlag",true);
                        // The flag write reuses the controller instance that read the card; an
                        // IOException shows a read/write failure instead of success.
                        try {
                            cardController.writeBlackCardFlag(bundle);
                            baseView.showErrorMsg(baseView.getRes().getString(R.string.op_ok));
                        } catch (IOException e) {
                            baseView.showErrorMsg(baseView.getRes().getString(R.string.read_write_failed));
                            e.printStackTrace();
                        }
                        baseView.setOperationButtonEnable(true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        baseView.setOperationButtonEnable(true);
                        baseView.showErrorMsg(throwable.getMessage());
                    }
                });
    }
}
