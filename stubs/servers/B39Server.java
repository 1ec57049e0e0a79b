// Stand-in for the B39 business server (HTTP, JSON), which is not to be had: a small working
// replacement with real state. It holds people (person number, id, password, name, card limits,
// account balance, card password), hands out login keys and checks logins encrypted with them as
// the app's SmartCrypto does (algorithm 5: AES/CBC, the key's UTF-8 bytes as key and IV, Base64)
// over the MD5 of the password, serves the function table, the cardholder's limits and their
// update, the card password update, card loss and found (lock, unlock) and the old-to-new card
// transfer into the account, the person's bank card and pay channels, and third-party pay pages
// (an order and its form), cardholder and pay-account information, card packages, charge items,
// recharge channels, card limit updates and renew-pay records, and a plain icon for each function.
// Run: java stubs/servers/B39Server.java PORT [PORT…] [PERSON_NUM:PERSON_ID:PASSWORD:NAME…]
// (listens on 127.0.0.1 on each port; the app reaches it through ServerParams.SERVER_HOST_URL,
// and the old-to-new page adds port 9110 to that address itself). What it receives is printed.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class B39Server {
    static class Person {
        String number, id, password, name, cardPassword = "123456";
        double eachLimit = 100, dailyLimit = 300, balance;
        boolean cardLocked;

        String bankCard() {
            return "62220000" + id;
        }
    }

    static final Map<String, Person> people = new HashMap<>();
    static final Set<String> keys = new HashSet<>();
    /** Charge items: type, name, amount in yuan. */
    static final String[][] CHARGE_ITEMS = {{"水电费", "水费", "2.50"}, {"水电费", "电费", "12.00"}, {"住宿费", "物业费", "100.00"}};
    /** The recharge items (course list) that the fee page's second tab shows. */
    static final String[][] RECHARGE_ITEMS = {{"充值", "一卡通充值", "50.00"}, {"充值", "水卡充值", "20.00"}};
    /** The pay channels, as the recharge channel query answers them. */
    static final String CHANNELS = "{\"code\":\"0000\",\"data\":[{\"zfqdddm\":5,\"qdmc\":\"银行卡\"},{\"zfqdddm\":7,\"qdmc\":\"一卡通账户\"}]}";
    static int orders;
    static final SecureRandom random = new SecureRandom();
    /** The function table: id, Chinese name, English name, colour, position, route or web path. */
    static final String[][] FUNCTIONS = {
            {"main_1", "修改限额", "changeLimit", "#3f51b5", "/App/49-changeLimit/changeLimit.html"},
            {"main_2", "修改密码", "changePwd", "#009688", "/App/50-changePwd/password.html"},
            {"subMain_1", "通知公告", "notice", "#ff9800", "/notice/index.html"}};

    public static void main(String[] args) throws Exception {
        List<Integer> ports = new ArrayList<>();
        for (String arg : args) {
            String[] p = arg.split(":");
            if (p.length == 4) {
                Person person = new Person();
                person.number = p[0];
                person.id = p[1];
                person.password = p[2];
                person.name = p[3];
                people.put(person.number, person);
            } else {
                ports.add(Integer.parseInt(arg));
            }
        }
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", B39Server::handle);
            server.start();
            System.out.println("B39Server on 127.0.0.1:" + port);
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith(".png")) {   // a function's icon: a plain white disc
            say(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] png = disc();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        if (body.isEmpty() && query != null) {   // a GET: its query as the fields
            body = "{\"" + query.replace("=", "\":\"").replace("&", "\",\"") + "\"}";
        }
        String userInfo = exchange.getRequestHeaders().getFirst("userInfo");
        if (path.endsWith("/getCardPackageInfo") && userInfo != null && userInfo.contains("\"userId\"")) {   // the person in the header
            body = body.substring(0, body.lastIndexOf('}')) + ",\"ryid\":" + quote(field(userInfo, "userId")) + "}";
        }
        if (path.contains("/bankCardInfo/")) {   // the person id in the path
            body = "{\"ryid\":\"" + path.substring(path.lastIndexOf('/') + 1) + "\"}";
            path = path.substring(0, path.lastIndexOf('/'));
        }
        say(path + " " + body);
        String answer;
        try {
            answer = answer(path, body);
        } catch (Exception e) {
            answer = "{\"code\":0,\"msg\":" + quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A plain white disc as a PNG: the functions' icons and the card holders' photo. */
    static byte[] disc() throws IOException {
        BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(Color.WHITE);
        g.fillOval(4, 4, 40, 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(icon, "png", png);
        return png.toByteArray();
    }

    static synchronized String answer(String path, String body) throws Exception {
        if (path.endsWith("/login/getKey")) {
            String key = new BigInteger(80, random).toString(36);
            key = (key + "0000000000000000").substring(0, 16);
            keys.add(key);
            return key;
        }
        if (path.endsWith("/login/newLogin")) {
            String key = field(body, "key");
            if (!keys.remove(key)) {
                return "{\"code\":0,\"msg\":\"登录密钥无效\"}";
            }
            String text = decrypt(key, field(body, "text"));
            Person person = people.get(field(text, "account"));
            if (person == null || !md5(person.password).equals(field(text, "password"))) {
                return "{\"code\":0,\"msg\":\"用户名或密码错误\"}";
            }
            return "{\"code\":1,\"msg\":\"登录成功\",\"userName\":" + quote(person.number) + ",\"userId\":" + quote(person.id)
                    + ",\"jgbm\":\"999000\",\"extendProperty\":{\"ryId\":" + quote(person.id) + ",\"zh\":" + quote(person.number)
                    + ",\"realName\":" + quote(person.name) + "}}";
        }
        if (path.endsWith("/tables/query")) {
            StringBuilder data = new StringBuilder("{\"data\":[");
            for (int i = 0; i < FUNCTIONS.length; i++) {
                String[] f = FUNCTIONS[i];
                data.append(i == 0 ? "" : ",").append("{\"smt_zxt_qkid\":\"").append(f[0]).append("\",\"smt_zxt_mc\":")
                        .append(quote(f[1])).append(",\"smt_zxt_ywmc\":\"").append(f[2]).append("\",\"smt_zxt_tburl\":\"/icons/")
                        .append(f[2]).append(".png\",\"smt_zxt_dsz\":\"").append(f[3]).append("\",\"smt_zxt_cppx\":\"")
                        .append(i).append("\",\"smt_zxt_cpurl\":\"").append(f[4]).append("\",\"smt_zxt_ccz\":\"228*169\"}");
            }
            return data.append("]}").toString();
        }
        if (path.endsWith("/getKyye")) {
            Person person = byNumberOrId(field(body, "ryid"));
            if (person == null) {
                return "{\"retCode\":\"0001\",\"retErrMsg\":\"查无此人\"}";
            }
            return "{\"retCode\":\"0000\",\"ryh\":" + quote(person.number) + ",\"dcxfxe\":" + person.eachLimit
                    + ",\"drxfxe\":" + person.dailyLimit + ",\"kyye\":" + person.balance + "}";
        }
        if (path.endsWith("/updateKhxe")) {
            Person person = byId(field(body, "ryid"));
            double each = Double.parseDouble(field(body, "dcxfxe")), daily = Double.parseDouble(field(body, "drxfxe"));
            if (person == null || daily < each) {
                return "{\"retCode\":\"0001\",\"retErrMsg\":" + quote(person == null ? "查无此人" : "单日限额不能小于单笔限额") + "}";
            }
            person.eachLimit = each;
            person.dailyLimit = daily;
            return "{\"retCode\":\"0000\"}";
        }
        if (path.endsWith("/cardPasswordUpdate")) {
            Person person = people.get(field(body, "smt_grbm"));
            if (person == null || !person.cardPassword.equals(field(body, "smt_kpmmmw_old"))) {
                return "{\"describe\":" + quote(person == null ? "查无此人" : "原密码错误") + "}";
            }
            person.cardPassword = field(body, "smt_kpmmmw_new");
            return "{\"describe\":\"\"}";
        }
        if (path.endsWith("/cardlock") || path.endsWith("/cardUnLock")) {
            Person person = byId(field(body, "ryid"));
            boolean lock = path.endsWith("/cardlock");
            if (person == null || person.cardLocked == lock) {
                return "{\"describe\":" + quote(person == null ? "查无此人" : lock ? "卡片已挂失" : "卡片未挂失") + "}";
            }
            person.cardLocked = lock;
            say("card of " + person.id + (lock ? " locked" : " unlocked"));
            return "{\"describe\":\"\"}";
        }
        if (path.endsWith("/getCardholderInfo") || path.endsWith("/getPayAccountInfo") || path.endsWith("/getCardPackageInfo")
                || path.endsWith("/getJfAccount") || path.endsWith("/getJFCourse") || path.endsWith("/rechargeChannel")) {
            Person person = null;
            for (String key : new String[]{"smt_rybm", "smt_khid", "ryid"}) {
                if (person == null && body.contains("\"" + key + "\"")) {
                    person = byNumberOrId(field(body, key));
                }
            }
            if (person == null) {
                return "{\"code\":\"0001\",\"message\":\"查无此人\"}";
            }
            if (path.endsWith("/getCardholderInfo")) {
                return "{\"code\":\"0000\",\"smt_kpgnlbdm\":1,\"data\":{\"smt_rybm\":" + quote(person.number) + ",\"smt_ryid\":" + quote(person.id)
                        + ",\"smt_xm\":" + quote(person.name) + ",\"smt_kpzt\":" + (person.cardLocked ? 1 : 0) + "},\"zp\":"
                        + quote(Base64.getEncoder().encodeToString(disc())) + "}";
            }
            if (path.endsWith("/getPayAccountInfo")) {
                return "{\"code\":\"0000\",\"data\":{\"smt_khid\":" + quote(person.id) + ",\"smt_zhye\":" + person.balance + "}}";
            }
            if (path.endsWith("/getCardPackageInfo")) {
                return "{\"code\":\"0000\",\"data\":[{\"smt_qbh\":0,\"smt_qbmc\":\"主钱包\"},{\"smt_qbh\":1,\"smt_qbmc\":\"补助钱包\"}]}";
            }
            if (path.endsWith("/rechargeChannel")) {
                return CHANNELS;
            }
            StringBuilder items = new StringBuilder("{\"code\":\"0000\",\"data\":[");
            String[][] list = path.endsWith("/getJFCourse") ? RECHARGE_ITEMS : CHARGE_ITEMS;
            for (int i = 0; i < list.length; i++) {
                items.append(i == 0 ? "" : ",").append("{\"itemTypeName\":").append(quote(list[i][0]))
                        .append(",\"itemName\":").append(quote(list[i][1])).append(",\"je\":").append(list[i][2]).append('}');
            }
            return items.append("]}").toString();
        }
        if (path.endsWith("/cardLimitUpdate")) {
            Person person = people.get(field(body, "smt_grbm"));
            if (person == null) {
                return "{\"describe\":\"查无此人\"}";
            }
            person.dailyLimit = Double.parseDouble(field(body, "smt_dcmmxe"));
            return "{\"describe\":\"\"}";
        }
        if (path.endsWith("/addJfAccout")) {
            say("renew pay record " + body);
            return "{\"code\":\"0000\",\"message\":\"记录成功\"}";
        }
        if (path.endsWith("/bankCardInfo") || path.endsWith("/getYhxx")) {
            Person person = byId(field(body, path.endsWith("/getYhxx") ? "smt_ryidh" : "ryid"));
            return person == null ? "{\"code\":\"0001\",\"message\":\"查无此人\"}"
                    : "{\"code\":\"0000\",\"data\":{\"ryid\":" + quote(person.id) + ",\"yhkh\":" + quote(person.bankCard())
                    + ",\"yhmc\":\"工商银行\"}}";
        }
        if (path.endsWith("/channelPaymentAccount")) {
            if (!body.contains("\"ryid\"")) {   // no person: the channels alone
                return CHANNELS;
            }
            Person person = byId(field(body, "ryid"));
            return person == null ? "{\"code\":\"0001\",\"message\":\"查无此人\"}"
                    : "{\"code\":\"0000\",\"data\":[{\"zfqdddm\":5,\"qdmc\":\"银行卡\",\"zh\":" + quote(person.bankCard())
                    + "},{\"zfqdddm\":7,\"qdmc\":\"一卡通账户\",\"ye\":" + person.balance + "}]}";
        }
        if (path.endsWith("/SMARTCOM41/transfer") && body.contains("\"page\"")) {
            Person person = byId(field(body, "ryid"));
            if (person == null) {
                return "{\"retCode\":\"1\",\"retErrNsg\":\"查无此人\"}";
            }
            String order = person.id + "-" + (++orders);
            say("pay order " + order + " channel " + field(body, "zfqdddm") + " amount " + field(body, "zzje"));
            return "{\"retCode\":\"0\",\"address\":" + quote("<html><body><form method=\"post\" action=\"http://127.0.0.1/pay/"
                    + order + "\"><input type=\"hidden\" name=\"je\" value=\"" + field(body, "zzje") + "\"/></form></body></html>") + "}";
        }
        if (path.endsWith("/SMARTCOM41/transfer")) {
            Person person = byId(field(body, "ryid"));
            if (person == null) {
                return "{\"code\":\"0001\",\"message\":\"查无此人\"}";
            }
            person.balance += Double.parseDouble(field(body, "zzje"));
            say("account " + person.id + " balance " + person.balance);
            return "{\"code\":\"0000\",\"message\":\"转账成功\"}";
        }
        return "{\"code\":0,\"msg\":\"unknown path " + path + "\"}";
    }

    static Person byNumberOrId(String numberOrId) {
        return people.containsKey(numberOrId) ? people.get(numberOrId) : byId(numberOrId);
    }

    static Person byId(String id) {
        for (Person person : people.values()) {
            if (person.id.equals(id)) {
                return person;
            }
        }
        return null;
    }

    /** A string (or number) field of a flat JSON object. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.]+)").matcher(json);
        if (!m.find()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return m.group(2) != null ? m.group(2).replace("\\n", "\n").replace("\\/", "/").replace("\\u003d", "=") : m.group(1);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String decrypt(String key, String base64) throws Exception {
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
