/*
 * Receives a SendReqTask outcome: the non-empty reply bytes, or an error code.
 */
package com.smart.socket;

public interface SendResultListener {

    void onFailed(int errorCode);

    void onReceive(byte[] result);

}
