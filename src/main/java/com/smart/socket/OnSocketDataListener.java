/*
 * Callback for socket traffic, with one method for received bytes and one for sent bytes.
 */
package com.smart.socket;

public interface OnSocketDataListener {
    void onDataReceived(byte[] data);
    void onDataSent(byte[] data);
}
