// Stand-in for the organisation-list service that ChooseOrgFragment asks over HTTPS at a fixed
// address (its server is not in this tree). It is reached as an HTTPS proxy: the app's JVM is started
// with https.proxyHost=127.0.0.1 and https.proxyPort=PORT, and with javax.net.ssl.trustStore naming
// the trust store this server writes for its own self-signed certificate of HOST. Every CONNECT is
// answered by this server itself, which then serves GET /getOrgs with the organisations given.
// Run: java stubs/servers/OrgsServer.java PORT HOST [NAME,ID,URL ...]
//      (listens on 127.0.0.1; writes target/orgs-server.p12 and target/orgs-trust.p12, password changeit)
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class OrgsServer {
    private static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        String host = args[1];
        StringBuilder orgs = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            String[] org = args[i].split(",", 3);
            orgs.append(orgs.length() == 0 ? "" : ",").append("{\"orgName\":\"").append(org[0])
                    .append("\",\"orgId\":").append(org[1]).append(",\"orgUrl\":\"").append(org[2]).append("\"}");
        }
        byte[] list = ("{\"orgs\":[" + orgs + "]}").getBytes(StandardCharsets.UTF_8);
        SSLContext tls = certificateFor(host);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("OrgsServer for " + host + " on 127.0.0.1:" + args[0]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, tls, list)).start();
        }
    }

    private static void serve(Socket socket, SSLContext tls, byte[] list) {
        try (Socket plain = socket) {
            BufferedReader proxyRequest = new BufferedReader(new InputStreamReader(plain.getInputStream(), StandardCharsets.ISO_8859_1));
            String connect = proxyRequest.readLine();
            while (!proxyRequest.readLine().isEmpty()) {
                // the proxy request's headers
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            plain.getOutputStream().flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false)) {
                secure.setUseClientMode(false);
                BufferedReader request = new BufferedReader(new InputStreamReader(secure.getInputStream(), StandardCharsets.ISO_8859_1));
                String line = request.readLine();
                while (!request.readLine().isEmpty()) {
                    // the request's headers
                }
                System.out.println(connect + " -> " + line);
                boolean found = line.startsWith("GET /getOrgs");
                byte[] body = found ? list : new byte[0];
                OutputStream out = secure.getOutputStream();
                out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: application/json\r\n"
                        + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("request failed: " + e);
        }
    }

    /** A fresh self-signed certificate of host; its trust store goes beside it for the app's JVM. */
    private static SSLContext certificateFor(String host) throws Exception {
        new File("target").mkdirs();
        new File("target/orgs-server.p12").delete();
        new File("target/orgs-trust.p12").delete();
        keytool("-genkeypair", "-alias", "orgs", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host, "-keystore", "target/orgs-server.p12", "-storetype", "PKCS12");
        keytool("-exportcert", "-rfc", "-alias", "orgs", "-keystore", "target/orgs-server.p12", "-file", "target/orgs-server.cer");
        keytool("-importcert", "-noprompt", "-alias", "orgs", "-file", "target/orgs-server.cer",
                "-keystore", "target/orgs-trust.p12", "-storetype", "PKCS12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/orgs-server.p12")) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = "-storepass";
        command[args.length + 2] = PASSWORD;
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool: " + output);
        }
    }
}
