/*
 * Runs the limit change for the fragment. It first fetches card-type parameters from the server
 * and keeps the returned person number. On submit it checks the amounts, confirms a card is
 * present, reads it and matches its personal number, writes the limits to the card in fen, then
 * reports them to the server in yuan. Every failure re-enables the button and shows a message, and
 * both requests share the inherited disposable that onStop disposes.
 */
package com.smart.nativepage.modify.limit;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.smart.ServerParams;
import com.smart.card.nonet.CardInfo;
import com.smart.card.nonet.SmartCardController;
import com.smart.nativepage.B39ObservableFactory;
import com.smart.nativepage.mvp.BasePresenterImpl;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.math.BigDecimal;

public class ModifyLimitPresenter extends BasePresenterImpl<ModifyLimitView> {
    B39ObservableFactory apiObservable;
    private double eachLimitFromServer;
    private double dailyLimitFromServer;
    String personNum;
    private String userInfo;
    private String personId;

    public ModifyLimitPresenter(ModifyLimitView baseView) {
        super(baseView);
        // The base URL comes from preferences, with a built-in default, and init runs only after
        // it is set.
        apiObservable = new B39ObservableFactory();
        String ip = PreferenceUtils.getString(baseView.getContext(),
                ServerParams.SERVER_HOST_URL.name(),
                "http://192.168.70.99");
        apiObservable.setBaseUrl(ip);
        apiObservable.init();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        // Only the subscription assigned last is held in disposable, so an earlier one still
        // running is not disposed here.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }


    /**
     * 查询卡种类相关参数
     */
    void queryCardTypeParams() {
        // The stored value is a JSON string, and the zh member of its extendProperty object is
        // sent with the query.
        String zsf = PreferenceUtils.getString(baseView.getContext(),
                "nameZsf",
                "");
        String zh = new Gson().fromJson(zsf, JsonObject.class)
                .get("extendProperty")
                .getAsJsonObject()
                .get("zh")
                .getAsString();
        disposable = apiObservable.queryCardTypeParams(userInfo, zh)
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject result) throws Exception {
                        eachLimitFromServer = result.get("dcxfxe").getAsDouble();
                        dailyLimitFromServer = result.get("drxfxe").getAsDouble();
                        // personNum is the value modifyLimit later compares with the card's
                        // personal number.
                        personNum = result.get("ryh").getAsString();
                        // The tip is formatted with the daily limit first, then the each limit.
                        baseView.displayUpdateTip(baseView.getRes().getString(R.string.demo_tip, dailyLimitFromServer, eachLimitFromServer));

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        baseView.showErrorMsg(baseView.getRes().getString(R.string.op_failed));
                    }
                });
    }

    void setUserInfo(String userInfo, String personId) {
        this.userInfo = userInfo;
        this.personId = personId;
    }

    boolean verifyLimit(String limit, double queryFromServer) {
        return true;
    }

    /**
     * 修改限额
     */
    void modifyLimit(String daily, String each) {
        // Text that is not a valid decimal makes the BigDecimal constructor throw
        // NumberFormatException, which is not caught here.
        BigDecimal eachLimit = new BigDecimal(each);
        BigDecimal dailyLimit = new BigDecimal(daily);
        // Converts yuan to fen and drops any further fraction, so 12.34 becomes 1234 and 1.235
        // becomes 123. Values beyond the int range keep only their low 32 bits.
        int eachInFen = eachLimit.multiply(new BigDecimal(100)).intValue();
        int dailyInFen = dailyLimit.multiply(new BigDecimal(100)).intValue();
        // Equal limits pass. Daily 100 with each 200 is rejected before the button is disabled, so
        // no re-enable is needed.
        if (dailyLimit.doubleValue() < eachLimit.doubleValue()) {

            baseView.showErrorMsg(baseView.getContext()
                    .getString(R.string.daily_limit_cannot_smaller_than_each_limit));
            return;
        }
        baseView.setOperationButtonEnable(false);
        // 校验卡片存在
        try {
            // A false result and an IOException from the controller both end in the
            // card-not-present message.
            if (!isCardExist()) {
                throw new IOException("card not present");
            }
        } catch (IOException e) {
            baseView.showErrorMsg(baseView.getRes().getString(R.string.card_not_present));
            e.printStackTrace();
            baseView.setOperationButtonEnable(true);
            return;
        }
        // 读卡信息
        CardInfo cardInfo = readCardInfo();
        if (null == cardInfo) {
            baseView.showErrorMsg(baseView.getRes().getString(R.string.read_card_failed));
            baseView.setOperationButtonEnable(true);
            return;
        }
        // 校验卡片是否属于登录用户
        if (!cardInfo.getPersonalNum().equals(personNum)) {
            baseView.showErrorMsg(baseView.getRes().getString(R.string.this_card_not_belong_to_login_user));
            baseView.setOperationButtonEnable(true);
            return;
        }
        // 操作卡片修改额度
        try {
            // The card is written first, so the server request below is sent only after the card
            // reports success.
            changeDealLimitOnCard(eachInFen, dailyInFen);
        } catch (IOException e) {
            baseView.showErrorMsg(baseView.getRes().getString(R.string.card_op_failed));
            baseView.setOperationButtonEnable(true);
            return;
        }
        // 调用后台修改额度
        baseView.showLoading(baseView.getRes().getString(R.string.operating));
        // The server receives the amounts as typed, in yuan, not the fen values written to the
        // card.
        disposable = apiObservable.modifyLimitNew(userInfo,
                Double.parseDouble(each),
                personId,
                Double.parseDouble(daily)).subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject result) throws Exception {
                baseView.setOperationButtonEnable(true);
                baseView.dismissLoading();
                // Any code other than 0000 is thrown with retErrMsg; RxJava passes it to the error
                // consumer below, which shows that message.
                if (result.get("retCode").getAsString().contentEquals("0000")) {
                    baseView.showErrorMsg(baseView.getRes().getString(R.string.modify_success));
                } else {
                    String errMsg = result.get("retErrMsg").getAsString();
                    throw new IllegalArgumentException(errMsg);
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Reached for network errors and for the thrown server message alike; both restore
                // the button and close the loading indicator.
                baseView.setOperationButtonEnable(true);
                baseView.dismissLoading();
                baseView.showErrorMsg(throwable.getMessage());
            }
        });
    }

    /**
     * 检验卡片是否存在
     */
    private boolean isCardExist() throws IOException {
        return SmartCardController.getInstance().isCardPresent();
    }

    /**
     * 读卡信息
     */
    private CardInfo readCardInfo() {
        SmartCardController controller = SmartCardController.getInstance();
        CardInfo cardInfo = new CardInfo();
        try {
            // An IOException turns into a null result, which the caller reports as a read failure.
            controller.readCardInfo2(cardInfo);
            return cardInfo;
        } catch (IOException e1) {
            return null;
        }
    }

    /**
     * 在卡上修改限额
     */
    private void changeDealLimitOnCard(int each, int daily) throws IOException {
        SmartCardController controller = SmartCardController.getInstance();
        int ret = controller.changeDealRule(each, daily);
        // A nonzero result code becomes an IOException carrying that code, and modifyLimit shows
        // it as a card operation failure.
        if (ret != 0) {
            throw new IOException("update card deal limit failed,res code=" + ret);
        }
    }
}
