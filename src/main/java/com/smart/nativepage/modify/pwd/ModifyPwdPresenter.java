/*
 * Changes a card password in a fixed order: format check, old-versus-new check, card presence,
 * card read, owner match, on-card password update, and finally a server request built by
 * B39ObservableFactory. Each failed step shows a message, re-enables the operation button and
 * returns, so at most one step reports an error per attempt. modifyPwd relies on userInfo and
 * personNum loaded in onStart. The server request's disposable is released in onStop.
 */
package com.smart.nativepage.modify.pwd;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.smart.ServerParams;
import com.smart.card.nonet.CardInfo;
import com.smart.card.nonet.CpuVerifyCardException;
import com.smart.card.nonet.SmartCardController;
import com.smart.nativepage.B39ObservableFactory;
import com.smart.nativepage.mvp.BasePresenterImpl;
import com.smart.nativepage.mvp.IBaseView;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

import io.reactivex.functions.Consumer;

import java.io.IOException;

public class ModifyPwdPresenter extends BasePresenterImpl {

    private final static String TAG = "ModifyPwdPresenter" ;
    /**
     * Exactly six ASCII digits: "123456" matches, while "12345" and "12345a" do not.
     */
    String pwdRegex = "^[0-9]{6}$";
    B39ObservableFactory apiObservable = new B39ObservableFactory();
    private String userInfo;
    private String personNum ;

    public ModifyPwdPresenter(IBaseView view){
        super(view);
        // The server address comes from preferences with a built-in default, and it must be set
        // before init is called.
        String url = PreferenceUtils.getString(view.getContext() , ServerParams.SERVER_HOST_URL.name(), "http://192.168.70.99");
        apiObservable.setBaseUrl(url);
        apiObservable.init();
    }

    @Override public void onStart() {
        userInfo = PreferenceUtils.getString(baseView.getContext(), BizParamsConst.SP_USER_INFO_STR.name(), "");
        String accountStr = PreferenceUtils.getString(baseView.getContext(), "nameZsf", "");
        // Reads the login account JSON and takes extendProperty.zh; for example
        // {"extendProperty":{"zh":"1001"}} gives "1001", which is compared against the card's
        // personal number later.
        personNum = new Gson().fromJson(accountStr , JsonObject.class)
                         .get("extendProperty")
                         .getAsJsonObject()
                         .get("zh")
                         .getAsString();
        Log.d(TAG, "onStart: accountStr="+personNum);
    }

    @Override
    public void onStop() {
        // Cancels a pending server call so its callbacks do not reach a stopped view.
        if(disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public void modifyPwd(final String newPwd, String oldPwd) {
        // Both passwords must pass; for example, old "123456" with new "12345" stops here.
        if(!newPwd.matches(pwdRegex) || !oldPwd.matches(pwdRegex)){
            baseView.showErrorMsg(baseView.getRes().getString(R.string.pwd_not_match_regex));
            return;
        }
        if(newPwd.equals(oldPwd)){
            baseView.showErrorMsg(baseView.getRes().getString(R.string.new_pwd_cannot_equal_old_pwd));
            return;
        }
        // The button stays disabled during card work, and every failure branch below re-enables
        // it.
        baseView.setOperationButtonEnable(false);
        boolean cardPresent;
        try {
            // Absence is turned into an IOException so one catch handles both a missing card and a
            // failed presence check.
            cardPresent = isCardExist();
            if(!cardPresent){
                throw new IOException("card not present");
            }
        } catch (IOException e) {
            baseView.showErrorMsg(baseView.getRes().getString(R.string.card_not_present));
            e.printStackTrace();
            baseView.setOperationButtonEnable(true);
            return;
        }

        final CardInfo cardInfo = new CardInfo();
        SmartCardController cardCtrlr = SmartCardController.getInstance();
        try {
            // readCardInfo2 fills the CardInfo passed in, and any exception it throws is reported
            // as a read failure.
            cardCtrlr.readCardInfo2(cardInfo);
        } catch (Exception e) {
            baseView.setOperationButtonEnable(true);
            baseView.showErrorMsg(baseView.getRes().getString(R.string.read_card_failed));
            return;
        }
        // Rejects a card whose personal number differs from the logged-in user's number loaded in
        // onStart.
        if(!cardInfo.getPersonalNum().contentEquals(personNum)){
            baseView.showErrorMsg(baseView.getRes().getString(R.string.this_card_not_belong_to_login_user));
            baseView.setOperationButtonEnable(true);
            return;
        }
        try {
            // A nonzero result becomes an IOException, which leads to the generic read/write
            // failure message.
            int errno = cardCtrlr.updateCardPassWord(oldPwd, newPwd);
            if(errno != 0){
                throw new IOException("update card pwd failed,resCode="+errno);
            }
        }catch(IllegalArgumentException e){
            baseView.showErrorMsg(baseView.getRes().getString(R.string.old_pwd_wrong));
            if(e instanceof CpuVerifyCardException){
                baseView.showErrorMsg(baseView.getRes().getString(R.string.old_pwd_wrong_remain_try_count ,(((CpuVerifyCardException)e).remainRetryCount)));
            }
            baseView.setOperationButtonEnable(true);
            return;
        }
        catch (IOException e) {
            baseView.showErrorMsg(baseView.getRes().getString(R.string.read_write_failed));
            baseView.setOperationButtonEnable(true);
            return;
        }

        // The loading indicator appears only after the card already holds the new password, so the
        // server call reports a change that has already been made.
        baseView.showLoading(baseView.getRes().getString(R.string.operating));
        disposable = apiObservable.modifyPwd(userInfo,
                cardInfo.getDealNum(),
                cardInfo.getPersonalNum(),
                oldPwd,
                newPwd,
                cardInfo.getCardSerialNo())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        baseView.setOperationButtonEnable(true);
                        baseView.dismissLoading();
                        // A missing or empty "describe" counts as success; a non-empty one is
                        // thrown, and RxJava routes that exception to the error consumer, which
                        // shows it as the message.
                        JsonElement errMsg = jsonObject.get("describe");
                        if(errMsg == null) {
                            baseView.showErrorMsg(baseView.getRes().getString(R.string.modify_success));
                        }
                        else {
                            String msg = errMsg.getAsString();
                            if (errMsg != null && !TextUtils.isEmpty(msg)) {
                                throw new Exception(msg);
                            }
                            else
                                baseView.showErrorMsg(baseView.getRes().getString(R.string.modify_success));
                        }
                    }
                } , new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) throws Exception {
                        // Shared by network errors and rejected responses, so both leave the
                        // button enabled and show the exception text.
                        baseView.setOperationButtonEnable(true);
                        baseView.dismissLoading();
                        baseView.showErrorMsg(throwable.getMessage());
                    }
                });
    }

    /**
     * Asks the controller singleton whether a card is on the reader; an IOException from that call
     * propagates to modifyPwd.
     */
    private boolean isCardExist() throws IOException {
        return SmartCardController.getInstance().isCardPresent();
    }
}
