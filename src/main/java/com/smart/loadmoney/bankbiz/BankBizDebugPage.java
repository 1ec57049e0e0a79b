/*
 * Debug screen with four buttons that send sample bank requests. Load, balance query and card
 * binding go through one BankBizOperator to a host and port read from preferences. A fourth button
 * builds a signed payment string and sends it through CCBPayOperator. The fragment listens for
 * replies to the first three. bizCode records which of those was sent last, so onReceive can
 * choose the parser that fills tv_res. Views are found in onCreateView, while the operator and all
 * click handlers are set up in onStart.
 */
package com.smart.loadmoney.bankbiz;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.smart.bank.PayResultListener;
import com.smart.bank.ccb.CCBPayOperator;
import com.smart.ServerParams;
import com.smart.loadmoney.R;
import com.smart.utils.PreferenceUtils;
import com.smart.socket.SendResultListener;
import com.smart.util.DataUtil;

import java.util.Map;

public class BankBizDebugPage extends Fragment implements SendResultListener {
    private static final String TAG = "BankBizDebugPage";
    TextView tv_res;

    Button btn_load;
    Button btn_query;
    Button btn_bind_bank;
    Button btn_ccbPay;

    BankBizOperator operator;

    public static final int LOAD_MONEY = 0;
    public static final int QUERY_BANK_BALANCE = 1;
    public static final int BIND_BANK_CARD = 2;

    /**
     * One shared field covers every request. A reply that arrives after a different button has
     * been pressed is parsed as the later request type.
     */
    int bizCode = LOAD_MONEY;
    boolean isLoading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_bank_biz_debug, container, false);

        tv_res = view.findViewById(R.id.tv_res);
        btn_load = view.findViewById(R.id.btn_load);
        btn_query = view.findViewById(R.id.btn_query_balance);
        btn_bind_bank = view.findViewById(R.id.btn_bind_bank_card);
        btn_ccbPay = view.findViewById(R.id.btn_ccb_pay);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new operator is created on each onStart, so host settings are read again every time
        // the page becomes visible. It must exist before initServerHost, which calls its setters.
        operator = new BankBizOperator();

        initServerHost();
        btn_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLoading = true;
                // bizCode is set before the send so the reply routes to parseLoadResp.
                bizCode = LOAD_MONEY;
                operator.sendLoadReqInJson("98877", 9191L,
                        "张三", "0000000000000000000", 2000, "A",
                        "000000000000000001", BankBizDebugPage.this);
            }
        });

        btn_query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLoading = false;
                bizCode = QUERY_BANK_BALANCE;
                operator.sendQueryBalanceReqInJson("98877", "0000000000000000000",
                        "A", "000000000000000001", BankBizDebugPage.this);
            }
        });

        btn_bind_bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bizCode = BIND_BANK_CARD;
                operator.bindBankAccount("0000000000000000000", "99901989",
                        10000, "John Doe", "A",
                        "000000000000000002", "123456", BankBizDebugPage.this);
            }
        });

        //CCB pay test code here.
        btn_ccbPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is enabled again only inside onPaySuccess or onPayFailed. If neither
                // runs, it stays disabled.
                btn_ccbPay.setEnabled(false); /* disable the btn_ccbPay to avoid repeated click. */

                // This local CCBPayOperator hides the BankBizOperator field of the same name
                // inside this handler.
                CCBPayOperator operator = new CCBPayOperator();
                operator.init(getActivity());

                String jsonBillingParams = "{\n" +
                        "  \"MERCHANTID\": \"MERCHANT_ID_PLACEHOLDER\",\n" +
                        "  \"POSID\": \"POS_ID_PLACEHOLDER\",\n" +
                        "  \"BRANCHID\": \"BRANCH_ID_PLACEHOLDER\",\n" +
                        "  \"ORDERID\": \"46356\",\n" +
                        "  \"PAYMENT\": \"0.01\",\n" +
                        "  \"PUB\": \"PUB_KEY_PLACEHOLDER\",\n" +
                        "  \"REGINFO\": \"99901854\",\n" +
                        "  \"PROINFO\": \"cell phone fee\"\n" +
                        "}";
                Map<String, String> billingParamsMap = operator.initParamsMap(jsonBillingParams);
                String billingStr = operator.generatePayParamsStr(billingParamsMap);
                // The digest is taken over the string built while PUB is still in the map.
                // Removing PUB afterwards means the sent string carries MAC but not PUB; swapping
                // these steps would change the digest.
                String md5Res = operator.getMD5(billingStr.getBytes());
                billingParamsMap.put("MAC", md5Res);
                billingParamsMap.remove("PUB");

                String payParamsStr = operator.generatePayParamsStr(billingParamsMap);

                Log.d(TAG, "onClick: actual payParams str=>" + payParamsStr);

                // Both callbacks only re-enable the button and log; the payment result is not
                // shown in tv_res.
                operator.sendPayReq(payParamsStr, new PayResultListener() {
                    @Override
                    public void onPaySuccess() {
                        btn_ccbPay.setEnabled(true);
                        Log.d(TAG, "onPaySuccess: ");
                    }

                    @Override
                    public void onPayFailed(String errorMsg) {
                        btn_ccbPay.setEnabled(true);
                        Log.d(TAG, "onPayFailed: error msg=" + errorMsg);
                    }
                });
            }
        });
    }

    /**
     * The host and port are looked up in preferences under the names of the ServerParams
     * constants. Built-in defaults are used when nothing is stored. The machine id is always the
     * same fixed value.
     */
    private void initServerHost()
    {
        operator.setIp(
                PreferenceUtils.getString(getActivity(), ServerParams.LOAD_SERVER_IP.name(), "192.168.7.47")
        );
        operator.setPort(
                PreferenceUtils.getInt(getActivity(), ServerParams.LOAD_SERVER_PORT.name(), 12300)
        );
        operator.setMachineId("FFFF1234");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onReceive(byte[] data) {
        // The raw reply is turned into hex text for the log and for the first display in tv_res.
        String respStr = DataUtil.parseArrayToHexStr(data);

        Log.d(TAG, "onReceive: respStr=" + respStr);

        // The byte array is all zero and is not related to the received data, so the parsed
        // integer does not affect what is shown.
        // The hex text is shown first and then replaced by the parsed text for load and balance
        // replies; bind-card replies keep only the hex text.
        tv_res.setText(respStr);
        // bizCode picks the parser. The bind-card branch is empty, so its reply stays on screen as
        // hex.
        if(bizCode == LOAD_MONEY) {
            parseLoadResp(data);
        }else if(bizCode == QUERY_BANK_BALANCE){
            parseQueryBankBalanceResp(data);
        }else if(bizCode == BIND_BANK_CARD){

        }
    }

    private void parseQueryBankBalanceResp(byte[] data) {
        // The text shown is whatever parseQueryBankBalanceJsonResp returns for these bytes, after
        // the "bank balance=" label.
        String bankBalance = operator.parseQueryBankBalanceJsonResp(data);
        tv_res.setText("bank balance=" + bankBalance);
    }

    private void parseLoadResp(byte[] data) {
        // The text shown is whatever parseLoadMoneyJsonResp returns for these bytes, after the
        // "load resp=" label.
        String jsonLoadResp = operator.parseLoadMoneyJsonResp(data);
        tv_res.setText("load resp=" + jsonLoadResp);
    }

    @Override
    public void onFailed(int errorCode) {
        // A send failure replaces any earlier reply text with the error code. bizCode is left
        // unchanged, so a later reply is still parsed by the last request type.
        tv_res.setText("send req failed,error code=" + errorCode);
    }
}
