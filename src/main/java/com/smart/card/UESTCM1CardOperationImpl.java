/*
 * When an old M1 card is swapped for a new one, this reads the old card's wallet and debits the
 * whole balance, so writing the main wallet empties it. The mainPin argument is not read.
 */
package com.smart.card;

import android.os.Bundle;

import com.smart.card.nonet.CardInfo;
import com.smart.card.nonet.M1CardOperation;

import java.io.IOException;

/**
 * 旧卡（M1卡）换新卡时的旧卡操作：余额已由服务器转入账户，写钱包即把旧卡余额清零
 */
public class UESTCM1CardOperationImpl extends M1CardOperation {

    @Override
    public int writeMainPacketInfo2(Bundle mainPin) throws IOException {
        Bundle packet = new Bundle();
        int code = readPacketInfo(packet);
        // A failed read returns its code and nothing is debited. Otherwise, for example, a balance
        // of 1234 leads to minusMoney(1234), and the card reads 0 afterwards.
        return code != 0 ? code : minusMoney(packet.getInt(CardInfo.KEY_CARD_MONEY));
    }
}
