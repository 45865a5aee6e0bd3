// Stand-in for the Teltevik analytics API, which can't be had here: on 127.0.0.1, it checks the key
// and signature of each request and prints it with its answer.
// Usage: java stubs/AnalyticsApi.java <port> <api-key> [signing-secret]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AnalyticsApi {
    public static void main(String[] args) throws Exception {
        String secret = args.length > 2 ? args[2] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        for (String path : new String[] {"/v1/events", "/v1/heartbeat"}) {
            server.createContext(path, exchange -> {
                byte[] body = exchange.getRequestBody().readAllBytes();
                boolean ok = ("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                        && (secret == null || sign(secret, body).equals(exchange.getRequestHeaders().getFirst("X-Teltevik-Signature")));
                int status = ok ? 200 : 401;
                System.out.println(path + " " + status + " " + new String(body, StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
        }
        server.start();
    }

    private static String sign(String secret, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(body));
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }
}
