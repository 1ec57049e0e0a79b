// Stand-in for the NFC reader under Robolectric: the tag technologies (IsoDep, MifareClassic)
// connect to and exchange frames with the simulated card in the field (SimulatedCards).
package com.smart.card.stub;

import android.nfc.Tag;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowSimulatedTagTechnology {
    @RealObject
    private Object realTechnology;
    private boolean connected;

    private Tag tag() {
        return ReflectionHelpers.getField(realTechnology, "mTag");
    }

    @Implementation
    protected void connect() throws IOException {
        if (!SimulatedCards.isPresent(tag())) {
            throw new IOException("card not in the field");
        }
        connected = true;
    }

    @Implementation
    protected void reconnect() throws IOException {
        connect();
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Call connect() first!");
        }
    }

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException {
        checkConnected();
        return SimulatedCards.transceive(tag(), data);
    }
}
