/*
 * Singleton that binds an Activity to Android NFC foreground dispatch, keeps the last discovered
 * tag, and answers page-facing queries as JSON strings. initNFC must run first, because it stores
 * the Activity and adapter that startNFC, stopNFC and the JSON methods read. setNewTag takes the
 * tag from a TECH_DISCOVERED intent, stores it in CARD_TAG and passes it to the CPU and Mifare
 * operators, which the read, write and key methods then drive. Those methods first compare the
 * caller's serial with the hex of the current tag id, so a request aimed at one card is refused
 * once another card is presented.
 */
package com.smart.card.netdepend;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.TagTechnology;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.smart.databean.JsonRespBean;
import com.smart.databean.MifareSectorDataBean;
import com.smart.utils.StringUtils;
import com.smart.webplatform.R;

import java.io.IOException;
import java.util.List;

public class SmartCardController {

    private static final String TAG = "SmartCardController";

    /**
     * Created eagerly at class load, and getInstance always returns this one object, so NFC state
     * and the current tag are shared by every caller.
     */
    private static SmartCardController instance = new SmartCardController();

    // Hold dependency for NFC read write.

    private Activity mActivity;

    private PendingIntent mPendingIntent;

    private NfcAdapter mAdapter;

    private IntentFilter[] mFilters;

    private String[][] mTechLists;

    /**
     * Both operators receive the same tag in setNewTag. The CPU one serves the isUsingCPU probe,
     * and the Mifare one serves the sector read, write and key methods.
     */
    private CpuCardOperator cpuCardOperation = new CpuCardOperator();

    private MifareCardOperator mifareCardOperation = new MifareCardOperator();

    /**
     * Last tag stored by setNewTag, and null until then. It stays set after the card leaves the
     * field, which is why isCardPresent reconnects instead of only testing for null.
     */
    public Tag CARD_TAG;

    /**
     * CODE_CPU_CARD and CODE_M1_CARD are the cardKind values isCardExists puts in its JSON.
     * CODE_SUCCESS and CODE_FAILED are the resultCode strings used in the JSON replies here.
     */
    public static final int CODE_CPU_CARD = 20; // Use CPU card.

    public static final int CODE_M1_CARD = 8; // Use M1 card.

    public static final String CODE_FAILED = "0001"; // No card or wrong operation.

    public static final String CODE_SUCCESS = "0000"; // Op success.

    public static final String CARD_KIND = "cardKind";

    public static final String CARD_SN = "cardSn";

    public static final String KEY_RESULT_CODE = "resultCode";

    public static final String KEY_RESULT_MSG = "resultMessage";

    private static final int FAIL = -1;

    private static final int SUCCESS = 0;

    private SmartCardController() {

    }

    public static SmartCardController getInstance() {
        return instance;
    }

    /*filterAction is TECH_ACTION Initialize the NFC adapter to prepare for
    * obtaining card information
    *
    * step 1: initNFC
    *
    * step 2: startNFC
    * */
    public void initNFC(Activity mActivity) {
        this.mActivity = mActivity;

        mAdapter = NfcAdapter.getDefaultAdapter(this.mActivity);

        // FLAG_ACTIVITY_SINGLE_TOP makes the dispatched tag intent reach the running Activity
        // instead of starting a new copy, so the host can pass that intent on to setNewTag.
        mPendingIntent = PendingIntent.getActivity(this.mActivity, 0,
                new Intent(this.mActivity, this.mActivity.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);

        // Init filter to filer intent.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            // Matches any MIME type. addDataType throws a checked exception only for a malformed
            // type, so that exception is rethrown unchecked instead of being declared.
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        // Only this one filter is registered. Each inner array of the tech lists below is one
        // accepted alternative, so a tag offering either MifareClassic or IsoDep is dispatched to
        // this Activity.
        mFilters = new IntentFilter[]{filter};

        // 设置可以process的卡片类型
        mTechLists = new String[][]{
                new String[]{MifareClassic.class.getName()},
                new String[]{IsoDep.class.getName()},
        };

    }

    public void startNFC() {
        // mAdapter is null on devices without NFC, and then start and stop do nothing. Android
        // requires foreground dispatch to be enabled only while the Activity is in the foreground,
        // so call startNFC after initNFC when resuming and stopNFC when pausing.
        if(mAdapter != null){
            mAdapter.enableForegroundDispatch(mActivity, mPendingIntent,
                    mFilters, mTechLists);
        }
    }

    public void stopNFC() {
        if(mAdapter != null) {
            mAdapter.disableForegroundDispatch(mActivity);
        }
    }

    public boolean setNewTag(Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "current act=" + action);

        // Any other action returns false and leaves the previous tag in place.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            CARD_TAG = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Log.i(TAG,"nfc tag setted");
            cpuCardOperation.setTag(CARD_TAG);
            mifareCardOperation.setTag(CARD_TAG);
            return true;
        }else {

            return false;
        }
    }

    // 以上为读写NFC节点

    /*以下为JsInterface interfaces*/

    public String isNFCSupported() {
        JsonObject msgObject = new JsonObject();
        Gson msgGson = new Gson();

        String resultCode;
        String resultMsg;
        // Support is judged only by whether initNFC obtained an adapter. getDefaultAdapter also
        // returns an adapter when NFC is switched off, so this does not report that state.
        if (mAdapter != null) {
            resultCode= CODE_SUCCESS;
            // NFC device is supported.
            resultMsg = mActivity.getString(R.string.nfc_supported);
        } else {
            resultCode = CODE_FAILED;
            // NFC device is not supported. You cannot fetch any data from
            // nfc card.
            resultMsg = mActivity.getString(R.string.nfc_not_support);
        }

        msgObject.addProperty(KEY_RESULT_CODE,resultCode);
        msgObject.addProperty(KEY_RESULT_MSG,resultMsg);

        return msgGson.toJson(msgObject);
    }

    public boolean isCardPresent() {
        if(CARD_TAG == null){
            return false;
        }else {
            // The first listed tech that is MifareClassic or IsoDep decides the handle. A tag
            // offering neither counts as absent.
            TagTechnology tag = null;
            String[] techList = CARD_TAG.getTechList();
            for (String tech : techList) {
                if (tech.equals(MifareClassic.class.getName())) {
                    tag = MifareClassic.get(CARD_TAG);
                    break;
                } else if (tech.equals(IsoDep.class.getName())) {
                    tag = IsoDep.get(CARD_TAG);
                    break;
                }
            }

            if (tag != null) {
                // Closing first drops any connection this handle still holds. connect throws if
                // the card has left the field, so any exception means not present. The final close
                // releases the card for the operators.
                try {
                    tag.close();
                    tag.connect();
                    tag.close();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    public boolean isUsingCPU() {
        try {

            // Probes by sending the operator's UC_MF command. Any exception counts as not CPU, and
            // so does any reply without the success status.
            byte[] respData = cpuCardOperation.sendCmd(CpuCardOperator.UC_MF);
            // A null or empty reply means no CPU answer. A one-byte reply makes the status-word
            // index negative, and the generic catch below turns that into false.
            if(respData == null || respData.length == 0 ) {
                return  false;
            }

            // Status word 90 00 means the card accepted the CPU card command.
            byte sw1 = respData[respData.length - 2];
            byte sw2 = respData[respData.length - 1];

            if(sw1 == (byte)0x90 && sw2 == (byte) 0x00) {
                return true;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /*
    * return a json string with either a success or a failed msg.
    * success: card checked, no error, msg contains card sn and card kind
    * failed: card not present, will return with error msg
    * */
    public String isCardExists() {

        JsonObject msgObject = new JsonObject();
        Gson msgGson = new Gson();

        String resultCode = CODE_FAILED;
        String resultMsg = mActivity.getString(R.string.card_not_present);

        // Without a reachable card, only resultCode and resultMessage are sent. With a card,
        // cardSn is the tag id in hex, and cardKind is 20 when the CPU probe gets 90 00 and 8
        // otherwise, so any card that fails the probe is reported as M1.
        if(isCardPresent()) {
            resultCode = CODE_SUCCESS;
            resultMsg = mActivity.getString(R.string.card_op_ok);

            msgObject.addProperty(CARD_SN, StringUtils.bytesToHexString(CARD_TAG.getId()));

            if(isUsingCPU()){
                msgObject.addProperty(CARD_KIND,CODE_CPU_CARD);
            }else {
                msgObject.addProperty(CARD_KIND,CODE_M1_CARD);
            }

        }

        msgObject.addProperty(KEY_RESULT_CODE,resultCode);
        msgObject.addProperty(KEY_RESULT_MSG,resultMsg);

        return msgGson.toJson(msgObject);

    }


    /*读写卡接口，适用ic卡与M1卡*/

    /*读写IC卡*/

    public List<MifareSectorDataBean.BlockDataBean> readInfoBySector(int secNo, String CARD_SN,String authType, String authKey) {

       // The parameter CARD_SN shadows the constant of the same name, so this compares the
       // caller's serial with the current tag id. CARD_TAG must already be set by setNewTag,
       // because it is read here without a null check.
       if(!CARD_SN.equals(StringUtils.bytesToHexString(CARD_TAG.getId()))){
           Log.d(TAG, "readInfoBySector: card Sn not the same");
           return null;
       }
       List<MifareSectorDataBean.BlockDataBean> blockDataBeanList =
               mifareCardOperation.readSectorData(secNo, authType, authKey);
       // An empty block list becomes null, just like a serial mismatch, so callers cannot tell the
       // two cases apart.
       if (blockDataBeanList.size() > 0) {
           for (MifareSectorDataBean.BlockDataBean blkBean : blockDataBeanList) {
               Log.d(TAG, "readInfoBySector: block num=" + blkBean.getBlockNum() + ","
                       + "data=" + StringUtils.bytesToHexString(blkBean.getBlockDataArray())
               );
           }

           return blockDataBeanList;
       }else {

           return null;
       }
    }

    public String readInfoSector(int secNo, String cardSn, String authType, String authKey) {

        // This Gson writes only fields marked @Expose, so the block fields that appear in the JSON
        // depend on the annotations in MifareSectorDataBean.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        JsonRespBean<List<MifareSectorDataBean.BlockDataBean>> respBean;

        if(!cardSn.equals(StringUtils.bytesToHexString(CARD_TAG.getId()))) {
            respBean = new JsonRespBean<>(CODE_FAILED);
            return gson.toJson(respBean);
        }

        List<MifareSectorDataBean.BlockDataBean> blockDataBeanList =
                mifareCardOperation.readSectorData(secNo, authType, authKey);

        if (blockDataBeanList.size() > 0) {
            respBean = new JsonRespBean<>(CODE_SUCCESS);

            // Copies each block's raw bytes into its string field as hex, so the reply carries the
            // data as text instead of a byte array.
            for (MifareSectorDataBean.BlockDataBean blockData:blockDataBeanList) {
                // Set hex block data string to blockData.
                    blockData.setBlockData(StringUtils.bytesToHexString(blockData.getBlockDataArray()));
            }

            respBean.setRespObj(blockDataBeanList);

        }else {
            // Reading no blocks gives the same CODE_FAILED reply as a serial mismatch.
            respBean = new JsonRespBean<>(CODE_FAILED);
        }

        return gson.toJson(respBean);

    }

    public String writeInfoBySectorNum(int secNo, String CARD_SN, String authType, String authKey, List<MifareSectorDataBean.BlockDataBean> mBlockDataBeanList) {
        Gson gson = new Gson();

        if(!CARD_SN.equals(StringUtils.bytesToHexString(CARD_TAG.getId()))){
            Log.d(TAG, "readInfoBySector: card Sn not the same");
            return gson.toJson(
                    new JsonRespBean(CODE_FAILED)
            );
        }

        // The serial is checked here and is also passed on to writeCard. The reply carries only a
        // result code, with no detail of which block failed.
        if(mifareCardOperation.writeCard(secNo, CARD_SN, authType, authKey, mBlockDataBeanList)){

            return gson.toJson(new JsonRespBean(CODE_SUCCESS));
        }else {

            return gson.toJson(new JsonRespBean(CODE_FAILED));
        }

    }

    public String writeCardPSW(int secNo, String CARD_SN, String authType, String authKey, String newKey) {
        Gson gson = new Gson();

        if(!CARD_SN.equals(StringUtils.bytesToHexString(CARD_TAG.getId()))){
            return gson.toJson(new JsonRespBean(CODE_FAILED));
        }

        // After the same serial check, the operator's updatePwd receives the sector, the current
        // auth type and key, and newKey. Its boolean alone decides the result code.
        if(mifareCardOperation.updatePwd(secNo, CARD_SN, authType, authKey, newKey)){

            return gson.toJson(new JsonRespBean(CODE_SUCCESS));
        }else {

            return gson.toJson(new JsonRespBean(CODE_FAILED));
        }

    }

}
