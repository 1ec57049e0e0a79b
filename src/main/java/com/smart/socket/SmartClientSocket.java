/*
 * Runs a TCP client on its own thread: it connects to the configured host and port, reads bytes in
 * a loop, cuts them into frames, checks each frame with a protocol handler and posts valid
 * payloads to an Android Handler. The Handler is the only way results leave this class. It gets
 * CONNECT_SUCCESS, RECEIVE_MSG carrying a CmdDataBean, and on failure CONNECT_FAILED after one
 * second plus RESTART_SOCKET after five. setHandler must be called before start(), and
 * setRun(true) must be called before start() or the read loop body never runs. Outgoing bytes go
 * through sendRequestToServer on the same socket the thread reads from.
 */
package com.smart.socket;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.smart.cmd.AbstractProtocolDataHandler;
import com.smart.cmd.CmdDataBean;
import com.smart.cmd.Impl412.DataHandler412Impl;
import com.smart.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class SmartClientSocket extends Thread {

  private static final String TAG = "SmartClientSocket";
  /**
   * Checked before each read, so clearing it stops the loop once the current read returns or times
   * out, within about five seconds.
   */
  private boolean isRun;
  /**
   * 是否重连保持长连接
   */
  public static final int RESTART_SOCKET = 1;
  /**
   * 接收发过来的消息
   */
  public static final int RECEIVE_MSG = 2;
  /**
   * 服务端连接失败
   */
  public static final int CONNECT_FAILED = 3;
  /**
   * 连接服务端成功
   */
  public static final int CONNECT_SUCCESS = 4;
  /**
   * Target of every status and data message; run() uses it without a null check.
   */
  private Handler handler;

  private AbstractProtocolDataHandler dataHandler;
  /**
   * 与服务端通信的socket
   */
  private Socket socket;

  /**
   * ip
   */
  private String serverIp;
  /**
   * Receive buffer reused by every read, so one read returns at most 512 bytes.
   */
  private byte[] m_ucRecvData = new byte[512];
  private byte[] m_ucCRC = new byte[2];

  private byte[] m_ucSendData = new byte[512];
  private int m_nSendLength;
  private int m_nRecvLength;
  private byte[] m_ucMacId = new byte[4];
  private byte m_ucResponeseStart = (byte) 0xC2;
  private byte m_ucResponseEnd = (byte) 0xC3;
  private byte m_ucMacNo = (byte) 0xFF;

  private InputStream input;
  private OutputStream output;
  /**
   * 端口
   */
  private int serverPort;

  public SmartClientSocket(String serverIp, int serverPort) {
    this.serverIp = serverIp;
    this.serverPort = serverPort;
    dataHandler = new DataHandler412Impl();

  }

  /**
   * 初始化Socket
   */
  public boolean startSocket() {
    try {
      Log.v(TAG, "serverIp =  " + serverIp);
      Log.v(TAG, "serverPort =  " + serverPort);
      // The constructor resolves the host and connects, blocking with no connect timeout; the
      // timeout set next applies only to later reads.
      socket = new Socket(serverIp, serverPort);
      //设置超时时间
      socket.setSoTimeout(5 * 1000);
      if (socket.isConnected()) {
        input = socket.getInputStream();
        output = socket.getOutputStream();
        return true;
      }
    } catch (UnknownHostException e) {
      Log.w(TAG, "startSocket: " + e.getMessage());
      return false;

    } catch (IOException e) {
      Log.w(TAG, "startSocket: " + e.getMessage());
      return false;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Closing the socket while run() is blocked in read makes that read throw, which run() answers
   * with RESTART_SOCKET after five seconds.
   */
  public void closeSocket() {
    if (socket != null) {
      try {
        if (!socket.isClosed()) {
          socket.getInputStream().close();
          socket.getOutputStream().close();
          socket.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  public boolean isRun() {
    return isRun;
  }

  public void setRun(boolean run) {
    isRun = run;
  }



  @Override
  public void run() {
    super.run();
    System.out.println("开始连接服务端...");

    // On failure the thread ends after posting the two delayed messages; a Thread can be started
    // only once, so a new attempt needs a new instance.
    if (!startSocket()) {
      System.out.println("重新连接服务端...");
      handler.sendEmptyMessageDelayed(CONNECT_FAILED, 1000);
      handler.sendEmptyMessageDelayed(RESTART_SOCKET, 5000);
      return;
    } else {
      Log.d(TAG, "连接服务端成功，开始通信...");
      handler.sendEmptyMessage(CONNECT_SUCCESS);
      try {
        socket.setKeepAlive(true);
        while (isRun) {
          InputStream is = socket.getInputStream();
          Log.v(TAG, "====等待接收数据======");
          try {
            // Blocks up to the five-second read timeout; a timeout goes back to the isRun check
            // instead of treating the link as lost.
            m_nRecvLength = is.read(m_ucRecvData);
          } catch (SocketTimeoutException e) {
            Log.v(TAG, "接收前置数据，超时");
            continue;
          }
          // -1 means the peer closed its side; the same messages as a failed connect are posted
          // and the loop ends.
          if (m_nRecvLength == -1) {
            Log.e(TAG, "远程连接已关闭.");
            handler.sendEmptyMessageDelayed(CONNECT_FAILED, 1000);
            handler.sendEmptyMessageDelayed(RESTART_SOCKET, 5000);
            break;
          } else {
            Log.i(TAG, "远程连接成功.");
            // Only the first m_nRecvLength bytes are valid. Bytes past that point are leftovers
            // from earlier reads. One read may hold several frames, each 11 bytes longer than
            // its length field.
            byte[] received = Arrays.copyOf(m_ucRecvData, m_nRecvLength);
            for (int start = 0; start < received.length; ) {
              // When fewer than 8 bytes remain, the rest is taken whole without asking for a
              // length; otherwise the end is clamped to the bytes read. Example: 30 bytes read
              // with a first length of 5 gives end 16, and the next pass starts at 16 with 14
              // bytes left.
              int end = received.length - start < 8 ? received.length : Math.min(received.length,
                  start + 11 + dataHandler.getExpectedDataLength(Arrays.copyOfRange(received, start, received.length)));
              //接收数据返回前置
              byte[] recvData = Arrays.copyOfRange(received, start, end);
              start = end;

              Log.d(TAG, "接收的数据==>" + StringUtils.bytesToHexString(recvData));

              // Only a result of 0 counts as valid; any other frame is logged and dropped, and the
              // next frame is tried.
              int res = dataHandler.verifyDataFormat(recvData);
              boolean isCorrect = (res == 0);
              Log.i(TAG, "接收的数据 合法性 =" + isCorrect + ",verify res=" + res);
              if (isCorrect) {
                byte[] data = dataHandler.getUsefulData(recvData);
                int commandWord = dataHandler.getCommandWord(recvData);

                // The command word is narrowed to a byte for the bean.
                Message msg = Message.obtain(handler, RECEIVE_MSG);
                CmdDataBean cmdDataBean = CmdDataBean.newInstance(1, data, null, (byte) commandWord);
                msg.obj = cmdDataBean;
                handler.sendMessage(msg);
              }
            }

          }

        }
      } catch (Exception e) {
        e.printStackTrace();
        // Other failures in the loop, including a read on a closed socket, post only
        // RESTART_SOCKET and no CONNECT_FAILED.
        handler.sendEmptyMessageDelayed(RESTART_SOCKET, 5000);
      }

    }
  }

  /**
   * 向服务端发起请求
   */
  public void sendRequestToServer(byte[] sendByte) {
    // Does nothing before run() creates the socket. isConnected stays true after a close, so a
    // write to a closed socket throws and is only printed.
    try {
      if (socket == null) {
        return;
      } else if (socket != null && socket.isConnected() == true) {
        socket.getOutputStream().write(sendByte, 0, sendByte.length);
        socket.getOutputStream().flush();
      } else {
        if (socket.isConnected() == false) {
          Log.e(TAG, "sendRequestToServer: socket disconnect");
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }
}
