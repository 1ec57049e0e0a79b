/*
 * Sends one byte request over a TCP socket on a background thread and hands the reply to a
 * SendResultListener on the UI thread. doInBackground opens the connection with connectToSocket
 * and stores it in the socket field. getReturnData then writes the request, half-closes the output
 * side and reads the reply through receiveMsg. Failures are recorded in errorCode, which
 * onPostExecute reads after the background work ends to choose between onReceive and onFailed.
 * Each instance can be executed once, as AsyncTask requires.
 */
package com.smart.socket;

import android.os.AsyncTask;
import android.util.Log;

import com.smart.util.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public class SendReqTask extends AsyncTask<byte[], Void, byte[]> {

    private static final String TAG = "SendReqTask";

    private String ip;

    private int port;

    /**
     * Passed to setKeepAlive in connectToSocket, so it only takes effect when set before the task
     * runs.
     */
    private boolean longConnect = false;

    private Socket socket;

    /**
     * Timeout in seconds; multiplied by 1000 for both the connect timeout and the read timeout.
     */
    private int mTimeOut ;

    private SendResultListener mResultListener;

    /**
     * Stays 0 unless a host or I/O failure sets it. onPostExecute passes it to onFailed for any
     * null or empty reply, so 0 reaches the listener for an empty reply or an interrupted sleep.
     */
    private int errorCode;

    /**
     * host not found
     */
    public static final int HOST_NOT_FOUND = 1;

    /**
     * socket read/write failed
     */
    public static final int RW_FAILED = 2;


    public SendReqTask(int timeOut, String ip, int port, SendResultListener resultListener) {
        this.ip = ip;
        this.port = port;
        this.mTimeOut = timeOut;
        this.mResultListener = resultListener;
    }

    /**
     * Uses a default of 10 seconds, which becomes 10 * 1000 = 10000 ms for both connect and read.
     */
    public SendReqTask(String ip, int port, SendResultListener resultListener) {
        this.ip = ip;
        this.port = port;
        this.mResultListener = resultListener;
        this.mTimeOut = 10;
    }

    /**
     * Must be called before execute, because the socket is opened in the background with this
     * value.
     */
    public void setLongConnect(boolean longConnect) {
        this.longConnect = longConnect;
    }

    /**
     * Only the first parameter is sent. UnknownHostException is caught before IOException because
     * it is a subclass of it. A read timeout is an IOException, so it reports RW_FAILED.
     */
    @Override
    protected byte[] doInBackground(byte[]... params) {
        try {
            socket = connectToSocket();
            // Pauses 50 ms between connecting and writing. An interrupt here lands in the generic
            // catch and leaves errorCode unchanged.
            Thread.sleep(50L);
            byte[] resultByteArray = getReturnData(params[0]);
            String result = new String(resultByteArray);
            Log.d(getClass().getSimpleName(), "result=" + result);
            return resultByteArray;
        } catch (UnknownHostException e) {
            errorCode = HOST_NOT_FOUND;
            e.printStackTrace();
        } catch (IOException e) {
            errorCode = RW_FAILED;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when the socket is missing or not connected, and onPostExecute turns that into
     * onFailed.
     */
    public byte[] getReturnData(byte[] sendBody) throws IOException {
        byte[] returnByteArrayData = null;
        if (socket != null && socket.isConnected()) {
            OutputStream out = socket.getOutputStream();
            out.write(sendBody);
            out.flush();
            // Half-closes the connection so the server reads end of stream after the request,
            // while the input side stays open for the reply.
            socket.shutdownOutput();
            Log.i("send req","pre to receive");
            returnByteArrayData = receiveMsg(socket.getInputStream());

            Log.i("resp from server","resp="+new String(returnByteArrayData));
            socket.close();
        }
        return returnByteArrayData;
    }

    /**
     * A silent server makes later reads fail with SocketTimeoutException after mTimeOut seconds.
     * An unresolved host makes connect throw UnknownHostException.
     */
    public Socket connectToSocket() throws IOException {

        InetSocketAddress remoteAddr = new InetSocketAddress(ip, port);
        Log.i("addr info","ip="+ip+",port="+port + ",long connect=" + longConnect);
        Socket s = new Socket();
        s.setKeepAlive(longConnect);
        s.connect(remoteAddr, mTimeOut * 1000);
        s.setSoTimeout(mTimeOut * 1000);

        return s;
    }

    /**
     * Runs on the UI thread after doInBackground, and a null or zero-length reply counts as
     * failure. Nothing is reported when no listener was given.
     */
    @Override
    protected void onPostExecute(byte[] bytes) {
        super.onPostExecute(bytes);
        if (mResultListener != null) {
            if (bytes != null && bytes.length > 0) {
                mResultListener.onReceive(bytes);
            } else {
                mResultListener.onFailed(errorCode);
            }
        }
    }


    /**
     * Reads until the stream ends or the 2-byte length prefix says the message is complete.
     */
    protected byte[] receiveMsg(InputStream is) throws IOException {
        // Each chunk is appended before the length check, so the first two bytes of all data
        // received so far act as the prefix. For example, a prefix that decodes to 30 returns once
        // at least 32 bytes have arrived, including any extra bytes in the same chunk.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int readCount = is.read(buff);

        while(true) {
            // Stops when read reports end of stream and nothing is pending. If the stream ends at
            // once, the result is an empty array.
            if (is.available() == 0 && readCount == -1) {
                break;
            }
            Log.d(TAG, "receiveMsg: readCount = "+readCount);
            buffer.write(buff, 0, readCount);
            byte[] data = buffer.toByteArray();
            // With only one byte buffered, copyOfRange fills the second length byte with zero.
            byte[] lengthBytes = Arrays.copyOfRange(data,0,2);
            int bodyLength = DataUtil.parseIntegerFromByteArray(lengthBytes,true);
            if (data.length >= bodyLength+2) {
                return buffer.toByteArray();
            }
            // Blocks until more data, end of stream, or the read timeout set in connectToSocket.
            readCount = is.read(buff);
        }
        return buffer.toByteArray();
    }
}
