// Stand-in for the bank load server (圈存服务器), which is not to be had: a small working
// replacement that keeps bank accounts with balances and answers the JSON requests of
// BankBizOperator over one short TCP connection each: a load (transName 1) takes the amount from
// the bank account, a balance query (transName 0) gives the account's balance; and the binary
// bind-card request, bound when the bank account exists.
// Run: java stubs/servers/LoadServer.java PORT [BANK_ACCOUNT:BALANCE_IN_YUAN…]   (listens on 127.0.0.1)
// What it receives is printed on standard output.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoadServer {
    static final Map<String, BigDecimal> accounts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":");
            accounts.put(account[0], new BigDecimal(account[1]));
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("LoadServer on 127.0.0.1:" + args[0]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // A JSON request is complete when its braces balance; a binary one when it holds the
            // length its first 2 bytes give.
            for (int n; (n = in.read(buffer)) > 0; ) {
                request.write(buffer, 0, n);
                byte[] data = request.toByteArray();
                String text = request.toString(StandardCharsets.UTF_8);
                boolean json = data[0] == '{';
                if (json ? text.chars().filter(c -> c == '{').count() == text.chars().filter(c -> c == '}').count()
                        : data.length >= 2 && data.length >= 2 + (((data[0] & 0xFF) << 8) | (data[1] & 0xFF))) {
                    break;
                }
            }
            byte[] data = request.toByteArray();
            byte[] answer = data.length > 0 && data[0] == '{' ? answer(request.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)
                    : bind(data);
            OutputStream out = s.getOutputStream();
            out.write(answer);
            out.flush();
        } catch (Exception e) {
            say("connection failed: " + e);
        }
    }

    static synchronized String answer(String json) {
        say("request " + json);
        String bankNo = field(json, "bankNo");
        BigDecimal balance = accounts.get(bankNo);
        if (balance == null) {
            return "{\"retCode\":\"1\",\"message\":\"银行账户不存在\"}";
        }
        if ("0".equals(field(json, "transName"))) {
            return "{\"retCode\":\"0\",\"message\":\"查询成功\",\"bankCardBalance\":\"" + balance.toPlainString() + "\"}";
        }
        BigDecimal money = new BigDecimal(field(json, "transMoney"));
        if (balance.compareTo(money) < 0) {
            return "{\"retCode\":\"2\",\"message\":\"银行账户余额不足\"}";
        }
        accounts.put(bankNo, balance.subtract(money));
        say("account " + bankNo + " balance " + accounts.get(bankNo).toPlainString());
        return "{\"retCode\":\"0\",\"message\":\"充值成功\"}";
    }

    /**
     * A binary bind-card request ("0200" with bitmap 703800000280001E, then the account's length
     * and the account as 20 ASCII digits): bound ("00") when the bank account exists, else "14".
     * Answer: the length, then "0210" and the response code, in ASCII.
     */
    static synchronized byte[] bind(byte[] request) {
        String text = new String(request, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(new String(new byte[]{0x02, 0x00, 0x70, 0x38, 0, 0, 0x02, (byte) 0x80, 0x00, 0x1E}, StandardCharsets.ISO_8859_1));
        String account = at < 0 ? "" : text.substring(at + 11, at + 31).replaceFirst("^0+(?=\\d{" + Integer.toHexString(request[at + 10] & 0xFF) + "}$)", "");
        String code = accounts.containsKey(account) ? "00" : "14";
        say("bind " + account + " " + code);
        byte[] body = ("0210" + code).getBytes(StandardCharsets.US_ASCII);
        byte[] answer = new byte[body.length + 2];
        answer[1] = (byte) body.length;
        System.arraycopy(body, 0, answer, 2, body.length);
        return answer;
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
