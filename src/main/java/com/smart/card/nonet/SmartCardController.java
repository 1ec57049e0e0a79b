/*
 * Routes NFC smart-card operations to one of two card handlers: a CPU-card handler that exchanges
 * APDU commands over IsoDep, or an M1 handler for MIFARE Classic cards. It also runs Android
 * foreground NFC dispatch for one activity. The shared instance is created statically, and initNFC
 * must run first to set the activity, adapter, filters and handlers and to load PSAM settings from
 * an asset properties file; startNFC and stopNFC then bracket dispatch. When the activity gets a
 * tech-discovered intent, setNewTag gives the tag to both handlers, probes whether the card
 * answers two CPU select commands, caches the answer in isUsingCpu and notifies a listener. Each
 * card method then either probes again or reuses the cached flag, and forwards to the matching
 * handler, returning an integer status.
 */
package com.smart.card.nonet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.smart.psamcard.IPsamManager;
import com.smart.util.DataUtil;
import com.smart.utils.PreferenceUtils;
import com.smart.utils.StringUtils;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Properties;

public class SmartCardController implements SmartCardCommonInterface {
    public static final String NFC_TAG_SETTED = "com.smart.tag_setted";
    public static final String TRADE_MONEY_IN_FEN = "tradeMoney";
    public static final String PACKET_NUM = "packet_num";
    /**
     * Status codes of isCardExists; other methods return the handlers' own codes or literal values
     * such as -1, 1, 3, 4 and -4.
     */
    private static final int SUCCESS = 0;
    private static final int FAIL = -1;
    /**
     * Connections opened by isCardExists. They are static, so they stay open between calls until
     * the next isCardExists closes them.
     */
    private static MifareClassic mfc = null;
    private static IsoDep isoDep = null;
    public static final String TAG = "SmartCardController";
    /**
     * Last tag seen, set by setNewTag or setTag; null until a tag arrives.
     */
    public Tag CARD_TAG;
    protected IPsamManager psamManager;
    /**
     * Cached card kind, written only by setNewTag and getCardTech. Methods such as
     * readBlackCardFlag, addMoney and readPacketInfo branch on it without probing, so they follow
     * whatever the last of those two calls found.
     */
    boolean isUsingCpu = false;
    private PendingIntent mPendingIntent;
    private NfcAdapter mAdapter;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    private Activity mActivity;
    private M1CardOperation m1CardOperation;
    private CpuCardOpration cpuCardOpration;
    /**
     * Set from the needPsam property; stays false when the property is missing or the asset can't
     * be read.
     */
    private boolean needPsam;
    private CardInfo mCardInfo = new CardInfo();
    private static SmartCardController instance;

    static {
        // Created eagerly, so getInstance never returns null, but the instance still needs initNFC
        // before any NFC or card call.
        instance = new SmartCardController();
    }

    /**
     * Optional callback, fired at the end of setNewTag after the card kind has been probed.
     */
    private OnNFCTagFoundListener nfcTagFoundListener;

    /**
     * Must run before startNFC or any card call, because it fixes the activity used for dispatch
     * and asset loading. mAdapter is null on devices without NFC, and startNFC and stopNFC check
     * for that.
     */
    public void initNFC(Activity activity) {
        mActivity = activity;
        mAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        // Relaunches the same activity class with SINGLE_TOP, so a discovered tag reaches the
        // running instance through onNewIntent instead of starting a new one.
        mPendingIntent = PendingIntent.getActivity(
                mActivity, 0, new Intent(mActivity, mActivity.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            // Matches any MIME type; the tech lists below do the actual filtering.
            intentFilter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        mFilters = new IntentFilter[]{
                intentFilter,
        };
        // Each inner array is one alternative, so a tag qualifies if it offers MifareClassic or if
        // it offers IsoDep.
        mTechLists = new String[][]{new String[]{MifareClassic.class.getName()},
                new String[]{IsoDep.class.getName()}};
        // Default handlers; readPsamParams replaces both again and may swap the CPU handler for a
        // configured subclass.
        cpuCardOpration = new CpuCardOpration();
        m1CardOperation = new M1CardOperation();
        readPsamParams();
    }

    /**
     * Reads four sector numbers from preferences (defaults 4, 5, 6 and 7) and hands them to the M1
     * handler under the keys wps1 to wps4.
     */
    private void initWaterMoneySectors() {
        //设置流水处理器
        int waterPacket1 = PreferenceUtils.getInt(mActivity, "WATER_PACKET_NUM_1", 4);
        int waterPacket2 = PreferenceUtils.getInt(mActivity, "WATER_PACKET_NUM_2", 5);
        int waterPacket3 = PreferenceUtils.getInt(mActivity, "WATER_PACKET_NUM_3", 6);
        int waterPacket4 = PreferenceUtils.getInt(mActivity, "WATER_PACKET_NUM_4", 7);

        ArrayMap<String, Integer> arrayMap = new ArrayMap<>();
        arrayMap.put("wps1", waterPacket1);
        arrayMap.put("wps2", waterPacket2);
        arrayMap.put("wps3", waterPacket3);
        arrayMap.put("wps4", waterPacket4);
        m1CardOperation.setWaterMoneySectors(arrayMap);
    }

    /**
     * Returns quietly when the device has no NFC adapter. Otherwise tags matching the filters are
     * delivered to mActivity while it is in the foreground.
     */
    public void startNFC() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.enableForegroundDispatch(mActivity, mPendingIntent, mFilters, mTechLists);
    }

    //set m1 card controller's op
    public void setM1CardOperation(M1CardOperation m1op) {
        // m1op must not be null, because its class name is read for the log before it is stored.
        Log.d(TAG, "setM1CardOperation: set m1 operator=>" + m1op.getClass().getSimpleName());
        m1CardOperation = m1op;
    }

    /**
     * Loads psam.properties from the app assets. If IsoDepClassName is set, that class is created
     * by reflection (it needs a public no-arg constructor) and becomes the CPU handler only if it
     * extends CpuCardOpration; otherwise the fresh default handler stays. needPsam=true together
     * with psamClassName installs an IPsamManager in the CPU handler, and needPsam false clears
     * the handler's PSAM.
     */
    private void readPsamParams() {
        Properties properties = new Properties();
        cpuCardOpration = new CpuCardOpration();
        m1CardOperation = new M1CardOperation();
        try {
            // A missing asset throws IOException, which is caught below; needPsam then stays
            // false, the default handlers remain, and setPsam is never called.
            InputStream ins = mActivity.getAssets().open("psam.properties");
            properties.load(ins);
            ins.close();
            String needPsam_str = properties.getProperty("needPsam");
            String psamMgr = properties.getProperty("psamClassName");
            String IsoClassName = properties.getProperty("IsoDepClassName");
            if (!TextUtils.isEmpty(IsoClassName)) {
                Object iso = Class.forName(IsoClassName).newInstance();
                if (iso instanceof CpuCardOpration) {
                    cpuCardOpration = (CpuCardOpration) iso;
                }
            } else {
                cpuCardOpration = new CpuCardOpration();
            }
            Log.i(TAG, "readPsamParams: current cpu oper=" + cpuCardOpration
                    .getClass().getSimpleName());
            if (!TextUtils.isEmpty(needPsam_str)) {
                // Boolean.parseBoolean is true only for "true" in any letter case; any other text
                // gives false.
                needPsam = Boolean.parseBoolean(needPsam_str);
            }
            Log.i(TAG, "setPsamParams: needPsam=" + needPsam);
            if (needPsam) {
                if (!TextUtils.isEmpty(psamMgr)) {
                    Class aClass = Class.forName(psamMgr);
                    Object iPsam = aClass.newInstance();
                    if (iPsam instanceof IPsamManager) {
                        psamManager = (IPsamManager) iPsam;
                        Log.i(TAG, "setPsamParams: psamMgr is=" + psamManager.getClass().getName());
                        cpuCardOpration.setPsam(psamManager);
                    }
                }
            } else {
                cpuCardOpration.setPsam(null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Pair with startNFC; does nothing without an adapter.
     */
    public void stopNFC() {
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(mActivity);
        }
    }

    /**
     * Feed each intent the activity receives into this method. It returns true only for
     * ACTION_TECH_DISCOVERED, after storing the tag and probing the card kind. The probe sends two
     * commands to the card on the calling thread. A probe IOException is printed and leaves
     * isUsingCpu at its previous value.
     */
    public boolean setNewTag(Intent intent) {


        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            CARD_TAG = tag;

            // Assumes the intent carries EXTRA_TAG; without it CARD_TAG is null and getTechList
            // throws here.
            Log.i(TAG, "setTag: tag list=" + Arrays.toString(CARD_TAG.getTechList()) +
                    ",cardSn=" + DataUtil.parseArrayToHexStr(CARD_TAG.getId()));
            // Both handlers get the tag before the probe, because isUsingCPU reaches the card
            // through the CPU handler.
            cpuCardOpration.setTag(CARD_TAG);
            m1CardOperation.setTag(CARD_TAG);
            try {
                isUsingCpu = isUsingCPU(tag);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (nfcTagFoundListener != null) {
                nfcTagFoundListener.onTagDiscover();
            }
            return true;
        }

        return false;
    }

    /**
     * Closes any connection left from the previous call, opens a fresh one on CARD_TAG and copies
     * the tag UID into data. data must be at least as long as the UID, or arraycopy throws.
     * Returns SUCCESS (0) or FAIL (-1). The new connection stays open in the static field until
     * the next call.
     */
    public int isCardExists(byte[] data) {
        if (CARD_TAG == null) {
            return FAIL;
        }
        try {
            // Closing first keeps two calls in a row from holding two connections; if a close
            // fails, both references are dropped and FAIL is returned.
            if (mfc != null) {
                mfc.close();
                mfc = null;
            }
            if (isoDep != null) {
                isoDep.close();
                isoDep = null;
            }
        } catch (IOException e) {
            mfc = null;
            isoDep = null;
            return FAIL;
        }
        //获取类型
        String[] techList = CARD_TAG.getTechList();
        // The flag becomes true when the tag lists IsoDep, so a tag offering both technologies
        // takes the IsoDep branch.
        boolean isMifareClassic = false;
        for (String tech : techList
                ) {
            if (tech.equals(IsoDep.class.getName())) {
                isMifareClassic = true;
                break;
            }
        }
        if (isMifareClassic) {
            try {
                // Both fields were cleared above, so this check always passes.
                if (isoDep == null) {
                    //初始化
                    isoDep = IsoDep.get(CARD_TAG);
                    //判断状态
                    if (!isoDep.isConnected()) {
                        // Closing before connect resets a technology that isn't connected. Any
                        // exception from connect, such as a tag that has left the field, returns
                        // FAIL.
                        isoDep.close();
                        isoDep.connect();
                    }
                }
            } catch (IllegalStateException e) {
                return FAIL;
            } catch (Exception e) {
                return FAIL;
            }
        } else {
            try {
                if (mfc == null) {
                    //初始化
                    mfc = MifareClassic.get(CARD_TAG);
                    //判断状态
                    if (!mfc.isConnected()) {
                        mfc.close();
                        mfc.connect();
                    }
                }
            } catch (IllegalStateException e) {
                return FAIL;
            } catch (Exception e) {
                return FAIL;
            }
        }

        // The UID comes from the Tag object, not from the connection just opened.
        byte[] id = CARD_TAG.getId();
        System.arraycopy(id, 0, data, 0, id.length);
        return SUCCESS;
    }

    /**
     * Probes the card kind on each call without updating isUsingCpu, then delegates. Any exception
     * leaves result at -1.
     */
    @Override
    public int readCardInfo(CardInfo cardInfo) {
        int result = -1;
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                result = cpuCardOpration.readCardInfo(cardInfo);
            } else {
                result = m1CardOperation.readCardInfo(cardInfo);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static SmartCardController getInstance() {
        return instance;
    }

    /**
     * Checks presence by briefly connecting to and closing the first MifareClassic or IsoDep entry
     * in tech-list order. Connection errors give false.
     */
    private boolean isCardExist(Tag tag) {
        if (tag == null) {
            return false;
        }
        //获取类型
        String[] techList = tag.getTechList();
        TagTechnology ttech = null;
        for (String tech : techList
                ) {
            if (tech.equals(MifareClassic.class.getName())) {
                ttech = MifareClassic.get(tag);
                break;
            } else if (tech.equals(IsoDep.class.getName())) {
                ttech = IsoDep.get(tag);
                break;
            }
        }
        if (ttech != null) {
            try {
                ttech.connect();
                ttech.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public void setCpuCardOpration(CpuCardOpration cpuCardOpration) {
        this.cpuCardOpration = cpuCardOpration;
    }

    /**
     * Decides the card kind by sending the CPU handler's UC_MF and then UC_DF03 commands, and
     * requires the handler's isOperationDone to accept each reply. The tag argument is not read;
     * the handler uses the tag given to it in setNewTag. On the first rejected reply, closeIfNotOk
     * gets that reply and false is returned, so a card that rejects UC_MF never receives UC_DF03.
     * IOException from the exchange goes to the caller.
     */
    public boolean isUsingCPU(Tag tag) throws IOException {
        Log.d(TAG, "isUsingCPU: start verify using cpu");
        byte[] bytes = cpuCardOpration.directToCPU(cpuCardOpration.UC_MF);
        if (!cpuCardOpration.isOperationDone(bytes)) {
            cpuCardOpration.closeIfNotOk(bytes);
            return false;
        }
        byte[] bytes1 = cpuCardOpration.directToCPU(cpuCardOpration.UC_DF03);
        if (!cpuCardOpration.isOperationDone(bytes1)) {
            cpuCardOpration.closeIfNotOk(bytes1);
            return false;
        }
        return true;
    }

    @Override
    public void closePsam() {
        if (cpuCardOpration != null) {
            Log.i(TAG, "pre to close psam");
            cpuCardOpration.closePsam();
        }
    }

    /**
     * Probes on each call and, unlike readCardName, lets the probe's IOException reach the caller
     * instead of returning -1.
     */
    @Override
    public int verifyPassword(String bytes) throws IOException {
        int code = 0;
        boolean usingCPU = isUsingCPU(CARD_TAG);
        if (usingCPU) {
            code = cpuCardOpration.verifyPassword(bytes);
        } else {
            code = m1CardOperation.verifyPassword(bytes);
        }
        return code;
    }

    /**
     * Same shape as the other read methods: probe, delegate, and turn a probe IOException into -1,
     * leaving isUsingCpu unchanged.
     */
    @Override
    public int readCardName(Bundle bundle) {
        int code = 0;
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                code = cpuCardOpration.readCardName(bundle);
            } else {
                code = m1CardOperation.readCardName(bundle);
            }
        } catch (IOException e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }

    /**
     * Stores the tag only in this controller. The handlers keep the tag set by setNewTag, and the
     * CPU probe still talks to that card.
     */
    @Override
    public void setTag(Tag tag) {
        this.CARD_TAG = tag;
    }

    @Override
    public int readDealNo(Bundle bundle) {
        int code = 0;
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                code = cpuCardOpration.readDealNo(bundle);
            } else {
                code = m1CardOperation.readDealNo(bundle);
            }
        } catch (IOException e) {
            e.printStackTrace();
            code = -1;
        }
        return code;

    }


    /**
     * Uses the cached isUsingCpu rather than probing, so it must follow setNewTag or getCardTech
     * for the current card.
     */
    @Override
    public int readBlackCardFlag(Bundle bundle) throws IOException {
        if (!isUsingCpu) {
            return m1CardOperation.readBlackCardFlag(bundle);
        } else {
            return cpuCardOpration.readBlackCardFlag(bundle);
        }
    }

    /**
     * Cached flag, as in readBlackCardFlag; handler exceptions propagate.
     */
    @Override
    public int writeBlackCardFlag(Bundle bundle) throws IOException {
        if (!isUsingCpu) {
            return m1CardOperation.writeBlackCardFlag(bundle);
        } else {
            return cpuCardOpration.writeBlackCardFlag(bundle);
        }
    }

    /**
     * Probes like readCardName but propagates the IOException instead of returning -1.
     */
    @Override
    public int readShowCardNo(Bundle bundle) throws IOException {
        boolean usingCPU = isUsingCPU(CARD_TAG);
        if (usingCPU) {
            return cpuCardOpration.readShowCardNo(bundle);
        } else {
            return m1CardOperation.readShowCardNo(bundle);
        }
    }

    /**
     * Cached flag; no argument check before the handler.
     */
    @Override
    public int writeOtherPacketAmount(Bundle bundle) throws IOException {
        if (!isUsingCpu) {
            return m1CardOperation.writeOtherPacketAmount(bundle);
        } else {
            return cpuCardOpration.writeOtherPacketAmount(bundle);
        }
    }

    @Override
    public int readCardType(Bundle bundle) {
        int code = 0;
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                code = cpuCardOpration.readCardType(bundle);
            } else {
                code = m1CardOperation.readCardType(bundle);
            }
        } catch (IOException e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }

    @Override
    public int readCardExp(Bundle bundle) {
        int code = 0;
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                code = cpuCardOpration.readCardExp(bundle);
            } else {
                code = m1CardOperation.readCardExp(bundle);
            }
        } catch (IOException e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }

    @Override
    public int readGender(Bundle bundle) {
        int code = 0;
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                code = cpuCardOpration.readGender(bundle);
            } else {
                code = m1CardOperation.readGender(bundle);
            }
        } catch (IOException e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }

    @Override
    public int readOtherPacket(Bundle bundle) throws IOException {
        if (isUsingCpu) {
            return cpuCardOpration.readOtherPacket(bundle);
        } else {
            throw new IOException("this method do not support M1 card");
        }
    }

    public boolean isUsingCpu() {
        return isUsingCpu;
    }

    /**
     * Besides setNewTag, the only method that refreshes isUsingCpu. Call it before the cached-flag
     * methods when the card may have changed.
     */
    @Override
    public TagTechnology getCardTech() throws IOException {
        //重新检查是否为CPU卡
        isUsingCpu = isUsingCPU(CARD_TAG);
        return !isUsingCpu ? m1CardOperation.getCardTech() : cpuCardOpration.getCardTech();

    }

    @Override
    @DebugLog
    public int readBasicInfo2(Bundle bundle) throws IOException {
        return isUsingCpu ? cpuCardOpration.readBasicInfo2(bundle) :
                m1CardOperation.readBasicInfo2(bundle);

    }

    @Override
    public int writeMainPacketInfo2(Bundle bundle) throws IOException {
        return isUsingCpu ? cpuCardOpration.writeMainPacketInfo2(bundle) :
                m1CardOperation.writeMainPacketInfo2(bundle);
    }

    @Override
    @DebugLog
    public int readMainPacketInfo2(Bundle bundle) throws IOException {
        return isUsingCpu ? cpuCardOpration.readMainPacketInfo2(bundle) :
                m1CardOperation.readMainPacketInfo2(bundle);
    }

    @Override
    public int readCardIdNo(Bundle bundle) {
        int code = 0;
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                code = cpuCardOpration.readCardIdNo(bundle);
            } else {
                code = m1CardOperation.readCardIdNo(bundle);
            }
        } catch (IOException e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }

    @Override
    public int readCardDegreeCode(Bundle bundle) {
        int code = 0;
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                code = cpuCardOpration.readCardDegreeCode(bundle);
            } else {
                code = m1CardOperation.readCardDegreeCode(bundle);
            }
        } catch (IOException e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }

    @Override
    public int readBankCardNo(Bundle bundle) {
        int code = 0;
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                code = cpuCardOpration.readBankCardNo(bundle);
            } else {
                code = m1CardOperation.readBankCardNo(bundle);
            }
        } catch (IOException e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }


    /**
     * Cached flag; the log line records which handler served the call.
     */
    @Override
    public int readPacketInfo(Bundle bundle) throws IOException {
        if (isUsingCpu) {
            Log.i(TAG, "readPacketInfo: using cpu");
            return cpuCardOpration.readPacketInfo(bundle);
        } else {
            Log.i(TAG, "readPacketInfo: using m1");
            return m1CardOperation.readPacketInfo(bundle);
        }
    }

    /**
     * Passes the key bundles to both handlers whatever the card kind, so keys are in place for
     * either path. The handlers' results are ignored and true is returned.
     */
    @Override
    public boolean setCardAuthKey(Bundle... bundle) {
        if (cpuCardOpration != null) {
            cpuCardOpration.setCardAuthKey(bundle);
        }
        if (m1CardOperation != null) {
            m1CardOperation.setCardAuthKey(bundle);
        }
        return true;
    }


    /**
     * Chooses the technology the same way as isCardExist, but a connect failure throws IOException
     * to the caller instead of returning false. The close before connect makes connect start from
     * a closed state. Returns false when no tag has been seen or the tag offers neither
     * technology.
     */
    public boolean isCardPresent() throws IOException {
        if (CARD_TAG == null) {
            return false;
        }
        //获取类型
        String[] techList = CARD_TAG.getTechList();
        TagTechnology ttech = null;
        for (String tech : techList) {
            if (tech.equals(MifareClassic.class.getName())) {
                ttech = MifareClassic.get(CARD_TAG);
                break;
            } else if (tech.equals(IsoDep.class.getName())) {
                ttech = IsoDep.get(CARD_TAG);
                break;
            }
        }
        if (ttech != null) {
            ttech.close();
            ttech.connect();
            ttech.close();
            return true;
        }

        return false;
    }

    /**
     * Replaces any earlier listener; null turns the callback off.
     */
    public void setOnNFCTagFoundListener(OnNFCTagFoundListener listener) {
        nfcTagFoundListener = listener;
    }

    @Override
    public int readDealNoAndCardStatus(Bundle bundle) {
        int code = 0;
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                code = cpuCardOpration.readDealNoAndCardStatus(bundle);
            } else {
                code = m1CardOperation.readDealNoAndCardStatus(bundle);
            }
        } catch (IOException e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }

    /**
     * Hex string of the cached tag's UID, or null before any tag. Only the stored Tag is read, so
     * it still answers after the card has been removed.
     */
    public String readCardSn() {
        if (CARD_TAG == null) {
            return null;
        }
        byte[] id = CARD_TAG.getId();
        return StringUtils.bytesToHexString(id);
    }

    @Override
    public int updateShowCardNo(String showCardNo) {
        int result = -1;
        try {
            boolean isCpuCard = isUsingCPU(CARD_TAG);
            if (isCpuCard) {
                result = cpuCardOpration.updateShowCardNo(showCardNo);
            } else {
                result = m1CardOperation.updateShowCardNo(showCardNo);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Accepts 0 to 255, one byte. An out-of-range value returns 3 without touching the card, and a
     * probe IOException returns 4. For example, 256 returns 3 and 255 goes to the handler.
     */
    @Override
    public int updateCardType(int cardType) {
        if (cardType > 0xff || cardType < 0) {
            return 3;//param error
        }
        try {
            boolean isCpuCard = isUsingCPU(CARD_TAG);
            if (isCpuCard) {
                return cpuCardOpration.updateCardType(cardType);
            } else {
                return m1CardOperation.updateCardType(cardType);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 4;//card not pre
        }
    }

    /**
     * cardExp must have at least eight characters and parse as a strict yyyyMMdd date. Empty,
     * short or unparsable input returns -4, and a probe IOException returns 4. setLenient(false)
     * rejects values such as day 31 of a 30-day month instead of rolling them over. parse reads
     * only as much text as the pattern needs, so any characters after the first eight are passed
     * on unchanged.
     */
    @Override
    public int updateCardExp(String cardExp) {
        if (TextUtils.isEmpty(cardExp)) {
            return -4;
        }
        if (cardExp.length() < 8) {
            return -4;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            format.parse(cardExp);
            boolean isCpuCard = isUsingCPU(CARD_TAG);
            if (isCpuCard) {
                return cpuCardOpration.updateCardExp(cardExp);
            } else {
                return m1CardOperation.updateCardExp(cardExp);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 4;//card not pre
        } catch (ParseException e) {
            e.printStackTrace();
            return -4;//param error
        }
    }

    /**
     * Cached flag; exceptions propagate.
     */
    @Override
    public int updateCardPassWord(String oldPsw, String newPsd) throws IOException {
        if (isUsingCpu) {
            return cpuCardOpration.updateCardPassWord(oldPsw, newPsd);
        } else {
            return m1CardOperation.updateCardPassWord(oldPsw, newPsd);
        }
    }

    /**
     * Only 1 or 2 are accepted. Any other value, and any exception from the probe or the handler,
     * returns 4.
     */
    @Override
    public int updateCardGender(int gender) {
        if (gender < 1 || gender > 2) {
            return 4;//param error
        }
        try {
            boolean isCpuCard = isUsingCPU(CARD_TAG);
            if (isCpuCard) {
                return cpuCardOpration.updateCardGender(gender);
            } else {
                return m1CardOperation.updateCardGender(gender);
            }
        } catch (Exception e) {
            return 4;//card not in RFDomain
        }
    }

    /**
     * An empty name returns 4 and a probe IOException returns 1.
     */
    @Override
    public int updateCardName(String name) {
        if (TextUtils.isEmpty(name)) {
            return 4;//param error
        }
        try {
            boolean isCpuCard = isUsingCPU(CARD_TAG);
            if (isCpuCard) {
                return cpuCardOpration.updateCardName(name);
            } else {
                return m1CardOperation.updateCardName(name);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * An empty number returns 4 and a probe IOException returns 1; the format is not checked.
     */
    @Override
    public int updateCardIdNo(String idNo) {
        if (TextUtils.isEmpty(idNo)) {
            return 4;//param error
        }
        try {
            boolean isCpuCard = isUsingCPU(CARD_TAG);
            if (isCpuCard) {
                return cpuCardOpration.updateCardIdNo(idNo);
            } else {
                return m1CardOperation.updateCardIdNo(idNo);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Accepts 0 to 9999; out of range returns 4, and a probe IOException returns -4.
     */
    @Override
    public int updateCardDegreeCode(int degreeCode) {
        if (degreeCode < 0 || degreeCode > 9999) {
            return 4;//param error
        }
        try {
            boolean isCpuCard = isUsingCPU(CARD_TAG);
            if (isCpuCard) {
                return cpuCardOpration.updateCardDegreeCode(degreeCode);
            } else {
                return m1CardOperation.updateCardDegreeCode(degreeCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -4;
        }
    }

    /**
     * Length must be 16 to 19 inclusive, so 15 or 20 characters return 4. Characters are not
     * checked to be digits.
     */
    @Override
    public int updateBankCardNo(String bankCardNo) {
        if (TextUtils.isEmpty(bankCardNo)) {
            return 4;//param error
        }
        if (bankCardNo.length() < 16 || bankCardNo.length() > 19) {
            return 4;//param error
        }
        try {
            boolean isCpuCard = isUsingCPU(CARD_TAG);
            if (isCpuCard) {
                return cpuCardOpration.updateBankCardNo(bankCardNo);
            } else {
                return m1CardOperation.updateBankCardNo(bankCardNo);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * cardStatus must fit in one byte, and cardStatusUpTime must parse strictly as yyMMddHHmmss,
     * two digits each from year to second. A bad value returns -4 and a probe IOException returns
     * -1. A null time is not checked and throws from parse instead of returning a code.
     */
    @Override
    public int updateCardStatusBlack(int cardStatus, String cardStatusUpTime) {
        if (cardStatus > 0xff || cardStatus < 0) {
            return -4;//param error
        }
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        format.setLenient(false);
        try {
            format.parse(cardStatusUpTime);
            boolean isCpuCard = isUsingCPU(CARD_TAG);
            if (isCpuCard) {
                return cpuCardOpration.updateCardStatusBlack(cardStatus, cardStatusUpTime);
            } else {
                return m1CardOperation.updateCardStatusBlack(cardStatus, cardStatusUpTime);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (ParseException e) {
            e.printStackTrace();
            return -4;//param error
        }
    }

    /**
     * Negative arguments return -1 before any card I/O; otherwise the cached flag picks the
     * handler.
     */
    @Override
    public int changeDealRule(int packetNum, int dealMode) throws IOException {
        if (packetNum < 0 || dealMode < 0) {
            return -1;
        }
        if (isUsingCpu) {
            return cpuCardOpration.changeDealRule(packetNum, dealMode);
        } else {
            return m1CardOperation.changeDealRule(packetNum, dealMode);
        }
    }

    /**
     * Wraps the key in a bundle with keyType 4 and keyValue and gives it to the M1 handler only.
     * Returns -1 if that throws.
     */
    public int setCardAuthKey(String key) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("keyType", 4);
            bundle.putString("keyValue", key);
            m1CardOperation.setCardAuthKey(bundle);
            return m1CardOperation.setCardAuthKey(bundle) ? 0 : 0;//do nothing
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public M1CardOperation getM1CardOperation() {
        return m1CardOperation;
    }

    /**
     * moneyValue must be positive; zero or a negative value returns -1 without touching the card.
     * The cached flag picks the handler.
     */
    @Override
    public int addMoney(int moneyValue) throws IOException {
        if (moneyValue <= 0) {
            return -1;
        }
        if (isUsingCpu) {
            return cpuCardOpration.addMoney(moneyValue);
        } else {
            return m1CardOperation.addMoney(moneyValue);
        }
    }

    /**
     * Clamps out-of-range numbers to 0 instead of rejecting them: 8 or -1 select wallet 0, while 0
     * to 7 pass through. Only the M1 handler's walletNo is set.
     */
    public void setWalletNum(int walletNum) {
        if (walletNum < 0 || walletNum > 7) {
            walletNum = 0;
        }
        m1CardOperation.walletNo = walletNum;
    }

    /**
     * Same rules as addMoney: positive amounts only, and the cached flag picks the handler.
     */
    @Override
    public int minusMoney(int moneyValue) throws IOException {
        if (moneyValue <= 0) {
            return -1;
        }
        if (isUsingCpu) {
            return cpuCardOpration.minusMoney(moneyValue);
        } else {
            return m1CardOperation.minusMoney(moneyValue);
        }
    }

    /**
     * Decodes the hex string under "cosdata", sends it through the CPU handler and stores the
     * reply as hex under "respond". Returns 0 only when isOperationDone accepts the reply; a null
     * bundle, missing cosdata, null reply or IOException returns 1. A reply ending in any other
     * two bytes is still stored in respond, but the result is 1.
     */
    public int directToCPU(Bundle bundle) {
        int code = 1;
        try {
            if (bundle != null) {
                if (bundle.getString("cosdata") != null) {
                    byte[] cmd = StringUtils.hexStringToByte(bundle.getString("cosdata"));
                    byte[] bytes = null;
                    bytes = cpuCardOpration.directToCPU(cmd);
                    if (bytes != null) {
                        String result = StringUtils.bytesToHexString(bytes);
                        code = !isOperationDone(bytes) ? 1 : 0;
                        bundle.putString("respond", result);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Precondition: a PSAM manager must have been installed by readPsamParams or setPsam.
     */
    public int resetPsam() {
        return psamManager.reset();
    }

    /**
     * Same flow as directToCPU, but through the PSAM manager. The bundle must not be null, and
     * empty cosdata returns 1. On IOException the reply stays empty, so nothing is stored and 1 is
     * returned.
     */
    public int directToPsam(Bundle bundle) {
        int code = 1;
        String operate = bundle.getString("cosdata");
        if (!TextUtils.isEmpty(operate)) {
            byte[] cmd = StringUtils.hexStringToByte(operate);
            byte[] bytes = new byte[0];
            try {
                bytes = psamManager.sendCmd(cmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bytes != null && bytes.length > 0) {
                String result = StringUtils.bytesToHexString(bytes);
                code = !isOperationDone(bytes) ? 1 : 0;
                bundle.putString("respond", result);
            }
        }
        return code;
    }

    /**
     * Reads the last two reply bytes as the ISO 7816 status word, first byte high and second low,
     * and accepts only 0x9000. Example: a reply ending 0x90 0x00 gives 144*256+0 = 36864 = 0x9000,
     * so true; one ending 0x61 0x10 gives 0x6110, so false. A null reply or one shorter than two
     * bytes is false.
     */
    public boolean isOperationDone(byte[] bytes) {
        boolean done = false;
        if (bytes == null) {
            return false;
        }
        if (bytes.length < 2) {
            done = false;
        } else {
            int right = bytes[bytes.length - 2] & 0xff;
            int left = bytes[bytes.length - 1] & 0xff;
            int result = right * 256 + left;
            if (result == 0x9000) {
                done = true;
            } else {
                done = false;
            }
        }
        return done;
    }

    @Override
    public int changeSubsidyStatus(int subsidyType, int opt, int remidyValue) throws IOException {
        try {
            isUsingCPU(CARD_TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Cached flag; the log line names the CPU handler class in use.
     */
    @Override
    public int readCardInfo2(CardInfo info) throws IOException {
        if (isUsingCpu()) {
            Log.i(TAG, "readCardInfo2: current cpu op=" + cpuCardOpration.getClass().getName());

            return cpuCardOpration.readCardInfo2(info);
        }
        return m1CardOperation.readCardInfo2(info);
    }

    /**
     * Reads the CPU handler's needPsam field, not this class's needPsam from the properties file.
     * When it is true, the manager is stored here and passed to the handler unless it is null, in
     * which case the handler keeps its previous PSAM. When it is false, the handler's PSAM is
     * cleared and psamManager here keeps its old value.
     */
    public void setPsam(IPsamManager psamManager) {
        if (cpuCardOpration.needPsam) {
            this.psamManager = psamManager;
            if (psamManager != null) {
                cpuCardOpration.setPsam(psamManager);
            }
        } else {
            cpuCardOpration.setPsam(null);
        }
    }


    @Override
    public int updateDeptCode(String deptcode) {
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                return cpuCardOpration.updateDeptCode(deptcode);
            } else {
                return m1CardOperation.updateDeptCode(deptcode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int readDeptName(Bundle bundle) {
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                return cpuCardOpration.readDeptName(bundle);
            } else {
                return m1CardOperation.readDeptName(bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int updateDeptName(String deptname) {
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                return cpuCardOpration.updateDeptName(deptname);
            } else {
                return m1CardOperation.updateDeptName(deptname);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int readDeptCode(Bundle bundle) {
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (usingCPU) {
                return cpuCardOpration.readDeptCode(bundle);
            } else {
                return m1CardOperation.readDeptCode(bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Only M1 cards are asked; a CPU card or a probe IOException gives false.
     */
    public boolean isPacketExist(int biaoshi) {
        try {
            boolean usingCPU = isUsingCPU(CARD_TAG);
            if (!usingCPU) {
                return m1CardOperation.isPacketExist(biaoshi);
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    public CardInfo getCardInfo() {
        return mCardInfo;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.mCardInfo = cardInfo;
    }

    public void readMachineId(Bundle bundle) {

    }

    /**
     * Called synchronously inside setNewTag, on the caller's thread, once the tag is stored and
     * the card kind probed.
     */
    public interface OnNFCTagFoundListener {
        void onTagDiscover();
    }

}
