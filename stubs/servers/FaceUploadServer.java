// Stand-in for the operator's face-photo upload endpoint (its server is not in this tree): takes the
// multipart form that tinyWisdomBiz.uploadFaceImageAsFormByPost posts (ryid, and the photo as
// smt_ryzpl) on any path and answers in JSON with what it received.
// Run: java stubs/servers/FaceUploadServer.java PORT      (listens on 127.0.0.1)
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceUploadServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            StringBuilder json = new StringBuilder("{\"resultCode\":\"0000\"");
            Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
            if (boundary.find()) {
                for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
                    int headEnd = part.indexOf("\r\n\r\n");
                    Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                    if (headEnd < 0 || !name.find()) {
                        continue;
                    }
                    String head = part.substring(0, headEnd);
                    String content = part.substring(headEnd + 4, part.length() - 2);   // less the closing CRLF
                    Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                    json.append(",\"").append(name.group(1)).append("\":");
                    if (file.find()) {
                        json.append("{\"fileName\":\"").append(file.group(1)).append("\",\"size\":").append(content.length()).append('}');
                    } else {
                        json.append('"').append(content).append('"');
                    }
                }
            }
            byte[] answer = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("FaceUploadServer on 127.0.0.1:" + args[0]);
    }
}
