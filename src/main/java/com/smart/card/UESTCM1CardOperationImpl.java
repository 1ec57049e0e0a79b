package com.smart.card;

import android.os.Bundle;

import com.smart.card.nonet.CardInfo;
import com.smart.card.nonet.M1CardOperation;
import com.smart.prepose.BizParamsConst;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.WebPlatformApp;

import java.io.IOException;

/**
 * 旧卡（M1卡）换新卡时的旧卡操作：扇区密钥由注册时保存的M1系统密钥计算；余额已由服务器转入账户，写钱包即把旧卡余额清零
 */
public class UESTCM1CardOperationImpl extends M1CardOperation {

    public UESTCM1CardOperationImpl() {
        Bundle key = new Bundle();
        key.putInt(CardInfo.KEY_CARD_AUTH_TYPE, CardInfo.M1_AUTH_KEY);
        key.putString(CardInfo.KEY_CARD_AUTH_VALUE,
                PreferenceUtils.getString(WebPlatformApp.getInstance(), BizParamsConst.AUTH_KEY.name(), ""));
        setCardAuthKey(key);
    }

    @Override
    public int writeMainPacketInfo2(Bundle mainPin) throws IOException {
        Bundle packet = new Bundle();
        int code = readPacketInfo(packet);
        return code != 0 ? code : minusMoney(packet.getInt(CardInfo.KEY_CARD_MONEY));
    }
}
