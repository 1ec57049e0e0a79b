/*
 * Fragment screen that moves the balance of an old card to the server. When the NFC controller
 * reports a tag, it reads two record sets into one Bundle, refuses expired cards, and shows the
 * person number, balance and trade count. Pressing confirm sends the person id, deal number and
 * balance in yuan to the server. On a "0000" reply it rewrites the card, then shows success and
 * stores a local pay record; other replies or a network failure show a failure panel. cardBundle
 * is the state shared between the tag callback and the confirm button, and the tag listener is
 * attached in onResume and cleared in onStop.
 */
package com.smart.card.transfer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.smart.B39.B39BizRepo;
import com.smart.ServerParams;
import com.smart.card.UESTCM1CardOperationImpl;
import com.smart.card.nonet.M1CardOperation;
import com.smart.card.nonet.SmartCardController;
import com.smart.js_bridge.JSONMsgUtil;
import com.smart.nativepage.LogoutCountDownService;
import com.smart.pay.payRecord.PayRecordEntity;
import com.smart.prepose.BizParamsConst;
import com.smart.prepose.PrePoseBiz;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Route(path = "/App/oldToNew")
public class CardTransferPageUESTCImpl extends Fragment implements SmartCardController.OnNFCTagFoundListener {
    private static final String TAG = "CardTransferPage";
    /**
     * Holds the latest card data read by onTagDiscover. It stays null until a read succeeds, so
     * confirm does nothing before a card has been tapped.
     */
    private Bundle cardBundle;
    M1CardOperation operation;
    SmartCardController cardController;

    public CardTransferPageUESTCImpl() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frag_old_to_new, container, false);
        Button backBtn;
        backBtn = contentView.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToOrigPage();
            }
        });
        contentView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToOrigPage();
            }
        });
        Button confirmButton = contentView.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cardBundle != null) {
                    v.setVisibility(View.GONE);   // one request per card; a card tap shows it again
                    sendOldCardInfoToServer(cardBundle);
                }
            }
        });
        TextView pageTitle = contentView.findViewById(R.id.tv_title_top);
        pageTitle.setText(R.string.old_card_to_new);
        contentView.findViewById(R.id.iv_exit_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Triggers the early logout and clears the stored login flag before leaving the
                // page.
                LogoutCountDownService.logoutAhead();
                PreferenceUtils.putBoolean(getActivity(), BizParamsConst.SP_IS_LOGIN.name(), false);
                backToOrigPage();
            }
        });
        return contentView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Created here so that onResume, which always follows onStart, finds both objects set. A
        // fresh operation object is made on every start.
        operation = new UESTCM1CardOperationImpl();
        cardController = SmartCardController.getInstance();
    }

    @Override
    public void onResume() {
        cardController.setM1CardOperation(operation);
        // Registers this fragment for tag callbacks only while it is resumed. onStop removes it
        // again, so a stopped page gets no callbacks.
        cardController.setOnNFCTagFoundListener(this);
        super.onResume();
    }

    public Bundle getNecessaryCardInfo() throws Exception {
        Bundle returnBundle = new Bundle();

        // Both reads fill the same Bundle, so the keys used later (cardExp, card_money,
        // personalNum, card_total_trade_count, deal_num) come from their combined output. An
        // exception from either read propagates to onTagDiscover.
        cardController.readBasicInfo2(returnBundle);
        cardController.readMainPacketInfo2(returnBundle);
        return returnBundle;
    }

    void displayCardInfo(Bundle cardInfo) {
        ViewGroup cardInfoContainer = getView().findViewById(R.id.ll_card_info);
        cardInfoContainer.setVisibility(View.VISIBLE);
        TextView personNumTv = getView().findViewById(R.id.tv_person_num);
        TextView balanceTv = getView().findViewById(R.id.tv_wallet_balance);
        TextView tradeCountTv = getView().findViewById(R.id.tv_trade_count);
        int moneyCent = cardInfo.getInt("card_money");
        // Bundle.getInt returns 0 for a missing key. Division by 100 always terminates, so
        // BigDecimal.divide cannot throw here: 1234 cents becomes 12.34.
        double money = new BigDecimal(moneyCent).divide((new BigDecimal(100))).doubleValue();
        String balance = getString(R.string.balance_tip) + "<font color='#FF0000'><big>" + money + "</big></font>" +
                getString(R.string.money_unit_yuan);
        personNumTv.setText(getString(R.string.person_num_tip, cardInfo.getString("personalNum")));
        balanceTv.setText(Html.fromHtml(balance));
        int tradeCount = cardInfo.getInt("card_total_trade_count"); //累计交易次数。
        tradeCountTv.setText(getString(R.string.trade_count_tip, tradeCount));
        Button confirmBtn = getView().findViewById(R.id.btn_confirm);
        // Confirm is shown only here, after a card has passed the expiry check.
        confirmBtn.setVisibility(View.VISIBLE);
    }

    void backToOrigPage() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // If no fragment is registered under mainFunc, nothing happens and this page stays on
        // screen.
        Fragment mainFragment = fragmentManager.findFragmentByTag("mainFunc");
        if (mainFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.main_container, mainFragment).commit();
        }
    }

    void hideCardInfo() {
        ViewGroup viewGroup = getView().findViewById(R.id.ll_card_info);
        viewGroup.setVisibility(View.GONE);
    }

    void hideRemindTip() {
        ViewGroup remindTipContainer = getView().findViewById(R.id.ll_put_card_tip);
        remindTipContainer.setVisibility(View.GONE);
    }

    void displayErrorMsg(String reason) {
        hideRemindTip();
        hideCardInfo();
        ViewGroup viewGroup = getView().findViewById(R.id.ll_transfer_result);
        viewGroup.setVisibility(View.VISIBLE);
        TextView flagTv = viewGroup.findViewById(R.id.tv_flag);
        flagTv.setText(R.string.transfer_failed);
        ImageView flagIv = getView().findViewById(R.id.iv_flag);
        flagIv.setImageResource(R.mipmap.fail_2x);
        TextView reasonTv = viewGroup.findViewById(R.id.tv_reason);
        reasonTv.setText(getString(R.string.reason_tip) + reason);
        Button confirmBtn = getView().findViewById(R.id.btn_confirm);
        confirmBtn.setVisibility(View.GONE);
    }

    /**
     * parse the date-string, and compare with now. to check out if the date included by the dateStr is after now.
     *
     * @param dateStr "yyyyMMdd" format
     * @return true if the card can be transfer,otherwise it return false
     */
    boolean verifyCardExp(String dateStr) {
        // Parsing gives midnight at the start of the expiry day. A card expiring today is
        // therefore not after now and is refused, and a parse failure also returns false.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date d = null;
        try {
            d = dateFormat.parse(dateStr);
            return d.after(new Date());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    void displaySuccessMsg() {
        hideCardInfo();
        ViewGroup viewGroup = getView().findViewById(R.id.ll_transfer_result);
        viewGroup.setVisibility(View.VISIBLE);
        TextView flagTv = viewGroup.findViewById(R.id.tv_flag);
        flagTv.setText(R.string.transfer_success);
        ImageView flagIv = getView().findViewById(R.id.iv_flag);
        flagIv.setImageResource(R.mipmap.success_2x);
        viewGroup.findViewById(R.id.tv_reason).setVisibility(View.GONE);
        Button confirmBtn = getView().findViewById(R.id.btn_confirm);
        confirmBtn.setVisibility(View.GONE);
    }

    /**
     * check if the cardinfo belongs to the user who
     * logged in on thd app.
     */
    public boolean isCardInfoMatchesLoginUser(String user, String cardInfo) {
        return user.contentEquals(cardInfo);
    }

    public void sendOldCardInfoToServer(Bundle cardInfo) {
        int oldCardMoneyCent = cardInfo.getInt("card_money");
        // The same yuan value is sent to the server and later saved in the pay record, so both
        // always agree.
        double oldCardMoney = new BigDecimal(oldCardMoneyCent).divide((new BigDecimal(100))).doubleValue();
        String personId = PreferenceUtils.getString(getActivity(), BizParamsConst.PERSON_ID.name(), "");
        String serverBaseUrl = PreferenceUtils.getString(getActivity(), ServerParams.SERVER_HOST_URL.name(), "http://192.168.70.99");
        // Plain http selects port 9110, while https or any other prefix selects 9010. The port is
        // appended to the stored host to form the static base URL before the repository is
        // created.
        int port = serverBaseUrl.startsWith("http") && !serverBaseUrl.startsWith("https") ? 9110 : 9010;
        B39BizRepo.BASE_URL = serverBaseUrl + ":" + port;
        B39BizRepo bizRepo = new B39BizRepo();
        bizRepo.sendOldTransferNewReq(personId, cardInfo.getInt("deal_num"), oldCardMoney, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The callback can arrive after the fragment is detached, when getView and
                // getString are unavailable, so it returns without touching the UI.
                if (!isAdded()) {
                    return;
                }
                // An unsuccessful HTTP status shows nothing, and the confirm button stays hidden
                // until the next card tap.
                if (response.isSuccessful()) {
                    String jsonMsg = response.body();
                    Map<String, String> msgMap = JSONMsgUtil.parseJsonToMap(jsonMsg);
                    String code = msgMap.get("code");
                    if (code.contentEquals("0000")) {
                        // The card is rewritten before success is shown, and the record is saved
                        // only when that write returned true.
                        if (writeCardAfterTransfer()) {
                            displaySuccessMsg();
                            saveTransferRecord(oldCardMoney);
                        } else {
                            displayErrorMsg(getString(R.string.card_op_failed));
                        }
                    } else {
                        String msg = msgMap.get("message");
                        displayErrorMsg(msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                if (!isAdded()) {
                    return;
                }
                displayErrorMsg(getString(R.string.connect_failed));
            }
        });
    }

    void saveTransferRecord(double oldCardMoney) {
        PrePoseBiz prePoseBiz = new PrePoseBiz();
        PayRecordEntity entity = new PayRecordEntity();
        // The transferred amount is stored as incoming money, with no outgoing money.
        entity.setInMoney(oldCardMoney);
        entity.setOutMoney(0d);
        entity.setTradeMoneyActual(oldCardMoney);
        entity.setTradeMedium(4);
        entity.setTradeTime(new Date());
        prePoseBiz.savePayRecord(entity);
    }

    boolean writeCardAfterTransfer() {
        Bundle writeBundle = new Bundle();
        // Writes to whatever card the controller currently holds, so the old card must still be
        // present when the server replies.
        try {
            // an expiry date in the past marks the old card as no longer usable
            cardController.updateCardExp("20010101");
            cardController.writeMainPacketInfo2(writeBundle);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onStop() {
        cardController.setOnNFCTagFoundListener(null);
        super.onStop();
    }

    @Override
    public void onTagDiscover() {
        try {
            cardBundle = getNecessaryCardInfo();
            // cardExp is expected in yyyyMMdd form. Expired or unparsable dates show the expiry
            // error instead of the card details, and that error panel also hides confirm.
            if (verifyCardExp(cardBundle.getString("cardExp"))) {
                displayCardInfo(cardBundle);
                hideRemindTip();
            } else {
                displayErrorMsg(getString(R.string.card_over_expire));
            }
        } catch (Exception e) {
            // Any read failure shows the read-failed panel. cardBundle keeps its previous value,
            // but confirm stays hidden.
            displayErrorMsg(getString(R.string.read_card_failed));
            e.printStackTrace();
        }
    }


}
