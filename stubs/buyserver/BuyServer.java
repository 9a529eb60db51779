// Stand-in for the shop's server, which can't be had here: checks the points' proof and answers in text.
package buyserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BuyServer {

    public static HttpServer start(int port, String path, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/" + path, exchange -> {
            String answer = "Proof refused";
            try {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes()).split("&")) {
                    String[] parts = pair.split("=");
                    form.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
                }
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
                byte[] message = ByteBuffer.allocate(8).putLong(Long.parseLong(form.get("points"))).array();
                if (Base64.getEncoder().encodeToString(mac.doFinal(message)).equals(form.get("pointsProof"))) {
                    answer = "Bought with " + form.get("points") + " points";
                }
            } catch (Exception refused) {
            }
            byte[] body = answer.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "buy", "HMAC_KEY_PLACEHOLDER");
    }
}
