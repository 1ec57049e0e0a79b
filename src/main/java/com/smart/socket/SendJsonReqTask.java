package com.smart.socket;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A request task whose reply is taken from the socket input stream by receiveMsg.
 */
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
        byte[] size = new byte[1024];
        // The server closes the connection after its reply, so the reply is read to the end.
        int ir=inputStream.read(size);
        while (ir != -1) {
            stream.write(size, 0, ir);
            ir=inputStream.read(size);
        }
        byte[] arr = stream.toByteArray();

        if(arr!=null){
            return arr;
        }


        if(inputStream.available()==0 && ir==-1){
            //流已结束
            return null;
        }


        Log.d(TAG, "receiveMsg: ir = "+ir);
        stream.write(size, 0, ir);
        ir=inputStream.read(size);

        byte[] arr2 = stream.toByteArray();

        return stream.toByteArray();
    }

}
