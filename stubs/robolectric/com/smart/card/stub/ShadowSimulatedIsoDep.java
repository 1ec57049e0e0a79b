// Stand-in for the NFC reader under Robolectric: IsoDep exchanges APDUs with the simulated card
// (in place of Robolectric's own IsoDep shadow, which only replays set answers).
package com.smart.card.stub;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowSimulatedIsoDep extends ShadowSimulatedTagTechnology {
    @RealObject
    private IsoDep realIsoDep;

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        checkConnected();
        return SimulatedCards.transceive(realIsoDep.getTag(), data);
    }
}
