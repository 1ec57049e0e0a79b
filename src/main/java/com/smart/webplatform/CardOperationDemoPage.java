/*
 * A fragment for trying card operations, where each button runs one exchange with the card whose
 * tag is held in cardController.CARD_TAG. Most actions follow one chain: the tag id as hex goes to
 * cardDataGenerator for access info, and Gson turns that reply's JSON "respObj" into a
 * MifareSectorDataBean holding sector number, key type and key data. cardController reads that
 * sector, the blocks go back to the generator, and its reply text appears in tv_res. Wallet
 * actions start from the card-ID reply, take the first packetInfo entry's sector and key, and use
 * key type "B". onStart must run before any click, since it creates both helpers.
 */
package com.smart.webplatform;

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
import com.smart.card.netdepend.SmartCardController;
import com.smart.databean.MifareSectorDataBean;
import com.smart.mifare.MifareCardDataGenerator;
import com.smart.utils.StringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the one click listener for every button: onCreateView registers this, and onClick
 * dispatches on view id.
 */
public class CardOperationDemoPage extends Fragment implements View.OnClickListener {


    Button btn_readId;
    Button btn_read_packet;
    Button btn_read_deal_rule;
    Button btn_verify_pwd;
    Button btn_add_money;
    Button btn_dec_money;
    Button btn_read_sector;
    Button btn_setM1Key;
    Button btn_card_exist;
    EditText et_sector_num;
    TextView tv_res;
    EditText et_input;
    EditText et_money;

    /**
     * Assigned in onStart; every click handler uses both.
     */
    SmartCardController cardController;
    MifareCardDataGenerator cardDataGenerator;

    private static final String TAG = "CardOperationDemoPage";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The key field et_m1_key is not bound here; setM1CardKey looks it up through getView()
        // when clicked.
        View v = inflater.inflate(R.layout.fragment_card_demo, container, false);
        btn_readId = v.findViewById(R.id.btn_read_card_id);
        btn_readId.setOnClickListener(this);
        tv_res = v.findViewById(R.id.tv_res);
        btn_read_packet = v.findViewById(R.id.btn_read_packet);
        btn_read_packet.setOnClickListener(this);
        btn_read_deal_rule = v.findViewById(R.id.btn_read_deal_rule);
        btn_read_deal_rule.setOnClickListener(this);
        btn_verify_pwd = v.findViewById(R.id.btn_verify_pwd);
        btn_verify_pwd.setOnClickListener(this);
        et_input = v.findViewById(R.id.et_input);
        et_money = v.findViewById(R.id.et_amount_in_fen);
        btn_add_money = v.findViewById(R.id.btn_add_money);
        btn_dec_money = v.findViewById(R.id.btn_dec_money);
        btn_add_money.setOnClickListener(this);
        btn_dec_money.setOnClickListener(this);
        btn_read_sector =  v.findViewById(R.id.btn_read_sector);
        btn_read_sector.setOnClickListener(this);
        et_sector_num = v.findViewById(R.id.et_sector_num);
        btn_card_exist = v.findViewById(R.id.btn_card_exist);
        btn_card_exist.setOnClickListener(this);
        btn_setM1Key = v.findViewById(R.id.btn_set_m1_key);
        btn_setM1Key.setOnClickListener(this);
        return v;
    }



    @Override
    public void onStart() {
        super.onStart();
        cardController = SmartCardController.getInstance();
        // Runs on every start, so the generator is replaced and its system key reset to the value
        // set below; a key entered through setM1CardKey lasts only until the next onStart.
        cardDataGenerator = MifareCardDataGenerator.newInstance();
        // 设置M1卡系统密钥
        cardDataGenerator.setSystemKey("YOUR_M1_SYSTEM_KEY");
    }


    @Override
    public void onClick(View v) {
        // 没有检测到卡片时不处理
        if (cardController.CARD_TAG == null) {
            return;
        }
        // An id with no case does nothing.
        switch (v.getId()) {
            case R.id.btn_read_card_id:
                readCardId();
                break;
            case R.id.btn_read_packet:
                readPacket();
                break;
            case R.id.btn_read_deal_rule:
                readDealRule();
                break;
            case R.id.btn_verify_pwd:
                verifyPwd();
                break;
            case R.id.btn_add_money:
                addMoney();
                break;
            case R.id.btn_dec_money:
                decreaseMoney();
                break;
            case R.id.btn_read_sector:
                readSector();
                break;
            case R.id.btn_card_exist:
                verifyCardExist();
                break;
            case R.id.btn_set_m1_key:
                setM1CardKey();
                break;
        }
    }

    private void setM1CardKey() {
        EditText editText = getView().findViewById(R.id.et_m1_key);
        String editStr = editText.getText().toString();
        if (TextUtils.isEmpty(editStr)) {
            Toast.makeText(getActivity(), "key is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        // Requires exactly 18 hex characters of either case: "0123456789abcdef01" passes, while 17
        // or 19 characters fail. The empty check above gives its own message first.
        if (!editStr.matches("[0-9a-fA-F]{18}")) {
            Toast.makeText(getActivity(), "key not match regex", Toast.LENGTH_SHORT).show();
            return;
        }
        cardDataGenerator.setSystemKey(editStr);
        Toast.makeText(getActivity(), "key has set", Toast.LENGTH_SHORT).show();
    }

    private void verifyCardExist() {
        String isExist = cardController.isCardExists();
        displayResStr(isExist);
    }

    private void readSector() {
        // 获取到卡片十六进制的序列号
        String cardSn = StringUtils.bytesToHexString(cardController.CARD_TAG.getId());
        String authKeyInfoStr = cardDataGenerator.getCardNoAccessInfo(cardSn);
        cardDataGenerator.getCardNoAccessInfo(cardSn);
        String sectorDataBean = null;
        try {
            // Bad JSON or a missing "respObj" throws JSONException, which is caught and leaves
            // sectorDataBean null, so the empty check below ends the method.
            sectorDataBean = ((JSONObject) new JSONObject(authKeyInfoStr).get("respObj")).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(sectorDataBean)) {
            return;
        }
        Gson gson = new Gson();
        Log.d(TAG, "readSector: authKeyInfo received");
        MifareSectorDataBean mifareSectorDataBean = gson.fromJson(sectorDataBean, MifareSectorDataBean.class);
        if (mifareSectorDataBean != null) {
            int sectorNo = mifareSectorDataBean.getSectorNo();
            String keyType = mifareSectorDataBean.getKeyType();
            String keyData = mifareSectorDataBean.getKeyData();
            // Unlike the other actions, this uses readInfoSector, whose text is shown as is rather
            // than sent back to the generator as block beans.
            String sectorDataStr = cardController.readInfoSector(sectorNo, cardSn, keyType, keyData);
            displayResStr(sectorDataStr);
        }
    }

    private void verifyPwd() {
        if (TextUtils.isEmpty(et_input.getText().toString())) {
            return;
        }
        // The PIN must be exactly six characters; anything else returns without a message.
        if (et_input.getText().length() != 6) {
            return;
        }
        String input_pwd = et_input.getText().toString();
        // 获取到卡片十六进制的序列号
        String cardSn = StringUtils.bytesToHexString(cardController.CARD_TAG.getId());
        String authKeyInfoStr = cardDataGenerator.getCardNoAccessInfo(cardSn);
        Log.d(TAG, "readCardId: authKeyInfo received");
        String sectorDataBean = null;
        try {
            sectorDataBean = ((JSONObject) new JSONObject(authKeyInfoStr).get("respObj")).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(sectorDataBean)) {
            return;
        }
        Gson gson = new Gson();
        MifareSectorDataBean mifareSectorDataBean = gson.fromJson(sectorDataBean, MifareSectorDataBean.class);
        if (mifareSectorDataBean != null) {
            int sectorNo = mifareSectorDataBean.getSectorNo();
            String keyType = mifareSectorDataBean.getKeyType();
            String keyData = mifareSectorDataBean.getKeyData();
            List<MifareSectorDataBean.BlockDataBean> sectorDataBean2 = cardController.readInfoBySector(sectorNo, cardSn, keyType, keyData);
            if (sectorDataBean2 == null || sectorDataBean2.size() == 0) {
                return;
            }
            // The sector blocks and the typed PIN go together to requestCardPSW, and its reply is
            // shown unchanged.
            String cardPswResp = cardDataGenerator.requestCardPSW(cardSn, sectorDataBean2, input_pwd);
            displayResStr(cardPswResp);
        }
    }


    private void readDealRule() {
        // 获取到卡片十六进制的序列号
        String cardSn = StringUtils.bytesToHexString(cardController.CARD_TAG.getId());
        // Asks for the key through getCardRuleAccessKey instead of getCardNoAccessInfo, so the
        // sector and key come from that reply.
        String authKeyInfoStr = cardDataGenerator.getCardRuleAccessKey(cardSn);
        String sectorDataBean = null;
        try {
            sectorDataBean = ((JSONObject) new JSONObject(authKeyInfoStr).get("respObj")).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(sectorDataBean)) {
            return;
        }
        Gson gson = new Gson();
        MifareSectorDataBean mifareSectorDataBean = gson.fromJson(sectorDataBean, MifareSectorDataBean.class);
        int sectorNo = mifareSectorDataBean.getSectorNo();
        String keyType = mifareSectorDataBean.getKeyType();
        String keyData = mifareSectorDataBean.getKeyData();
        // 读取获取到交易规则
        List<MifareSectorDataBean.BlockDataBean> ruleSectorData = cardController.readInfoBySector(sectorNo, cardSn, keyType, keyData);
        // A failed or empty read is only logged, and an empty generator reply shows nothing.
        if (ruleSectorData != null && ruleSectorData.size() > 0) {
            String requestCardRuleInfo = cardDataGenerator.requestCardRuleInfo(cardSn, ruleSectorData);
            if (!TextUtils.isEmpty(requestCardRuleInfo)) {
                displayResStr(requestCardRuleInfo);
            }
        } else {
            Log.d(TAG, "readDealRule: read failed");
        }

    }

    private void readCardId() {
        // getCardIDResp returns null when any step fails, and then nothing is shown.
        String cardIDResp = getCardIDResp();
        if (!TextUtils.isEmpty(cardIDResp)) {
            displayResStr(cardIDResp);
        }
    }

    private void readPacket() {
        String cardIDResp = getCardIDResp();
        if (!TextUtils.isEmpty(cardIDResp)) {
            String cardSn = StringUtils.bytesToHexString(cardController.CARD_TAG.getId());
            // 读取钱包信息
            try {
                JSONObject cardIDRespObj = new JSONObject(cardIDResp);
                // An empty packetInfo array makes getJSONObject(0) throw JSONException, which is
                // caught below, so nothing is read.
                JSONArray jsonArray = cardIDRespObj.getJSONArray("packetInfo");
                // 读第一个钱包信息
                JSONObject packetInfo0 = jsonArray.getJSONObject(0);
                int write_sector_num = packetInfo0.getInt("packetSector");
                String write_key_hex = packetInfo0.getString("packetKey");
                List<MifareSectorDataBean.BlockDataBean> readDataBeans = cardController
                        .readInfoBySector(write_sector_num, cardSn, "B", write_key_hex);
                if (readDataBeans == null || readDataBeans.size() == 0) {
                    return;
                }
                String packetInfo = cardDataGenerator.requestCardMoney(readDataBeans);
                Log.d(TAG, "readCardId: packet 0 info=" + packetInfo);
                if (!TextUtils.isEmpty(packetInfo)) {
                    displayResStr(packetInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addMoney() {
        if (TextUtils.isEmpty(et_money.getText().toString())) {
            return;
        }
        // The field must hold a decimal int; a positive value goes to the add branch of
        // changeAmount.
        changeAmount(Integer.parseInt(et_money.getText().toString()));
    }

    private void decreaseMoney() {
        if (TextUtils.isEmpty(et_money.getText().toString())) {
            return;
        }
        // Negating lets changeAmount choose by sign: 500 becomes -500 and leads to
        // requestDecMoney(500, ...).
        changeAmount(-Integer.parseInt(et_money.getText().toString()));
    }

    /**
     * Reads the first wallet sector, asks the generator for new block data reflecting the change,
     * then writes it back. An addAmt of 0 takes neither branch, so the reply stays null and the
     * method returns before any write.
     */
    private void changeAmount(int addAmt) {
        String cardIDResp = getCardIDResp();
        if (!TextUtils.isEmpty(cardIDResp)) {
            String cardSn = StringUtils.bytesToHexString(cardController.CARD_TAG.getId());
            // 读取钱包信息

            try {
                JSONObject cardIDRespObj = new JSONObject(cardIDResp);
                JSONArray jsonArray = cardIDRespObj.getJSONArray("packetInfo");
                // 读第一个钱包信息
                JSONObject packetInfo0 = jsonArray.getJSONObject(0);
                int write_sector_num = packetInfo0.getInt("packetSector");
                String write_key_hex = packetInfo0.getString("packetKey");
                List<MifareSectorDataBean.BlockDataBean> moneyBlocks = cardController
                        .readInfoBySector(write_sector_num, cardSn, "B", write_key_hex);
                if (moneyBlocks == null || moneyBlocks.size() == 0) {
                    return;
                }
                String cardSectorDataResp = null;
                // The generator gets only the magnitude, because the sign has already chosen add
                // or decrease.
                int addInt = Math.abs(addAmt);
                if (addAmt > 0) {
                    cardSectorDataResp = cardDataGenerator.requestAddMoney(addInt, moneyBlocks);
                } else if (addAmt < 0) {
                    cardSectorDataResp = cardDataGenerator.requestDecMoney(addInt, moneyBlocks);
                }
                Log.d(TAG, "changeAmount: cardSectorDataResp=" + cardSectorDataResp);
                if (cardSectorDataResp == null) {
                    return;
                }
                JSONObject cardSectorDataRespObj = new JSONObject(cardSectorDataResp);
                if (!cardSectorDataRespObj.has("respObj")) {   // refused, e.g. more than the balance
                    displayResStr(cardSectorDataResp);
                    return;
                }
                // The new block data comes from "respObj".
                JSONObject respOBj = (JSONObject) cardSectorDataRespObj.get("respObj");
                String sectorDataBeanStr = respOBj.toString();
                Gson gson = new Gson();
                MifareSectorDataBean sectorDataBean = gson.fromJson(sectorDataBeanStr, MifareSectorDataBean.class);
                if (sectorDataBean != null) {
                    Log.d(TAG, "changeAmount: new sectorDataBean=" + sectorDataBean.toString());
                    List<MifareSectorDataBean.BlockDataBean> blockDataBeans = sectorDataBean.getBlockDatas();
                    // Writes to the same sector with the same key type and key used for the read,
                    // so the new blocks go where the wallet data was read from.
                    String respStr = cardController.writeInfoBySectorNum(write_sector_num, cardSn, "B",
                            write_key_hex, blockDataBeans);
                    displayResStr(respStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private void displayResStr(String res) {
        Log.w(TAG, "displayResStr: " + res);
        tv_res.setText(res);
    }

    /**
     * 获取到卡片身份信息
     */
    String getCardIDResp() {
        // 获取到卡片十六进制的序列号
        String cardSn = StringUtils.bytesToHexString(cardController.CARD_TAG.getId());
        // 读取密钥
        String authKeyInfoStr = cardDataGenerator.getCardNoAccessInfo(cardSn);
        Log.i(TAG, "readCardId: cardSn in hex=" + cardSn);
        // Every failed step, whether unparseable access info, no bean, or an empty sector read,
        // returns null, and each caller here treats an empty result as nothing to show.
        String sectorDataBean = null;
        try {
            sectorDataBean = ((JSONObject) new JSONObject(authKeyInfoStr).get("respObj")).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(sectorDataBean)) {
            return null;
        }
        Gson gson = new Gson();
        MifareSectorDataBean mifareSectorDataBean = gson.fromJson(sectorDataBean, MifareSectorDataBean.class);
        if (mifareSectorDataBean == null) {
            return null;
        }

        int sectorNo = mifareSectorDataBean.getSectorNo();
        String keyType = mifareSectorDataBean.getKeyType();
        String keyData = mifareSectorDataBean.getKeyData();
        List<MifareSectorDataBean.BlockDataBean> sectorDataBean2 = cardController.readInfoBySector(sectorNo, cardSn, keyType, keyData);
        if (sectorDataBean2 != null && sectorDataBean2.size() != 0) {
            // 传递数据获取读取数据结果
            String cardIdResp = cardDataGenerator.requestCardID(cardSn, sectorDataBean2);
            Log.d(TAG, "readCardId: card id resp received");
            return cardIdResp;
        }

        return null;
    }
}
