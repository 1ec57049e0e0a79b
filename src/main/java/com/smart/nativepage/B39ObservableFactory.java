/*
 * Builds JSON request bodies for the server's card, query and login endpoints and sends them
 * through one Retrofit service, handing each caller an Observable that runs the call on the io
 * scheduler and delivers on the Android main thread. Callers must call setBaseUrl and then init
 * before any request, because init builds the service from baseURL and every request method goes
 * through the bizInterface it creates. Most methods fill a map, flatten it with
 * generateJsonReqBody into a JSON object of string values and post it, passing userInfo as a
 * header where given. All instances share one OkHttpClient and a static per-host cookie store, so
 * cookies set by one response are sent with later requests to the same host.
 */
package com.smart.nativepage;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.smart.encrypt.SmartCrypto;
import com.smart.utils.SystemUtil;
import com.smart.webplatform.BuildConfig;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class B39ObservableFactory {
    private static final String TAG = "B39ObservableFactory";
    /**
     * Server root set by setBaseUrl; getRetrofitBuilder uses it as Retrofit's base URL, and
     * query3rdQrInfo and getReChargeChannel glue paths straight onto it to form absolute URLs.
     */
    private String baseURL;
    /**
     * Created by init and null until then, so calling any request method first throws a
     * NullPointerException.
     */
    private B39ApiObservable bizInterface;
    /**
     * Set in init from the CPU serial and sent as smt_zdccbh by both password requests; before
     * init it is null and goes out as the text null.
     */
    private String macID;
    //cookie
    static Map<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

    /**
     * Must run after setBaseUrl: getRetrofitBuilder reads baseURL, and Retrofit.Builder.baseUrl
     * throws on null.
     */
    public void init() {
        Retrofit.Builder rBuilder = getRetrofitBuilder();
        bizInterface = rBuilder.build().create(B39ApiObservable.class);
        // substring(4, 12) takes the eight characters at indexes 4 through 11, since the end index
        // is exclusive; a serial shorter than 12 characters makes substring throw and leaves macID
        // unset.
        macID = SystemUtil.getCPUSerial().substring(4, 12).toUpperCase();
    }

    public void setBaseUrl(String baseUrl) {
        baseURL = baseUrl;
    }

    public String getMacID() {
        return macID;
    }

    /**
     * isCardLoss picks the endpoint and three code values: true posts to cardlock with 11, 0 and
     * 0, false posts to cardUnLock with 12, 1 and 2, in the order smt_ywlx, hmdzjscbz, smt_kpztdm.
     */
    public Observable<JsonObject> sendCardLossReq(String userInfo, int kpjykh, String kpyxj, String grbm, boolean isCardLoss) {
        Map<String, Object> _params = new HashMap<>();
        Log.d(TAG, "sendCardLossReq");
        //生成数据
        int smt_ywlx;//交易类型
        int hmdzjscbz;//黑名单解锁标志
        int smt_kpztdm;//卡片状态代码
        String requestMethod;
        if (isCardLoss) {
            requestMethod = "cardlock";
            smt_ywlx = 11;
            hmdzjscbz = 0;
            smt_kpztdm = 0;
        } else {
            requestMethod = "cardUnLock";
            smt_ywlx = 12;
            hmdzjscbz = 1;
            smt_kpztdm = 2;
        }
        // One 14-digit local timestamp, formatted once so smt_hmdpch, smt_kpbdsj and smt_kpztxgsj
        // all carry exactly the same second.
        String curDt = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        //生成requesturl
        String requestUrl = "/rest/services/irp/v1.0/smart_eyes_0304b39/" +
                requestMethod;
        _params.put("businessCode", "add");
        _params.put("ryid", grbm);
        _params.put("unitId", "Q03");
        _params.put("smt_ywlx", smt_ywlx);
        _params.put("smt_hmdpch", curDt);
        _params.put("smt_jykh", kpjykh);
        _params.put("smt_kpbdsj", curDt);
        // smt_kpdqzt reuses the smt_ywlx value, so it is 11 on lock and 12 on unlock.
        _params.put("smt_kpdqzt", smt_ywlx);
        _params.put("smt_kphmdzjscbz", hmdzjscbz);
        _params.put("smt_kpztdm", smt_kpztdm);
        _params.put("smt_kpztxgsj", curDt);
        _params.put("smt_kpsyyxq", kpyxj);
        // The path starts with a slash, so Retrofit resolves it against the host of baseURL and
        // drops any path the base URL carries.
        Observable<JsonObject> result = bizInterface.postWithUserInfo(requestUrl, userInfo, generateJsonReqBody(_params));
        // Nothing is sent until someone subscribes; the HTTP call then runs on the io scheduler,
        // and both results and errors reach the subscriber on the main thread. The other request
        // methods end the same way.
        return result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    //修改密码
    public Observable<JsonObject> sendModifyPwdReq(String userInfo, int kpjykh, String rybm,
                                                   String oldPwd, String newPwd, String cardNo) {
        // Both passwords are sent exactly as the caller passes them, and kpjykh goes out as its
        // decimal string.
        Map<String, Object> _params = new HashMap<>();
        _params.put("smt_kpmmmw_new", newPwd);
        _params.put("smt_kpmmmw_old", oldPwd);
        _params.put("smt_grbm", rybm);
        _params.put("smt_kpjykh", kpjykh);
        _params.put("smt_zdccbh", macID);
        _params.put("smt_kpwlxlh", cardNo);
        // Goes through the interface's fixed relative path, which Retrofit resolves against
        // baseURL's path; modifyPwd reaches the same endpoint with a leading-slash @Url instead.
        Observable<JsonObject> result = bizInterface.modifyPwd(userInfo, generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    //函数列表查询
    public Observable<JsonObject> queryFunction(String userInfo) {
        // Builds a JSON query description rather than a parameter map: select is a comma-joined
        // list of column names, from names table smart36005 under alias zyzp, and joins adds four
        // left joins, each matching a column of one alias to a column of another.
        JsonObject jObjSql = new JsonObject();
        String featureImgId = "zyzp.smt_zxt_qkid";
        String funcName = "zy.smt_zxt_mc";
        String keyWords = "zy.smt_zxt_ywmc";
        String tburl = "zy.smt_zxt_tburl";
        String ysmc = "ds.smt_zxt_dsz";
        String ysmm = "zy.smt_zxt_cppx";
        String cpurl = "zy.smt_zxt_cpurl";
        String cardNoImg = "zyzp.smt_zxt_qkid";
        String cardType = "cc.smt_zxt_ccz";
        String cardNoParamId = "zy.smt_zxt_cppx";
        StringBuilder sb = new StringBuilder();
        sb.append(featureImgId).append(",")
                .append(funcName).append(",")
                .append(keyWords).append(",")
                .append(tburl).append(",")
                .append(ysmc).append(",")
                .append(ysmm).append(",")
                .append(cpurl).append(",")
                .append(cardNoImg).append(",")
                .append(cardNoParamId).append(",")
                .append(cardType).append(",")
                .append(cardNoParamId);
        String select = sb.toString();
        //组装sql字符串
        jObjSql.addProperty("select", select);
        JsonObject jObjFrom = new JsonObject();
        jObjFrom.addProperty("tableName", "smart36005");
        jObjFrom.addProperty("alias", "zyzp");
        jObjSql.add("from", jObjFrom);
        JsonArray jArrayJoins = new JsonArray();
        JsonObject jObjJoins = new JsonObject();
        jObjJoins.addProperty("tableName", "smart36001");
        jObjJoins.addProperty("alias", "zy");

        jObjJoins.addProperty("joinType", "left join");//join链接
        String s = "=";
        String joinOn = "zyzp.smt_zxt_zyid" + s + "zy.smt_zxt_id";
        jObjJoins.addProperty("joinOn", joinOn);

        JsonObject jObjJoins31 = new JsonObject();
        jObjJoins31.addProperty("tableName", "smart36002");
        jObjJoins31.addProperty("alias", "ys");
        jObjJoins31.addProperty("joinType", "left join");
        joinOn = "zy.smt_zxt_ys" + s + "ys.smt_zxt_ysid";
        jObjJoins31.addProperty("joinOn", joinOn);

        JsonObject jObjJoins32 = new JsonObject();
        jObjJoins32.addProperty("tableName", "smart36003");
        jObjJoins32.addProperty("alias", "cc");
        jObjJoins32.addProperty("joinType", "left join");
        joinOn = "zy.smt_zxt_ymcc" + s + "cc.smt_zxt_ccid";
        jObjJoins32.addProperty("joinOn", joinOn);

        JsonObject jObjJoins33 = new JsonObject();
        jObjJoins33.addProperty("tableName", "smart36004");
        jObjJoins33.addProperty("alias", "ds");
        jObjJoins33.addProperty("joinType", "left join");
        joinOn = "zy.smt_zxt_ymds" + s + "ds.smt_zxt_dsid";
        jObjJoins33.addProperty("joinOn", joinOn);

        jArrayJoins.add(jObjJoins);
        jArrayJoins.add(jObjJoins31);
        jArrayJoins.add(jObjJoins32);
        jArrayJoins.add(jObjJoins33);
        jObjSql.add("joins", jArrayJoins);
        // HTML escaping is turned off so the = in each joinOn stays literal; Gson's default writer
        // would emit it as a unicode escape.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String sqlStr = gson.toJson(jObjSql);
        String requestUrl = "/rest/services/dal/v1.0/tables" + "/query";
        // Uses the String overload of generateJsonReqBody, so the nested JSON goes out as built
        // and is not flattened into string values.
        Observable<JsonObject> result = bizInterface.postWithUserInfo(requestUrl, userInfo, generateJsonReqBody(sqlStr));
        return result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    //查询账户余额
    public Observable<JsonObject> queryCardTypeParams(String userInfo, String cardholderNo) {
        // Sends only ryid, set to cardholderNo, to getKyye along with the userInfo header.
        Map<String, Object> _params = new HashMap<>();
        _params.put("ryid", cardholderNo);
        Observable<JsonObject> result = bizInterface.postWithUserInfo(
                "/rest/services/irp/v1.0/smart8900/getKyye", userInfo, generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * dayLimit fills both dcxfxe and khmmzfxe, and monthLimit fills drxfxe. Each double is sent as
     * its String.valueOf text, so a limit of 200 arrives as "200.0".
     */
    public Observable<JsonObject> modifyLimitNew(String userInfo, double dayLimit, String cardholderNo,
                                                 double monthLimit) {
        Map<String, Object> _params = new HashMap<>();
        _params.put("ryid", cardholderNo);
        _params.put("dcxfxe", dayLimit);
        _params.put("drxfxe", monthLimit);
        _params.put("khmmzfxe", dayLimit);
        Observable<JsonObject> result = bizInterface.modifyLimitNew(userInfo, generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<JsonObject> query3rdQrInfo(String cardNo, int channel, double je) {

        Map<String, Object> _params = new HashMap<>();
        _params.put("zfqdddm", channel);
        _params.put("zzje", je);
        _params.put("jyjzdm", 99);
        _params.put("ryid", cardNo);
        _params.put("jylxdm", 9);
        _params.put("ywlx", 76);
        _params.put("page", 3);
        _params.put("czygh", -2);
        String requestUrl = baseURL + "/SMARTCOM41/transfer";
        Observable<JsonObject> result = bizInterface.post(requestUrl, generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    //查询缴费类型列表
    public Observable<JsonObject> getChargeItems(String cardno, int chargeType) {
        Map<String, Object> _params = new HashMap<>();
        _params.put("ryid", cardno);
        _params.put("jflxdm", chargeType);
        // The header map is empty, so postWithHeaders adds no headers and the request carries no
        // userInfo.
        Map<String, String > map = new HashMap<>();
        Observable<JsonObject> result = bizInterface.postWithHeaders("/rest/services/irp/v1.0/smart8900f/getJfAccount",
                map, generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    //查询充值渠道
    public Observable<JsonObject> getReChargeChannel(String cardno, int page, String userInfo) {
        Map<String, Object> _params = new HashMap<>();
        _params.put("ryid", cardno);
        _params.put("page", page);
        // Port 9010 is kept for an https base and for any base that does not start with http; only
        // a plain http base switches to 9110. The port is appended right after baseURL, so the
        // base must end at the host: an http base for host h yields h:9110 followed by
        // /SMARTCOM41/rechargeChannel.
        int port = 9010;
        //根据是否是https协议使用不同端口号
        if (baseURL.startsWith("http")) {
            if (!baseURL.startsWith("https")) {
                port = 9110;
            }
        }
        String requestUrl = baseURL + ":" + String.valueOf(port) + "/SMARTCOM41/rechargeChannel";
        Observable<JsonObject> result = bizInterface.postWithUserInfo(requestUrl, userInfo, generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    //查询缴费科目列表
    public Observable<JsonObject> getRechargeItems(String cardno) {
        Map<String, Object> _params = new HashMap<>();
        _params.put("ryid", cardno);
        // jfid is always sent as the string "2"; as in getChargeItems, the empty map adds no
        // headers.
        _params.put("jfid", 2);
        Map<String, String > map = new HashMap<>();
        Observable<JsonObject> result = bizInterface.postWithHeaders("/rest/services/irp/v1.0/smart8900f/getJFCourse", map, generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /*
   * 查人员信息  ryid 单位id rybm
   *
   * */
    public Observable<JsonObject> getCardHolderInfo(String userInfo, String cardholderNo) {
        // Same request as getCardHolderInfoCustom, but with unitId fixed to Q03 and cardholderNo
        // sent as smt_rybm.
        Map<String, Object> _params = new HashMap<>();
        _params.put("businessCode", "query");
        _params.put("unitId", "Q03");
        _params.put("smt_rybm", cardholderNo);
        Observable<JsonObject> result = bizInterface.postWithUserInfo(
                "/rest/services/irp/v1.0/smart_eyes_0302b39/getCardholderInfo",
                userInfo, generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The caller chooses unitId here; everything else matches getCardHolderInfo, including the
     * path and the userInfo header.
     */
    public Observable<JsonObject> getCardHolderInfoCustom(String userInfo, String unitId, String rybm) {
        Map<String, Object> _params = new HashMap<>();
        _params.put("businessCode", "query");
        _params.put("unitId", unitId);
        _params.put("smt_rybm", rybm);
        Observable<JsonObject> result = bizInterface.postWithUserInfo(
                "/rest/services/irp/v1.0/smart_eyes_0302b39/getCardholderInfo",
                userInfo, generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /*
   * 查询单位账户信息   根据单位Id查询单位账户信息
   *
   * */
    public Observable<JsonObject> getPayAccountInfo(String userInfo, String khid) {
        // unitId is fixed to Q01 here, where the cardholder lookups use Q03; khid goes out as
        // smt_khid.
        Map<String, Object> _params = new HashMap<>();
        _params.put("businessCode", "query");
        _params.put("unitId", "Q01");
        _params.put("smt_khid", khid);
        Observable<JsonObject> result = bizInterface.postWithUserInfo(
                "/rest/services/irp/v1.0/smart_eyes_0302b39/getPayAccountInfo", userInfo,
                generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /*
   * 查询卡类型卡参   kpgnlbdm 卡片功能类别代码
   *
   * */
    public Observable<JsonObject> getCardPackageInfo(String userInfo, int tag) {
        // The int tag is sent as its decimal string in smt_kpgnlbdm, so a tag of 3 becomes "3".
        Map<String, Object> _params = new HashMap<>();
        _params.put("businessCode", "query");
        _params.put("unitId", "Q01");
        _params.put("smt_kpgnlbdm", tag);
        Observable<JsonObject> result = bizInterface.postWithUserInfo(
                "/rest/services/irp/v1.0/smart_eyes_0302b39/getCardPackageInfo", userInfo,
                generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * A GET, so the map becomes the query string type=2 rather than a body; the leading slash
     * resolves the path at the host root of baseURL.
     */
    public Observable<JsonObject> getOrgInfo() {
        HashMap<String, Object> _params = new HashMap<>();
        _params.put("type",2);
        Observable<JsonObject> observable = bizInterface.get("/ibus-dev/services/v0.1/findOrgInfo", _params);
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Uses the get overload with a header, passing an empty query map, so userInfo is the only
     * thing sent with the request.
     */
    public Observable<JsonObject> getPayChannel(String
                                                        userInfo) {
        HashMap<String, Object> _params = new HashMap<>();
        Observable<JsonObject> observable = bizInterface.get(userInfo,
                "/ibus-dev/services/v0.1/channelPaymentAccount", _params);
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds the same fields as sendModifyPwdReq for the same endpoint, but posts through
     * postWithUserInfo with a leading-slash path, which resolves at the host root instead of under
     * baseURL's path.
     */
    public Observable<JsonObject> modifyPwd(String userInfo, int kpjykh, String grbm,
                                            String oldPwd, String newPwd, String cardNo) {
        Map<String, Object> _params = new HashMap<>();
        _params.put("smt_kpmmmw_new", newPwd);
        _params.put("smt_kpmmmw_old", oldPwd);
        _params.put("smt_grbm", grbm);
        _params.put("smt_kpjykh", kpjykh);
        _params.put("smt_zdccbh", macID);
        _params.put("smt_kpwlxlh", cardNo);
        Observable<JsonObject> result = bizInterface.postWithUserInfo(
                "/rest/services/irp/v1.0/smart_eyes_0308b39/cardPasswordUpdate", userInfo
                , generateJsonReqBody(_params));
        return result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    //登录请求
    public Observable<JsonObject> sendLoginReqObservable(String account, String pwd) {
        // Login takes two chained calls. An empty JSON object is posted to getKey, and the
        // response text is the key. concatMap then builds and posts the encrypted login, so it
        // starts only once the key has arrived, and an error in either call ends the stream.
        HashMap<String, Object> _params = new HashMap<>();
        RequestBody body = generateJsonReqBody(_params);
        // postTo hands back the raw body through the scalars converter, so the key is used exactly
        // as the server sent it; the path has no leading slash, so it resolves under baseURL's
        // path.
        Observable<JsonObject> result = bizInterface.postTo("rest/services/irp/login/getKey", body)
                .concatMap(new Function<String, ObservableSource<? extends JsonObject>>() {
                    @Override
                    public ObservableSource<? extends JsonObject> apply(String key) throws Exception {
                        Map<String, Object> smap = new HashMap<>();
                        SmartCrypto crypto = new SmartCrypto();
                        // Passes pwd and the algorithm name MD5 to SmartCrypto.digest; the JSON
                        // carries that result, never pwd itself.
                        String sign = crypto.digest(pwd, "MD5");
                        JsonObject jObjEncryRoot = new JsonObject();
                        jObjEncryRoot.addProperty("account", account);
                        jObjEncryRoot.addProperty("password", sign);
                        String str = new Gson().toJson(jObjEncryRoot);
                        // text holds the account JSON encrypted by SmartCrypto with the received
                        // key; the key itself goes back unchanged next to it.
                        String text = crypto.encrypt(5, key, str);
                        smap.put("key", key);
                        smap.put("text", text);
                        RequestBody body = generateJsonReqBody(smap);
                        Observable<JsonObject> result = bizInterface.post("rest/services/irp/login/newLogin", body);
                        return result;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        return result;
    }

    // 初始化请求
    public Retrofit.Builder getRetrofitBuilder() {
        // Scalars is registered before Gson because Retrofit tries converters in order and Gson
        // accepts any type, so placed first it would parse String responses as JSON. Every builder
        // shares OK_HTTP_CLIENT.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(baseURL)//设置远程地址
                .client(OKHttpHolder.OK_HTTP_CLIENT)
                //转换为String类型
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                //返回RxJava
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        return retrofitBuilder;
    }

    /**
     * Flattens the map into a JSON object whose values are all strings: 11 becomes "11", 200.0
     * becomes "200.0", and a null value becomes the text "null". Field order follows HashMap
     * iteration, not insertion.
     */
    public RequestBody generateJsonReqBody(Map<String, Object> paramMap) {
        JsonObject jObjParam = new JsonObject();
        for (String key : paramMap.keySet()) {
            jObjParam.addProperty(key, String.valueOf(paramMap.get(key)));
        }
        String paramStr = new Gson().toJson(jObjParam);
        return generateJsonReqBody(paramStr);
    }
    /**
     * Wraps already serialised JSON in a body typed as UTF-8 JSON; the string is sent unchanged.
     */
    public RequestBody generateJsonReqBody(String str) {
        return RequestBody.create(MediaType.parse("application/json;charset=utf-8"), str);
    }

    /**
     * Holds one OkHttpClient, built when the class first loads, that every B39ObservableFactory
     * uses, so timeouts, logging and cookies are shared across the whole process.
     */
    public static final class OKHttpHolder {

        //time out
        private static final int TIME_OUT = 20;
        /**
         * Read once by addInterceptor while OK_HTTP_CLIENT is built; its entries go in ahead of
         * the logging interceptor.
         */
        private static final List<Interceptor> INTERCEPTORS = new ArrayList<>();

        private static final OkHttpClient.Builder BUILDER = new OkHttpClient.Builder();

        static HttpLoggingInterceptor.Level level = BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;

        /**
         * Declared after INTERCEPTORS, BUILDER and level because static fields initialise in
         * textual order; placed above them, addInterceptor would run while they are still null.
         * Only the connect timeout is set, to 20 seconds; read and write timeouts keep OkHttp's
         * defaults.
         */
        public static final OkHttpClient OK_HTTP_CLIENT = addInterceptor()
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        Log.d(TAG, "saveFromResponse: cookies=>" + cookies.size());
                        // Replaces the host's whole list rather than merging, so a response that
                        // sets fewer cookies drops the ones stored before it.
                        cookieStore.put(url.host(), cookies);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        // Keyed by host only, so requests to the base port and to the 9010 or 9110
                        // ports of the same host share one list, which is returned as stored.
                        List<Cookie> cookies = cookieStore.get(url.host());
                        // A host with nothing stored gets an empty list, so the request goes out
                        // with no Cookie header.
                        if (cookies == null) {
                            cookies = new ArrayList<>();
                        }
                        return cookies;
                    }
                })
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .build();

        private static OkHttpClient.Builder addInterceptor() {
            // Custom interceptors are added first, so the logging interceptor, added last, sees
            // each request after they have changed it.
            if (INTERCEPTORS != null && !INTERCEPTORS.isEmpty()) {
                for (Interceptor interceptor : INTERCEPTORS) {
                    BUILDER.addInterceptor(interceptor);
                }
            }
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d("HttpLoggingInterceptor", "OkHttp====Message:" + message);
                }
            });
            // level is BODY in debug builds, which logs full headers and bodies through Log.d, and
            // NONE otherwise.
            httpLoggingInterceptor.setLevel(level);
            BUILDER.addInterceptor(httpLoggingInterceptor);
            return BUILDER;
        }
    }
}
