/*
 * Step contract for building a command frame. Its package-private abstract steps can only be
 * implemented inside com.smart.socket, and getFullData returns null unless it is overridden.
 */
package com.smart.socket;

public abstract class CmdBuilder {
    abstract void cmdWord(int commandNumber);

    abstract void dataBody(byte[] dataBody);

    abstract void dataCRC();

    abstract void endCode();

    abstract void dataLength(int dataBodylength);

    abstract void startCode();

    public byte[] getFullData() {
        return null;
    }

    abstract void machineId(byte[] machineId);

    abstract byte getStartCode();
}
