// Stand-in for the Splunk HTTP Event Collector, which can't be had here; it serves the Splunk forwarder app
// (com.lanretro.splunk.SplunkHttpWriterModule) over HTTP, or over HTTPS when given a key store.
//
//   java -cp target/icdx-1.0-jar-with-dependencies.jar:target/test-classes stubs.SplunkStub PORT TOKEN OUTPUT [KEYSTORE.p12 STOREPASS]
//
// POST /services/collector with "Authorization: Splunk TOKEN" and a gzip-compressed body of concatenated JSON objects:
// writes each event (index, sourcetype, time, event) as one JSON line to OUTPUT and answers
// {"text":"Success","code":0}; a wrong token gets 403 and Splunk's {"text":"Invalid token","code":4}.
package stubs;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.lib.util.Json;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class SplunkStub {
    public static HttpServer start(int port, String token, Path output, String keyStore, String password) throws Exception {
        HttpServer server = keyStore == null ? HttpServer.create(new InetSocketAddress("localhost", port), 0)
                : IcdmStub.startHttps(port, keyStore, password);
        server.createContext("/services/collector", exchange -> {
            if (!("Splunk " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                IcdmStub.reply(exchange, 403, Map.of("text", "Invalid token", "code", 4));
                return;
            }
            InputStream body = new GZIPInputStream(exchange.getRequestBody());
            List<String> lines = new ArrayList<>();
            try (MappingIterator<Map<String, Object>> events = new ObjectMapper().readerFor(Map.class).readValues(body)) {
                while (events.hasNext()) {
                    lines.add(Json.toString(events.next()));
                }
            }
            synchronized (SplunkStub.class) {
                Files.write(output, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            IcdmStub.reply(exchange, 200, Map.of("text", "Success", "code", 0));
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]),
                args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
        System.out.println("Splunk HEC stand-in on port " + server.getAddress().getPort() + ", writing to " + args[2]);
    }
}
