/*
 * Builds and sends business server requests. The constructor creates one Retrofit service from the
 * static BASE_URL as it stands at that moment and derives an 8-character machine ID from the CPU
 * serial. Most senders fill a HashMap, flatten it with generateJsonReqBody into a JSON body whose
 * values are all strings, and enqueue the call with the caller's Callback, which runs on the main
 * thread. Login needs a key first. Callers either fetch it with getEncryptKey and pass it to
 * sendLogin, or use sendLoginReqObservable, which chains both steps on an io thread.
 */
package com.smart.B39;

import android.text.TextUtils;
import android.util.Base64;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.smart.encrypt.SmartCrypto;

import com.smart.util.DataUtil;
import com.smart.utils.SystemUtil;
import com.smart.webplatform.BuildConfig;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class B39BizRepo {

    /**
     * Built once in the constructor. Every request goes through it, so an instance stays bound to
     * the BASE_URL seen at construction.
     */
    B39BizInterface bizInterface;
    /**
     * Sent as smt_zdccbh or zdidh in request bodies.
     */
    String macID;
    private static final String TAG = "RetrofitUtil";
    /**
     * Must hold a full URL before any instance is built, because Retrofit's baseUrl rejects the
     * empty default with an IllegalArgumentException. getChannelPayment and query3rdQrInfo also
     * read it at call time as a prefix.
     */
    public static String BASE_URL = "";
    /**
     * Value in seconds. Only the connect timeout uses it, read once when OKHttpHolder initializes.
     */
    private static long TIME_OUT = 20;
    private int reqCount = 0;


    public String getMacID() {
        return macID;
    }

    B39BizInterface getBizInterface() {
        return bizInterface;
    }

    public B39BizRepo() {
        bizInterface = getRetrofitBuilder().build().create(B39BizInterface.class);
        // 8位的macid字符串
        macID = SystemUtil.getCPUSerial().substring(4, 12).toUpperCase();

    }

    public void getEncryptKey(Callback callBack) {

        Log.d(TAG, "getEncryptKey: start get key");
        Call<String> call = prepareGetEncryptKeyCall();
        // Asynchronous; the callback receives the key as the plain String body.
        call.enqueue(callBack);

    }

    private Call<String> prepareGetEncryptKeyCall() {
        return bizInterface.getLoginKey();
    }

    public void sendLogin(String accountPwd, String accountNum, String mEncryptKey, Callback callback) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {

        // Preparation throws before anything is enqueued, so on an exception the callback is never
        // called.
        Call<String> call = prepareLoginCall(accountPwd, accountNum, mEncryptKey);
        call.enqueue(callback);
    }

    private Call<String> prepareLoginCall(String accountPwd, String accountNum, String mEncryptKey) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        HashMap<String, Object> params = new HashMap<>();

        SmartCrypto smartCrypto = new SmartCrypto();
        // The password is replaced by its MD5 digest before it enters the JSON.
        String pwdEncrypt = smartCrypto.digest(accountPwd, "MD5");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("account", accountNum);
        jsonObject.addProperty("password", pwdEncrypt);
        String textEncrypt = new Gson().toJson(jsonObject);
        // The whole {account, password} JSON is encrypted with the fetched key. The body then
        // carries the key beside the cipher text as {"key":…, "text":…}.
        String encryptText = smartCrypto.encrypt(5, mEncryptKey, textEncrypt);
        params.put("key", mEncryptKey);
        params.put("text", encryptText);

        return bizInterface.newLogin(generateJsonReqBody(params));
    }

    /**
     * Note the parameter order, account then password, unlike sendLogin.
     */
    public Observable<String> sendLoginReqObservable(final String accountNum, final String accountPwd) {
        Observable<String> observable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                // This runs on the io scheduler set below, so the blocking execute() stays off the
                // main thread. At most one key is emitted, and onComplete is not called.
                Call<String> call = prepareGetEncryptKeyCall();
                Response<String> response = null;
                try {
                    response = call.execute();
                } catch (IOException e) {
                    emitter.onError(e);
                    e.printStackTrace();
                    return;
                }
                String key = response.body();
                // A non-2xx status or an empty body becomes an IOException. For example, a 500
                // with message Internal Server Error gives "get key failed,code = 500,msg=
                // Internal Server Error".
                if (response.isSuccessful() && !TextUtils.isEmpty(key)) {
                    emitter.onNext(key);
                } else {
                    String errMsg = String.format("get key failed,code = %1$d,msg= %2$s", response.code(), response.message());
                    emitter.onError(new IOException(errMsg));
                }
            }
        });

        return observable.compose(new ObservableTransformer<String, String>() {
            @Override
            public ObservableSource<String> apply(Observable<String> upstream) {
                return upstream.flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String key) throws Exception {

                        // The login is built with the key just emitted and executed synchronously
                        // on the same io thread. Any exception here, including the IOException
                        // below, reaches the subscriber's onError on the main thread.
                        Call<String> call = prepareLoginCall(accountPwd, accountNum, key);
                        Response<String> response = call.execute();
                        if (response.isSuccessful()) {
                            return Observable.just(response.body());
                        } else {
                            String errMsg = String.format("login failed,code = %1$d,msg= %2$s", response.code(), response.message());
                            throw new IOException(errMsg);
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * isLost picks the path and the codes. Lock uses cardlock with 11, 0, 0; unlock uses
     * cardUnLock with 12, 2, 1 and adds machineType. The token also goes to the debug log.
     */
    public void sendCardLossReq(String token, int cardNo, String cardExpireDate, String personCode, boolean isLost, Callback callback) {
        HashMap<String, Object> params = new HashMap<>();
        Log.d(TAG, "sendCardLossReq: userInfo=" + token);

        int ywlx;
        String lockUrl;
        @SuppressWarnings("Annotator")
        int smt_kpztdm, smt_kphmdzjscbz;

        if (isLost) {
            lockUrl = "cardlock";
            ywlx = 11;
            smt_kpztdm = 0;
            smt_kphmdzjscbz = 0;
        } else {
            lockUrl = "cardUnLock";
            params.put("machineType", "1");
            ywlx = 12;
            smt_kpztdm = 2;
            smt_kphmdzjscbz = 1;
        }
        // One 14-digit timestamp, from year to second, is reused for three fields so they carry
        // the same value.
        String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        // The leading slash makes this resolve against the host root, dropping any path in the
        // base URL.
        String url = "/rest/services/irp/v1.0/smart_eyes_0304b39/" + lockUrl;
        params.put("businessCode", "add");
        params.put("ryid", personCode);
        params.put("unitId","Q03");
        params.put("smt_ywlx", ywlx);
        params.put("smt_hmdpch", timeStr);
        params.put("smt_jykh", cardNo);
        params.put("smt_kpbdsj", timeStr);
        // Repeats the 11 or 12 sent as smt_ywlx.
        params.put("smt_kpdqzt", ywlx);
        params.put("smt_kphmdzjscbz", smt_kphmdzjscbz);
        params.put("smt_kpztdm", smt_kpztdm);
        params.put("smt_kpztxgsj", timeStr);
        params.put("smt_kpsyyxq", cardExpireDate);

        Call<String> req = bizInterface.postWithUserInfo(url, token, generateJsonReqBody(params));
        req.enqueue(callback);

    }

    public void sendModifyPwdReq(String token, int cardNum, String personCode, String oldPwd, String newPwd, String factoryLineNo, Callback callBack) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("smt_kpmmmw_new", newPwd);
        params.put("smt_kpmmmw_old", oldPwd);
        params.put("smt_grbm", personCode);
        params.put("smt_kpjykh", cardNum);
        params.put("smt_zdccbh", macID);
        params.put("smt_kpwlxlh", factoryLineNo);
        Call<String> req = bizInterface.modifyPwd(token, generateJsonReqBody(params));
        req.enqueue(callBack);
    }

    public void sendOldTransferNewReq(String personCode, int transLinNo, double money, Callback callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("jylxdm", 9);
        params.put("ywlx", 76);
        params.put("ryid", personCode);
        params.put("jyjzdm", 18);
        params.put("zzje", money);
        params.put("zfqdddm", 5);
        params.put("czygh", personCode);
        // With no leading slash, this resolves under the base URL's path. personCode fills both
        // ryid and czygh.
        Call<String> req = bizInterface.post("SMARTCOM41/transfer", generateJsonReqBody(params));
        req.enqueue(callback);
    }


    public void sendModifyLimitReq(String token, int dailyLimit, String personCode, int cardNum, int limitAmount, Callback callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("smt_dcmmxe", dailyLimit);
        params.put("smt_grbm", personCode);
        params.put("smt_kpjykh", cardNum);
        params.put("smt_rljmmxe", limitAmount);
        params.put("smt_zdccbh", macID);
        Call<String> req = bizInterface.modifyLimit(token, generateJsonReqBody(params));
        req.enqueue(callback);
    }

    /**
     * 功能查询
     */
    public void queryFunction(String jsonStr, Callback callback) {
        // Describes a query for the generic tables endpoint: the select list, table smart36005 as
        // zyzp, and four left joins that refer to each other by alias.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("select", "zyzp.smt_zxt_qkid,zy.smt_zxt_mc,zy.smt_zxt_ywmc,zy.smt_zxt_tburl,ds.smt_zxt_dsz,zy.smt_zxt_cppx,zy.smt_zxt_cpurl,zyzp.smt_zxt_qkid,zy.smt_zxt_cppx,cc.smt_zxt_ccz,zy.smt_zxt_cppx");
        JsonObject from = new JsonObject();
        from.addProperty("tableName", "smart36005");
        from.addProperty("alias", "zyzp");

        jsonObject.add("from", from);
        JsonArray joins = new JsonArray();
        JsonObject join1 = new JsonObject();
        join1.addProperty("tableName", "smart36001");
        join1.addProperty("alias", "zy");
        join1.addProperty("joinType", "left join");
        join1.addProperty("joinOn", "zyzp.smt_zxt_zyid=zy.smt_zxt_id");

        JsonObject join2 = new JsonObject();
        join2.addProperty("tableName", "smart36002");
        join2.addProperty("alias", "ys");
        join2.addProperty("joinType", "left join");
        join2.addProperty("joinOn", "zy.smt_zxt_ys=ys.smt_zxt_ysid");

        JsonObject join3 = new JsonObject();
        join3.addProperty("tableName", "smart36003");
        join3.addProperty("alias", "cc");
        join3.addProperty("joinType", "left join");
        join3.addProperty("joinOn", "zy.smt_zxt_ymcc=cc.smt_zxt_ccid");

        JsonObject join4 = new JsonObject();
        join4.addProperty("tableName", "smart36004");
        join4.addProperty("alias", "ds");
        join4.addProperty("joinType", "left join");
        join4.addProperty("joinOn", "zy.smt_zxt_ymds=ds.smt_zxt_dsid");

        joins.add(join1);
        joins.add(join2);
        joins.add(join3);
        joins.add(join4);


        jsonObject.add("joins", joins);
        String uri = "/rest/services/dal/v1.0/tables/query";

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();


        // jsonStr travels in the userInfo header. The body is the query built above, already a
        // JSON string, so it skips the map flattening.
        Call<String> req = bizInterface.postWithUserInfo(uri, jsonStr, generateJsonReqBody(gson.toJson(jsonObject)));

        req.enqueue(callback);

    }


    /**
     * 充值补缴记录实时上传
     */
    public void sendRenewPayRecord(String token, String personCode, int type, double money, String
            payType, int serialNo, String cardHolderId, String operation, int clientSerialNo, Callback callback) {
        // Parameters do not map to keys in their order: serialNo goes to jylxdm, type to jyjzdm
        // and cardHolderId to ywlx.
        HashMap<String, Object> params = new HashMap<>();
        params.put("jylxdm", serialNo);
        params.put("jyjzdm", type);
        params.put("ywlx", cardHolderId);
        params.put("ryid", personCode);
        params.put("jye", money);
        params.put("jfxmdm", payType);
        params.put("czygh", operation);
        params.put("zdidh", macID);
        params.put("zdlsh", clientSerialNo);
        Call<String> req = bizInterface.addRenewPayRecord(token, generateJsonReqBody(params));
        req.enqueue(callback);
    }

    public void modifyLimitNew(String token, double custConsumeLimit, String personCode, double custDepositLimit, Callback
            callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ryid", personCode);
        // custConsumeLimit fills both dcxfxe and khmmzfxe; custDepositLimit fills only drxfxe.
        params.put("dcxfxe", custConsumeLimit);
        params.put("drxfxe", custDepositLimit);
        params.put("khmmzfxe", custConsumeLimit);
        Call<String> req = bizInterface.modifyLimitNew(token, generateJsonReqBody(params));
        req.enqueue(callback);
    }


    /**
     * Encrypts the request's bytes, in the platform charset, with DES/ECB under the hex key, then
     * returns a short upper-cased Base64 tag. The key must decode to at least 8 bytes, or
     * DESKeySpec throws InvalidKeyException.
     */
    public String generateSignMAC(String commandRequest, String mKeyStr) throws
            InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException,
            NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
        byte[] key = DataUtil.parseHexStrToArray(mKeyStr);
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        // 根据密钥，对Cipher对象进行初始化，ENCRYPT_MODE表示加密模式
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // Only the first 5 cipher bytes are kept. Base64 without padding turns 5 bytes into 7
        // characters, which are then upper-cased.
        String result = Base64.encodeToString(Arrays.copyOf(cipher.doFinal(commandRequest.getBytes()), 5)
                , Base64.NO_PADDING | Base64.NO_WRAP);
        return result.toUpperCase();
    }

    public void getChannelPayment(String token, String ryid, Callback callback) {
        String channelPaymentS = "/ibus-dev/services/v0.1/channelPaymentAccount";
        // An absolute URL given to @Url overrides the base. This call therefore goes to BASE_URL
        // as it is now, which can differ from the base this instance was built with.
        String url = BASE_URL + channelPaymentS;
        HashMap<String, Object> params = new HashMap<>();
        params.put("ryid", ryid);

        bizInterface.get(token, url, params).enqueue(callback);
    }


    public void query3rdQrInfo(String personCode, int swiftCode, double money, Callback callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("zfqdddm", swiftCode);
        params.put("zzje", money);
        params.put("jyjzdm", 99);
        params.put("ryid", personCode);
        params.put("jylxdm", 9);
        params.put("ywlx", 76);
        params.put("page", 3);
        params.put("czygh", -2);

        String url = BASE_URL + "/SMARTCOM41/transfer";
        // postJson yields a JsonObject, so this callback receives a JsonObject body rather than a
        // String, and the request carries Connection: close.
        bizInterface.postJson(url, generateJsonReqBody(params)).enqueue(callback);
    }


    public void getBankInfo(String token,
                            String personCode, Callback callback) {
        // personCode is substituted into the {personID} path segment.
        bizInterface.queryBankInfo(token, personCode).enqueue(callback);

    }

    public void getBankInfoByPost(String token,
                            String personCode, Callback callback) {


        HashMap<String, Object> params = new HashMap<>();
        params.put("smt_ryidh", personCode);

        bizInterface.queryBankInfoByPost(token, generateJsonReqBody(params)).enqueue(callback);

    }

    /**
     * Holds one OkHttpClient shared by every repo instance. It is built when the class is first
     * used, normally by getRetrofitBuilder.
     */
    public static final class OKHttpHolder {


        private static final List<Interceptor> INTERCEPTORS = new ArrayList<>();

        private static final OkHttpClient.Builder BUILDER = new OkHttpClient.Builder();

        /**
         * Debug builds log the headers and full body of every request and response; other builds
         * log nothing.
         */
        static HttpLoggingInterceptor.Level level = BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;

        /**
         * Static fields initialize in textual order, so INTERCEPTORS, BUILDER and level must stay
         * above this line, because addInterceptor reads them.
         */
        static final OkHttpClient OK_HTTP_CLIENT = addInterceptor().connectTimeout(TIME_OUT, TimeUnit.SECONDS).build();

        private static OkHttpClient.Builder addInterceptor() {
            if (null != INTERCEPTORS && !INTERCEPTORS.isEmpty()) {
                // Registered interceptors are added before the logging one, so they see each
                // request first.
                for (Interceptor interceptor : INTERCEPTORS) {
                    BUILDER.addInterceptor(interceptor);
                }
            }
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {

                    Log.d("HttpLoggingInterceptor", "OkHttp====Message:" + message);
                }
            });
            loggingInterceptor.setLevel(level);
            // 添加日志拦截
            BUILDER.addInterceptor(loggingInterceptor);
            return BUILDER;
        }
    }

    /**
     * Returns a new builder on each call, but all builders share the same client.
     */
    public Retrofit.Builder getRetrofitBuilder() {
        Retrofit.Builder build = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(OKHttpHolder.OK_HTTP_CLIENT)
                // Callbacks touch views: they run on the main thread, on any Java host too.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                // postJson answers a JsonObject.
                .addConverterFactory(GsonConverterFactory.create());
        Log.i(TAG, "getRetrofitBuilder:  req count=" + reqCount);
        return build;
    }

    /**
     * Every value is turned into a string with String.valueOf, so numbers arrive as JSON strings:
     * 11 becomes "11", 12.5 becomes "12.5", and a null value becomes "null". Key order follows
     * HashMap iteration, not insertion order.
     */
    public RequestBody generateJsonReqBody(Map<String, Object> parmas) {
        JsonObject jsonObject = new JsonObject();
        Set<String> keySet = parmas.keySet();
        for (String key : keySet) {
            Object value = parmas.get(key);
            jsonObject.addProperty(key, String.valueOf(value));
        }
        String jsonStr = new Gson().toJson(jsonObject);

        return generateJsonReqBody(jsonStr);
    }

    public RequestBody generateJsonReqBody(String jsonData) {

        String CONTENT_TYPE = "application/json;charset=utf-8";

        // The charset in the media type makes OkHttp encode the string as UTF-8.
        return RequestBody.create(MediaType.parse(CONTENT_TYPE), jsonData);
    }


}
