// Stand-in for the program's licence server, which cannot be had here. It listens on loopback and
// refuses every check and every registration with a message; it never lets the program open.
// Start: java stubs/LicenseServer.java [port]   (default port 8765)

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LicenseServer {

    private static final String REFUSAL = "{\"status\":\"denied\",\"isSignup\":0,\"allowOpen\":false,"
            + "\"exitApp\":false,\"openSignupPage\":false,\"messageType\":\"warning\","
            + "\"messageTitle\":\"رسالة تنبيه:\","
            + "\"message\":\"لم يتم تفعيل الترخيص لهذه المدرسة.\"}";

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Licence server stand-in (always refuses) on http://127.0.0.1:" + port);
    }
}
