/*
 * Drives an RF card reader over a serial port: it frames commands with a protocol handler, writes
 * them with SerialPortManager and turns the reader's asynchronous replies into RxJava values. init
 * must open a port first; until then send yields false. A reply is delivered through one shared
 * emitter field: readResp stores the emitter of the step now waiting, and onDataReceived later
 * feeds it a payload or fails it. Card operations are chains of transformers: check card presence,
 * record the serial in currentCardSn, derive a key through the native IUserDes library, send the
 * authentication frame, then optionally read a block. Because there is one emitter slot, a chain
 * started while another waits takes over the next reply.
 */
package com.smart.RF_CardRWer;

import android.util.Log;

import com.kongqw.serialportlibrary.Device;
import com.kongqw.serialportlibrary.SerialPortFinder;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnOpenSerialPortListener;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;
import com.smart.cmd.AbstractProtocolDataHandler;
import com.smart.cmd.CmdDataBean;
import com.smart.cmd.Impl411.DataHandler411Impl;
import com.smart.jna.IUserDes;
import com.smart.util.DataUtil;
import com.smart.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class RFCardRWController implements OnOpenSerialPortListener, OnSerialPortDataListener {

    private static final String TAG = "RFCardRWController";
    /**
     * Created only when init finds a device with a matching name. While it is null, send emits
     * false instead of writing.
     */
    private SerialPortManager mSerialPortManager;

    /**
     * Key-type bytes for the authentication payload. PrepareAuthSectorCmd passes KEY_B; KEY_A is
     * not used by the code here.
     */
    public static final int KEY_A = 0x02;
    public static final int KEY_B = 0x42;

    /**
     * One handler serves both directions: it frames outgoing CmdDataBean commands and validates
     * and parses incoming frames in onDataReceived.
     */
    AbstractProtocolDataHandler dataHandler = new DataHandler411Impl();

    /**
     * Set only by the open callbacks: true in onSuccess, false in onFail.
     */
    boolean isConnect;
    /**
     * Holds the hex form of the key last passed to setAuthKey. The native library receives the
     * decoded bytes.
     */
    String m1Key;
    /**
     * First four bytes of the latest card-present reply. It is written by verifyCardExist and
     * parseCardSn and read by PrepareAuthSectorCmd to derive the sector key.
     */
    public byte[] currentCardSn;

    /**
     * Each builder below wraps a payload and a command byte in a CmdDataBean and lets dataHandler
     * produce the complete frame. This one and the next carry an empty payload.
     */
    byte[] readDeviceIdCmd() {
        CmdDataBean cmdDataBean = CmdDataBean.newInstance(0x00, new byte[0], null, (byte) 0xe1);
        return dataHandler.assembleFullData(cmdDataBean);
    }

    byte[] verifyCardExistCmd() {
        CmdDataBean cmdDataBean = CmdDataBean.newInstance(0, new byte[0], null, (byte) 0x01);
        return dataHandler.assembleFullData(cmdDataBean);
    }

    /**
     * The 18-byte payload is the sector, the block, then ddata. A 16-byte ddata fills it exactly.
     * A longer one throws BufferOverflowException. A shorter one leaves zero bytes at the end,
     * because array() returns the whole zero-initialised backing array.
     */
    byte[] writeM1SectorCmd(int sectorNum, int blockNum, byte[] ddata) {
        ByteBuffer buffer = ByteBuffer.allocate(18);
        buffer.put((byte) sectorNum);
        buffer.put((byte) blockNum);
        buffer.put(ddata);
        CmdDataBean cmdDataBean = CmdDataBean.newInstance(0, buffer.array(), null, (byte) 0x2d);
        return dataHandler.assembleFullData(cmdDataBean);
    }

    byte[] m1CardSleepCmd() {
        CmdDataBean cmdDataBean = CmdDataBean.newInstance(0, new byte[0], null, (byte) 0x08);
        return dataHandler.assembleFullData(cmdDataBean);
    }

    /**
     * The buffer is sized to origData, so the payload is a byte-for-byte copy of the caller's
     * data.
     */
    byte[] cpuCosCmd(byte[] origData) {
        ByteBuffer buffer = ByteBuffer.allocate(origData.length);
        buffer.put(origData);
        CmdDataBean cmdDataBean = CmdDataBean.newInstance(0, buffer.array(), null, (byte) 0x40);
        return dataHandler.assembleFullData(cmdDataBean);
    }

    /**
     * readResp ignores the Boolean from send, so even a failed or timed-out write still waits for
     * a reader reply.
     */
    Observable<byte[]> getVerifyCardExistObservable() {
        return send(verifyCardExistCmd()).compose(readResp());
    }

    //判断是否有卡存在
    public boolean verifyCardExist() {
        // The reply carries the serial in bytes 0 to 3 and the physical type in byte 4. An empty
        // reply means no card and leaves currentCardSn unchanged. A reply of one to four bytes
        // makes bytes[4] throw inside the consumer, and RxJava passes that to the error consumer.
        // Callers see the result only through currentCardSn, which is filled after this method has
        // returned.
        getVerifyCardExistObservable().subscribe(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) throws Exception {
                if (bytes.length == 0) {//无卡返回
                    return;
                }
                byte[] cardSn = Arrays.copyOfRange(bytes, 0, 4);
                currentCardSn = cardSn;
                int psyType = bytes[4] & 0xff;
                Log.d(TAG, "verifyCardExist: cardSn=" + DataUtil.parseArrayToHexStr(cardSn) + ",psy type=" + psyType);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.d(TAG, "verifyCardExist: error reason=" + throwable.getMessage());
            }
        });
        return false;
    }

    /**
     * 密码认证
     *
     * @param sectorNum
     * @param arithNum
     */
    public void authCard(int sectorNum, int arithNum) {
        // The steps run in this order: presence reply, parseCardSn storing the serial,
        // PrepareAuthSectorCmd building the keyed frame, sendCmd writing it, and readResp waiting
        // for the reader's answer to the authentication. Each step starts only after the previous
        // one emits.
        getVerifyCardExistObservable().compose(parseCardSn()).
                compose(new PrepareAuthSectorCmd(sectorNum, arithNum)).
                compose(sendCmd()).compose(readResp()).
                subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) throws Exception {
                Log.d(TAG, "auth res==>" + DataUtil.parseArrayToHexStr(bytes));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.d(TAG, "auth failed: reason=" + throwable.getMessage());
            }
        });
    }

    /**
     *
     * @param arithNum 秘钥计算算法号
     * @param sectorNum 待读扇区号
     * @param blockNum  待读块号
     */
    public void readSector(int arithNum, final int sectorNum, final int blockNum) {

        // The read frame is built only after the authentication reply arrives, because
        // prepareReadBlockCmd flatMaps that reply. The final value logged is the payload of the
        // second reader reply.
        getVerifyCardExistObservable().compose(parseCardSn()).
                compose(new PrepareAuthSectorCmd(sectorNum, arithNum)).
                compose(sendCmd()).
                compose(readResp()).
                compose(prepareReadBlockCmd(sectorNum, blockNum)).
                compose(sendCmd()).
                compose(readResp()).subscribe(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) throws Exception {
                Log.d(TAG, "read sector: res=>" + String.format("sector num = %1$d ,block num=%2$d ,res in hex=%3$s",
                        sectorNum, blockNum, DataUtil.parseArrayToHexStr(bytes)));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        });
    }

    /**
     * The inner Observable only records its emitter and never emits or completes by itself. Values
     * arrive later when onDataReceived calls that stored emitter, so this step stays open until
     * the serial callback answers.
     */
    ObservableTransformer<Boolean, byte[]> readResp() {
        return new ObservableTransformer<Boolean, byte[]>() {
            @Override
            public ObservableSource<byte[]> apply(Observable<Boolean> upstream) {
                return upstream.flatMap(new Function<Boolean, ObservableSource<? extends byte[]>>() {
                    @Override
                    public ObservableSource<? extends byte[]> apply(Boolean aBoolean) throws Exception {
                        return Observable.create(new ObservableOnSubscribe<byte[]>() {//得到读写器返回结果给到订阅者
                            @Override
                            public void subscribe(ObservableEmitter<byte[]> emitter) throws Exception {
                                setEmitter(emitter);
                            }
                        });
                    }
                }).subscribeOn(Schedulers.io());
            }
        };
    }

    /**
     * The reply is passed on unchanged after its serial is recorded. An empty no-card reply makes
     * bytes[4] throw inside create, which RxJava turns into onError, so the chain ends before any
     * key is derived.
     */
    ObservableTransformer<byte[], byte[]> parseCardSn() {
        return new ObservableTransformer<byte[], byte[]>() {
            @Override
            public ObservableSource<byte[]> apply(Observable<byte[]> upstream) {
                return upstream.flatMap(new Function<byte[], ObservableSource<? extends byte[]>>() {
                    @Override
                    public ObservableSource<? extends byte[]> apply(final byte[] bytes) throws Exception {
                        return Observable.create(new ObservableOnSubscribe<byte[]>() {
                            @Override
                            public void subscribe(ObservableEmitter<byte[]> emitter) throws Exception {
                                byte[] cardSn = Arrays.copyOfRange(bytes, 0, 4);
                                currentCardSn = cardSn;
                                int psyType = bytes[4] & 0xff;
                                Log.d(TAG, "parseCardSn: cardSn=" + DataUtil.parseArrayToHexStr(cardSn) + ",psy type=" + psyType);
                                emitter.onNext(bytes);
                            }
                        });
                    }
                }).subscribeOn(Schedulers.io());
            }
        };
    }

    /**
     * 组装待读记录命令
     *
     * @param sectorNum
     * @param blockNum
     * @return
     */
    ObservableTransformer<byte[], byte[]> prepareReadBlockCmd(final int sectorNum, final int blockNum) {
        // The previous reply is used only as a trigger. Its content is ignored and the same
        // sector/block frame as readM1SectorCmd is emitted.
        return new ObservableTransformer<byte[], byte[]>() {
            @Override
            public ObservableSource<byte[]> apply(Observable<byte[]> upstream) {
                return upstream.flatMap(new Function<byte[], ObservableSource<? extends byte[]>>() {
                    @Override
                    public ObservableSource<? extends byte[]> apply(byte[] bytes) throws Exception {
                        return Observable.create(new ObservableOnSubscribe<byte[]>() {

                            @Override
                            public void subscribe(ObservableEmitter<byte[]> emitter) throws Exception {
                                ByteBuffer buffer = ByteBuffer.allocate(2);
                                buffer.put((byte) sectorNum);
                                buffer.put((byte) blockNum);
                                CmdDataBean cmdDataBean = CmdDataBean.newInstance(0x00, buffer.array(), null, (byte) 0x2c);
                                emitter.onNext(dataHandler.assembleFullData(cmdDataBean));
                            }
                        });
                    }
                }).subscribeOn(Schedulers.io());
            }
        };
    }

    /**
     * Two-byte payload: the sector, then the block, each cast to one byte. For example, sector 3
     * and block 1 give the payload {0x03, 0x01}.
     */
    byte[] readM1SectorCmd(int sectorNum, int blockNum) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) sectorNum);
        buffer.put((byte) blockNum);
        CmdDataBean cmdDataBean = CmdDataBean.newInstance(0x00, buffer.array(), null, (byte) 0x2c);
        return dataHandler.assembleFullData(cmdDataBean);
    }

    /**
     * 基于上一步Observable的结果发送上面组装的命令
     *
     * @return
     */
    ObservableTransformer<byte[], Boolean> sendCmd() {
        // Turns each prepared frame into the Boolean write result of send. That Boolean is then
        // fed to readResp to start waiting for the reply.
        return new ObservableTransformer<byte[], Boolean>() {
            @Override
            public ObservableSource<Boolean> apply(Observable<byte[]> upstream) {
                return upstream.flatMap(new Function<byte[], ObservableSource<? extends Boolean>>() {//第二层数据发送点
                    @Override
                    public ObservableSource<? extends Boolean> apply(byte[] bytes) throws Exception {
                        return send(bytes);
                    }
                }).subscribeOn(Schedulers.io());
            }
        };
    }

    /**
     * 设置密码认证秘钥
     *
     * @param authKey 十六进制字符串
     */
    public void setAuthKey(String authKey) {
        m1Key = authKey;
        //设置秘钥
        IUserDes.iUserDes.SetSysmeter(StringUtils.hexStringToByte(authKey));
    }

    /**
     * 其它方法都是基于这个方法来的,可以作为服务层的基本接口
     *
     * @param data 命令参数的大端模式无须转的值
     * @return
     */
    public Observable<Boolean> send(final byte[] data) {
        // The write runs on the io scheduler. If no result comes within 100 ms, timeout switches
        // to Observable.just(false), so a stalled write shows up as false instead of hanging.
        return Observable.just(data).flatMap(new Function<byte[], ObservableSource<? extends Boolean>>() {
            @Override
            public ObservableSource<? extends Boolean> apply(byte[] bytes) throws Exception {
                if (mSerialPortManager == null) {
                    Log.d(TAG, "send: mSerialPortManager is null");
                    return Observable.just(false);
                }
                return Observable.just(mSerialPortManager.sendBytes(data));
            }
        }).subscribeOn(Schedulers.io()).timeout(100, TimeUnit.MILLISECONDS, Observable.just(false));
    }

    /**
     * The single slot for whichever step is waiting for a reader reply. Each readResp subscription
     * overwrites it, so only the most recent waiting step is served.
     */
    private ObservableEmitter currentEmitter;

    private void setEmitter(ObservableEmitter<byte[]> currentEmitter) {
        Log.d(TAG, "setEmitter: ");
        this.currentEmitter = currentEmitter;
    }

    /**
     * @param portName 串口设备名称
     * @param baud     波特率
     * @return 串口是否打开成功
     */
    public boolean init(String portName, int baud) {
        // Devices are matched by exact name equality with portName. The listeners are attached
        // before openSerialPort, so the open callbacks and all later data reach this object. False
        // covers no devices found, no matching name and a failed open.
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        ArrayList<Device> devices = serialPortFinder.getDevices();
        if (devices == null || devices.size() == 0) {
            return false;
        }
        for (Device sp : devices) {
            if (sp.getName().equals(portName)) {
                mSerialPortManager = new SerialPortManager();
                return mSerialPortManager.setOnOpenSerialPortListener(this).setOnSerialPortDataListener(this)
                        .openSerialPort(sp.getFile(), baud);
            }
        }
        return false;
    }

    /**
     * 关闭串口
     */
    public void close() {
        // Does nothing if init never created a manager.
        if (mSerialPortManager != null) mSerialPortManager.closeSerialPort();
    }

    /**
     * 打开串口成功
     *
     * @param file 打开的串口
     */
    @Override
    public void onSuccess(File file) {
        isConnect = true;
    }

    /**
     * 打开串口失败
     *
     * @param file   打开的串口
     * @param status 状态
     */
    @Override
    public void onFail(File file, Status status) {
        isConnect = false;
    }

    /**
     * 接收到串口数据
     *
     * @param bytes 数据
     */
    @Override
    public void onDataReceived(byte[] bytes) {
        // Checks run in order: frame format, presence of a waiting emitter, reader status code,
        // payload. A format result other than 0 or a cmdCode other than 0 fails the waiting step
        // with an IOException. A valid frame with a null payload is only logged, so the waiting
        // step keeps waiting. After onError the emitter stays stored, but RxJava ignores further
        // calls on a terminated emitter.
        Log.d(TAG, "onDataReceived: resp data=" + DataUtil.parseArrayToHexStr(bytes));
        //check response data format
        int res = dataHandler.verifyDataFormat(bytes);
        if (currentEmitter == null) {
            Log.d(TAG, "onDataReceived: current emitter is null");
            return;
        }
        if (res != 0) {
            currentEmitter.onError(new IOException("data format error,res code=" + res));
            return;
        }
        CmdDataBean dataBean = dataHandler.parseArrayToDataBean(bytes);
        if (dataBean.cmdCode != 0) {
            currentEmitter.onError(new IOException("reader return failed code,code=" + dataBean.cmdCode));
            return;
        }

        if (dataBean.getOrigData() == null) {
            Log.d(TAG, "onDataReceived: orig data is empty");
        } else currentEmitter.onNext(dataBean.getOrigData());
    }

    /**
     * 数据已发送
     *
     * @param bytes 数据
     */
    @Override
    public void onDataSent(byte[] bytes) {
        Log.d(TAG, "onDataSent: req=>" + DataUtil.parseArrayToHexStr(bytes));
    }

    /**
     * For each reply from the previous step, it emits the frame returned by prepareCmd. An
     * IOException thrown there is caught by create and becomes onError for the chain.
     */
    abstract class PrepareCmdByPreviousResp implements ObservableTransformer<byte[], byte[]> {
        @Override
        public ObservableSource<byte[]> apply(Observable<byte[]> upstream) {
            return upstream.flatMap(new Function<byte[], ObservableSource<? extends byte[]>>() {
                @Override
                public ObservableSource<? extends byte[]> apply(final byte[] bytes) throws Exception {
                    return Observable.create(new ObservableOnSubscribe<byte[]>() {
                        @Override
                        public void subscribe(ObservableEmitter<byte[]> emitter) throws Exception {
                            emitter.onNext(prepareCmd(bytes));
                        }
                    });
                }
            }).subscribeOn(Schedulers.io());
        }

        /**
         * 生成下一步待发送命令
         *
         * @param bytes 方法自行判断是否为空
         * @return
         */
        abstract byte[] prepareCmd(byte[] bytes) throws IOException;
    }

    /**
     * Holds the sector to authenticate and the algorithm number used to derive its key from the
     * card serial.
     */
    class PrepareAuthSectorCmd extends PrepareCmdByPreviousResp {
        int sectorNum;
        int arithNum;

        public PrepareAuthSectorCmd(int sectorNum, int arithNum) {
            this.sectorNum = sectorNum;
            this.arithNum = arithNum;
        }

        /**
         * The 12-byte output buffer is filled by the native V22_CalKey from the algorithm number
         * and the stored serial, not from the reply bytes passed to prepareCmd.
         */
        byte[] prepareAuthKey(int arithNum) {
            byte[] key = new byte[12];
            IUserDes.iUserDes.V22_CalKey(arithNum, currentCardSn, key);
            return key;
        }

        @Override
        byte[] prepareCmd(byte[] bytes) throws IOException {
            // Normally set, because parseCardSn runs just before this step in both chains.
            if (currentCardSn == null) {
                throw new IOException("cannot get card psy Sn");
            }
            byte[] key = prepareAuthKey(arithNum);
            return authM1CardCmd(sectorNum, KEY_B, key);
        }

        byte[] authM1CardCmd(int sectorNum, int keyType, byte[] keyValue) {
            // The 14 bytes are one sector byte, one key-type byte and the 12-byte key from
            // prepareAuthKey. For example, sector 5 gives {0x05, 0x42, key[0..11]}.
            ByteBuffer buffer = ByteBuffer.allocate(14);
            buffer.put((byte) sectorNum);
            buffer.put((byte) keyType);
            buffer.put(keyValue);
            CmdDataBean cmdDataBean = CmdDataBean.newInstance(0x00, buffer.array(), null, (byte) 0x10);
            return dataHandler.assembleFullData(cmdDataBean);
        }
    }


    public void sendCpuCardCmd(byte[] cmdBytes) {
    }

}
