// Stand-in for the ICDm cloud's event-export API, which can't be had here; it serves the ICDm collector app
// (com.lanretro.dx.icdm.HttpSensorModule) over HTTPS, as the module builds only https:// URLs.
//
//   java -cp target/icdx-1.0-jar-with-dependencies.jar:target/test-classes stubs.IcdmStub PORT KEYSTORE.p12 STOREPASS CLIENT_ID CLIENT_SECRET EVENTS.json
//
// POST /v1/oauth2/tokens  with Basic CLIENT_ID:CLIENT_SECRET: {"access_token": "..."}; 403 when they are wrong.
// POST /v1/event-export   with Bearer ACCESS_TOKEN and {"limit": N, "next": CURSOR}: {"events": [...], "next": CURSOR},
//                         the N events of EVENTS.json (a JSON array) after the cursor; no events past the end.
package stubs;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IcdmStub {
    /**
     * Creates an HTTPS server on the port (0 for any) with the key store's key.
     */
    public static HttpsServer startHttps(int port, String keyStore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    public static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = Json.toBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static HttpsServer start(int port, String keyStore, String password, String clientId, String clientSecret,
            List<Map<String, Object>> events) throws Exception {
        HttpsServer server = startHttps(port, keyStore, password);
        String basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        server.createContext("/v1/oauth2/tokens", exchange -> {
            if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 403, Collections.singletonMap("message", "Invalid client credentials"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, Collections.singletonMap("access_token", token));
        });
        server.createContext("/v1/event-export", exchange -> {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
                reply(exchange, 401, Collections.singletonMap("message", "Invalid access token"));
                return;
            }
            Map<String, Object> request = Message.cast(JsonParser.parse(exchange.getRequestBody().readAllBytes()));
            int from = request.get("next") == null ? 0 : Integer.parseInt(request.get("next").toString());
            int to = Math.min(events.size(), from + ((Number) request.get("limit")).intValue());
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("events", events.subList(Math.min(from, to), to));
            page.put("next", String.valueOf(Math.max(from, to)));
            reply(exchange, 200, page);
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        List<Map<String, Object>> events = Message.cast(JsonParser.parse(Files.readAllBytes(Paths.get(args[5]))));
        HttpsServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], events);
        System.out.println("ICDm stand-in serving " + events.size() + " events on https://localhost:" + server.getAddress().getPort());
    }
}
