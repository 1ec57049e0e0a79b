// Stand-in for the front server (前置服务器), which is not to be had: a small working replacement
// that speaks the 412 frames as DataHandler412Impl builds and checks them
// ([head][cmd][device id 4][len 2 = payload+4][payload][MAC 4][CRC16 2][tail], A0/C0 up, B0 down).
// It registers terminals (0x01), answers heartbeats (0x0F), keeps a versioned blacklist and sends
// its changes (0x0C, ack 0x8C), stores uploaded load records (0x2E), answers JSON requests (0x2F),
// pay-item queries (0x0E), card consumes (0x04), card trade records (0x0A) and account-card
// transfers (0x11).
// Run: java stubs/servers/FrontServer.java PORT TERMINAL_ID...   (listens on 127.0.0.1)
// Only the terminals named may register. Lines on standard input change the blacklist:
// "blacklist add CARD_ID", "blacklist del CARD_ID", and set a card holder's account:
// "account DEAL_NUM FEN". What it receives is printed on standard output.
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FrontServer {
    static final Charset GB2312 = Charset.forName("GB2312");
    // What a registration hands the terminal: CPU-card keys, M1 system key, operator, limits.
    static final String CPU_MAMK = "11111111111111112222222222222222";
    static final String CPU_MPK = "33333333333333334444444444444444";
    static final String CPU_MLK = "55555555555555556666666666666666";
    static final String M1_SYSTEM_KEY = "A1B2C3D4E5F6071829";
    static final String CUSTOMER = "00001001", MERCHANT = "00002001", ADMIN = "00000001", CASHIER = "00000101";
    static final String ADMIN_PWD = "000000", CASHIER_PIN = "123456";
    static final int WALLET_NUM = 1, WALLET_MAX = 100000, WALLET_MIN = 0, SINGLE_LIMIT = 10000, ORG_CODE = 999000;
    static final String PAY_ITEMS = "WF001,水费,2.50|DF001,电费,12.00|WY001,物业费,100.00";

    static final Set<String> known = new HashSet<>();
    static final Set<String> registered = new HashSet<>();
    /** Blacklist changes in order: {version, op (1 add, 2 delete), card id}. */
    static final List<long[]> blacklist = new ArrayList<>();
    static final List<String> records = new ArrayList<>();
    /** Card holders' accounts: deal number to balance in fen. */
    static final Map<Integer, Integer> accounts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            known.add(args[i].toUpperCase());
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("FrontServer on 127.0.0.1:" + args[0]);
        Thread admin = new Thread(FrontServer::readAdminLines);
        admin.setDaemon(true);
        admin.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void readAdminLines() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 3 && words[0].equals("account")) {
                    synchronized (accounts) {
                        accounts.put(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                        say("account " + words[1] + " balance " + words[2]);
                    }
                }
                if (words.length == 3 && words[0].equals("blacklist")) {
                    synchronized (blacklist) {
                        long version = 100000000001L + blacklist.size();
                        blacklist.add(new long[]{version, words[1].equals("add") ? 1 : 2, Long.parseLong(words[2])});
                        say("blacklist version " + version + " " + words[1] + " " + words[2]);
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    static void serve(Socket socket) {
        say("connected " + socket.getPort());
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                pending.write(buffer, 0, n);
                byte[] data = pending.toByteArray();
                int used = 0;
                while (data.length - used >= 11) {
                    int length = ((data[used + 6] & 0xFF) << 8) | (data[used + 7] & 0xFF);
                    int total = 8 + length + 3;
                    if (data.length - used < total) {
                        break;
                    }
                    byte[] frame = Arrays.copyOfRange(data, used, used + total);
                    used += total;
                    byte[] answer = handle(frame);
                    if (answer != null) {
                        out.write(answer);
                        out.flush();
                    }
                }
                pending.reset();
                pending.write(data, used, data.length - used);
            }
        } catch (IOException e) {
            say("connection closed: " + e.getMessage());
        }
    }

    static byte[] handle(byte[] frame) {
        int head = frame[0] & 0xFF, tail = frame[frame.length - 1] & 0xFF;
        if ((head != 0xA0 && head != 0xC0) || (tail != 0xA1 && tail != 0xC1)
                || !Arrays.equals(crc16(Arrays.copyOf(frame, frame.length - 3)),
                Arrays.copyOfRange(frame, frame.length - 3, frame.length - 1))) {
            say("bad frame " + hex(frame));
            return null;
        }
        byte cmd = frame[1];
        byte[] deviceId = Arrays.copyOfRange(frame, 2, 6);
        String device = hex(deviceId);
        byte[] body = Arrays.copyOfRange(frame, 8, frame.length - 7);
        switch (cmd & 0xFF) {
            case 0x01:
                return frame(cmd, deviceId, register(device, body));
            case 0x0F:
                say("heartbeat " + device + " blacklist version " + hex(Arrays.copyOfRange(body, 5, 11)));
                return frame(cmd, deviceId, new byte[]{(byte) 0x90, 0x00});
            case 0x0C:
                return frame(cmd, deviceId, blacklistChanges(hex(Arrays.copyOfRange(body, 1, 7))));
            case 0x8C:
                say("blacklist ack " + device + " " + hex(body));
                return null;
            case 0x2E: {
                String record = new String(body, StandardCharsets.UTF_8);
                synchronized (records) {
                    records.add(record);
                }
                say("record " + device + " " + record);
                return frame(cmd, deviceId, "{\"resultCode\":\"0000\",\"resultMessage\":\"上传成功\"}".getBytes(StandardCharsets.UTF_8));
            }
            case 0x2F: {
                String request = new String(body, StandardCharsets.UTF_8);
                say("json request " + device + " " + request);
                return frame(cmd, deviceId, ("{\"resultCode\":\"0000\",\"resultMessage\":\"受理成功\",\"data\":" + request + "}")
                        .getBytes(StandardCharsets.UTF_8));
            }
            case 0x0E:
                return frame(cmd, deviceId, payItems());
            case 0x04:
                return frame(cmd, deviceId, cardConsume(device, body));
            case 0x11:
                return frame(cmd, deviceId, accountCardTransfer(device, body));
            case 0x0A:
                say("card trade record " + device + " " + hex(body));
                return frame(cmd, deviceId, bytes("9000"));
            default:
                say("unknown command " + Integer.toHexString(cmd & 0xFF) + " from " + device);
                return null;
        }
    }

    /** The register answer, laid out as RegistMachineRespose reads it. */
    static byte[] register(String device, byte[] request) {
        String status;
        String error = "";
        synchronized (registered) {
            if (!known.contains(device)) {
                status = "6E00";
                error = "终端未登记";
            } else if (!registered.add(device)) {
                status = "6E01";
                error = "终端已注册";
            } else {
                status = "9000";
            }
        }
        say("register " + device + " " + status);
        boolean ok = status.equals("9000");
        ByteBuffer b = ByteBuffer.allocate(227).order(ByteOrder.LITTLE_ENDIAN);
        b.put(bytes(status));
        b.put(Arrays.copyOfRange(request, 0, 5));          // terminal type, deal mode, trade pattern, medium type
        if (ok) {
            b.put(ascii8(CUSTOMER)).put(ascii8(MERCHANT)).put(ascii8(ADMIN)).put(bytes(ADMIN_PWD))
                    .put(ascii8(CASHIER)).put(bytes(CASHIER_PIN)).putInt(0).putInt(SINGLE_LIMIT).put((byte) 0);
            LocalDateTime now = LocalDateTime.now();
            b.put(new byte[]{(byte) (now.getYear() % 100), (byte) now.getMonthValue(), (byte) now.getDayOfMonth(),
                    (byte) now.getHour(), (byte) now.getMinute(), (byte) now.getSecond(), (byte) now.getDayOfWeek().getValue()});
            b.put(bytes(M1_SYSTEM_KEY)).put(bytes(CPU_MAMK)).put(bytes(CPU_MPK)).put(bytes(CPU_MLK));
        } else {
            b.position(b.position() + 111);                 // no keys, operator or limits
        }
        byte[] message = Arrays.copyOf(error.getBytes(GB2312), 25);
        b.put(message);
        b.put((byte) 1).put((byte) WALLET_NUM).putInt(WALLET_MAX).putInt(WALLET_MIN);
        b.position(b.position() + 64);                      // blacklist card types: none
        b.put((byte) 0).put((byte) 0);                      // no discounts, the byte the reader steps over
        b.order(ByteOrder.BIG_ENDIAN);
        b.putInt(ok ? 1000 + registered.size() : 0);        // register number; its high byte is read as the fixed-time count 0
        b.putInt(ok ? ORG_CODE : 0);
        return b.array();
    }

    static byte[] blacklistChanges(String clientVersion) {
        synchronized (blacklist) {
            List<long[]> changes = new ArrayList<>();
            for (long[] change : blacklist) {
                if (clientVersion.startsWith("F") || change[0] > Long.parseLong(clientVersion)) {
                    changes.add(change);
                }
            }
            say("blacklist query version " + clientVersion + ": " + changes.size() + " changes");
            if (changes.isEmpty()) {
                return bytes("0000");
            }
            ByteBuffer b = ByteBuffer.allocate(13 + 4 * changes.size());
            b.put(bytes("9000")).put(bytes(String.valueOf(blacklist.get(blacklist.size() - 1)[0])))
                    .putInt((int) (System.currentTimeMillis() / 1000)).put((byte) changes.size());
            for (long[] change : changes) {
                b.put((byte) change[1]).put(Arrays.copyOfRange(ByteBuffer.allocate(4).putInt((int) change[2]).array(), 1, 4));
            }
            return b.array();
        }
    }

    /**
     * A card consume (laid out as CardCsmApplyBody builds it): refused for a blacklisted card or
     * a card balance below the amount, else approved to be taken from the card ("9901"). The
     * answer is laid out as CardCxmApplyRespose reads it, ending with the money not yet on the card.
     */
    static byte[] cardConsume(String device, byte[] body) {
        int money = ByteBuffer.wrap(body, 35, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int dealNum = ((body[43] & 0xFF) << 16) | ((body[44] & 0xFF) << 8) | (body[45] & 0xFF);
        int inCard = ByteBuffer.wrap(body, 50, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        boolean black = false;
        synchronized (blacklist) {
            for (long[] change : blacklist) {
                if (change[2] == dealNum) {
                    black = change[1] == 1;
                }
            }
        }
        String status = black ? "9A02" : money > inCard ? "9A01" : "9901";
        String info = black ? "此卡已挂失" : money > inCard ? "卡内余额不足" : "请在卡上扣款";
        say("card consume " + device + " card " + dealNum + " amount " + money + " " + status + " wallet " + body[59]);
        byte[] infoBytes = info.getBytes(GB2312);
        ByteBuffer b = ByteBuffer.allocate(2 + 1 + 24 + 6 + 4 + 4 + 3 + 4 + 4 + infoBytes.length + 4);
        b.put(bytes(status)).put(body[27]).put(body, 0, 8).put(body, 11, 16).put(body, 29, 6);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(money).put(body, 39, 4).put(body, 43, 3).putInt(inCard)
                .putInt(status.equals("9901") ? inCard - money : inCard).put(infoBytes).putInt(0);
        return b.array();
    }

    /**
     * An account-card transfer (0x11: flow id, card balance, trade count, then the request JSON
     * with the card number jykh and the amount zzje in yuan, positive from the account to the
     * card): the account pays or takes the amount. Answer: status, then a GB2312 message.
     */
    static byte[] accountCardTransfer(String device, byte[] body) {
        String json = new String(body, 10, body.length - 10, StandardCharsets.UTF_8);
        Matcher card = Pattern.compile("\"jykh\":(\\d+)").matcher(json);
        Matcher amount = Pattern.compile("\"zzje\":\"?(-?[0-9.]+)").matcher(json);
        String status, message;
        synchronized (accounts) {
            int dealNum = card.find() ? Integer.parseInt(card.group(1)) : -1;
            Integer balance = accounts.get(dealNum);
            int fen = amount.find() ? Math.round(Float.parseFloat(amount.group(1)) * 100) : 0;
            if (balance == null) {
                status = "9A03";
                message = "账户不存在";
            } else if (balance < fen) {
                status = "9A01";
                message = "账户余额不足";
            } else {
                accounts.put(dealNum, balance - fen);
                status = "9000";
                message = "划转成功";
            }
            say("transfer " + device + " card " + dealNum + " amount " + fen + " " + status + " account " + accounts.get(dealNum));
        }
        byte[] text = message.getBytes(GB2312);
        return ByteBuffer.allocate(2 + text.length).put(bytes(status)).put(text).array();
    }

    /** "9000", the item count, then "code,name,price|…" with each price in fen as 4 little-endian bytes in hex. */
    static byte[] payItems() {
        StringBuilder text = new StringBuilder();
        String[] items = PAY_ITEMS.split("\\|");
        for (String item : items) {
            String[] f = item.split(",");
            int fen = Math.round(Float.parseFloat(f[2]) * 100);
            text.append(f[0]).append(',').append(f[1]).append(',')
                    .append(hex(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(fen).array())).append('|');
        }
        byte[] itemBytes = text.toString().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(3 + itemBytes.length).put(bytes("9000")).put((byte) items.length).put(itemBytes).array();
    }

    /** A down frame (B0 … B1) with the payload's MAC and the CRC. */
    static byte[] frame(byte cmd, byte[] deviceId, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(payload.length + 15);
        b.put((byte) 0xB0).put(cmd).put(deviceId).putShort((short) (payload.length + 4)).put(payload).put(mac(payload));
        b.put(crc16(Arrays.copyOf(b.array(), payload.length + 12))).put((byte) 0xB1);
        return b.array();
    }

    /** DES-CBC MAC with a zero key and IV over the payload padded with 80 00…; its first 4 bytes. */
    static byte[] mac(byte[] payload) {
        try {
            byte[] padded = Arrays.copyOf(payload, (payload.length + 7) / 8 * 8);
            if (payload.length % 8 != 0) {
                padded[payload.length] = (byte) 0x80;
            }
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[8], "DES"), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            byte[] out = des.doFinal(padded);
            return Arrays.copyOfRange(out, Math.max(0, out.length - 8), Math.max(0, out.length - 8) + 4);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-16/CCITT-FALSE, high byte first. */
    static byte[] crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte d : data) {
            crc ^= (d & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    static byte[] ascii8(String s) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), 8);
    }

    static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte d : data) {
            s.append(String.format("%02X", d & 0xFF));
        }
        return s.toString();
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
