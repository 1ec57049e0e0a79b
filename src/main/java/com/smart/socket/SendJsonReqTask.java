/*
 * Overrides receiveMsg from SendReqTask so that a reply is collected into one byte array through
 * 1024-byte reads. Both constructors hand their arguments unchanged to the matching SendReqTask
 * constructors.
 */
package com.smart.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SendJsonReqTask extends SendReqTask {

    private final static String TAG="SendJsonReqTask";

    public SendJsonReqTask(String ip, int port, SendResultListener sendResultListener) {
        super(ip, port, sendResultListener);
    }
    public SendJsonReqTask(int wait, String ip, int port, SendResultListener sendResultListener) {
        super(wait, ip, port, sendResultListener);
    }

    @Override
    protected byte[] receiveMsg(InputStream inputStream) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        // The server closes the connection after its reply, so the reply is read to the end.
        int readCount=inputStream.read(buff);
        // Each pass appends only readCount bytes, so a final partial read of 300 bytes adds 300,
        // not 1024, and a stream that ends at once yields an empty array.
        while (readCount != -1) {
            stream.write(buff, 0, readCount);
            readCount=inputStream.read(buff);
        }
        return stream.toByteArray();
    }

}
