/*
 * Runs SplunkHttpWriterModule inside an examples Host, next to StatusModule, against SplunkStub or
 * a bare HttpServer on a free localhost port. It checks what arrives, the module's counters and
 * its exit code. A test must start the server (output() or HttpServer.create) before start(),
 * which reads the server's port. After each test, stop() shuts the host down and then the server.
 * Exit codes go through SimpleModule.exitAction into exits, so a test can wait for one.
 */
package com.lanretro.splunk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import examples.Host;
import stubs.SplunkStub;

public class SplunkAppTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private final BlockingQueue<Integer> exits = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Host host;

    @Before
    public void catchExits() {
        SimpleModule.exitAction = exits::add;
    }

    @After
    public void stop() throws Exception {
        stopHost();
        server.stop(0);
    }

    private void stopHost() throws Exception {
        host.in.put(SimpleModule.SHUTDOWN);
        host.shutdown();
    }

    private SplunkHttpWriterModule start(Map<String, Object> settings) throws Exception {
        // Defaults for every test; putAll lets a test's settings override them, e.g. {"token":
        // "wrong"} replaces "T".
        Map<String, Object> all = new HashMap<>(Map.of("host", "localhost", "port", server.getAddress().getPort(),
                "token", "T", "index", "main", "sourcetype", "icdx", "retry_pause_millis", 10));
        all.putAll(settings);
        host = new Host(Map.of("home", home.getRoot().toString(), "modules", List.of(
                Map.of("class", StatusModule.class.getName()),
                Map.of("class", SplunkHttpWriterModule.class.getName(), "settings", all))));
        // Index 1 because the writer is second in the modules list, after StatusModule.
        return (SplunkHttpWriterModule) host.modules.get(1);
    }

    private Path output(String keyStore) throws Exception {
        Path output = home.newFile().toPath();
        // A null key store makes the stub serve plain HTTP; otherwise it serves HTTPS from that
        // PKCS12 file, opened with "changeit".
        server = SplunkStub.start(0, "T", output, keyStore, "changeit");
        return output;
    }

    /**
     * Rereads the file every 50 ms, up to 200 times (about ten seconds), until it has count lines,
     * then returns whatever is there, one parsed JSON value per line; a shortfall is left to the
     * caller's assertion.
     */
    private static List<Object> received(Path output, int count) throws Exception {
        List<String> lines = Files.readAllLines(output);
        for (int i = 0; i < 200 && lines.size() < count; i++) {
            Thread.sleep(50);
            lines = Files.readAllLines(output);
        }
        List<Object> events = new ArrayList<>();
        for (String line : lines) {
            events.add(JsonParser.parse(line.getBytes(StandardCharsets.UTF_8)));
        }
        return events;
    }

    private static Message event(int id) {
        return new SimpleMessage(Map.of("id", id, "time", 1577836800005L + id));
    }

    /**
     * The expected time is seconds with milliseconds as text: id 0 gives "1577836800.005" for
     * 1577836800005 ms, and id 3 gives "1577836800.008"; the concatenation matches only ids 0 to
     * 4, which covers all the tests use.
     */
    private static Map<String, Object> sent(int id) {
        return Map.of("index", "main", "sourcetype", "icdx", "time", "1577836800.00" + (5 + id), "event", Map.of("id", id, "time", 1577836800005L + id));
    }

    @Test(timeout = 30000)
    public void forwardsSingleEventsListsAndBatches() throws Exception {
        Path output = output(null);
        SplunkHttpWriterModule forwarder = start(Map.of("use_ssl", false));
        host.in.put(event(0));
        host.in.put(new MessageList(List.of(event(1), event(2))));
        host.in.put(new MessageBatch("[{\"id\":3,\"time\":1577836800008}]".getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of(sent(0), sent(1), sent(2), sent(3)), received(output, 4));
        stopHost();
        // Read after stopHost; the counter counts events, not requests, so the three inputs give
        // 4.
        assertEquals(4L, ((Number) forwarder.statistics().get("events.successful")).longValue());
    }

    @Test(timeout = 30000)
    public void aWrongTokenCountsUnsuccessfulAndEndsTheApp() throws Exception {
        output(null);
        // The stub answers a wrong token with 403, and the test expects exit code 1 and one
        // unsuccessful event.
        SplunkHttpWriterModule forwarder = start(Map.of("use_ssl", false, "token", "wrong"));
        host.in.put(event(0));
        assertEquals(Integer.valueOf(1), exits.poll(10, TimeUnit.SECONDS));
        assertEquals(1L, ((Number) forwarder.statistics().get("events.unsuccessful")).longValue());
    }

    @Test(timeout = 60000)
    public void sendsOverHttpsToATrustedOrAnyCertificate() throws Exception {
        Path output = output("src/test/resources/tls/server.p12");
        String cert = "src/test/resources/tls/cert.pem";
        List<Map<String, Object>> modes = List.of(
                Map.of("trust_cert_path", cert, "use_hostname_verification", true),
                Map.of("trust_cert_path", cert, "host", "127.0.0.1"),
                Map.of("use_ssl_verification", false, "host", "127.0.0.1"));
        for (Map<String, Object> mode : modes) {
            start(mode);
            host.in.put(event(0));
            received(output, modes.indexOf(mode) + 1);
            stopHost();
        }
        assertEquals(3, received(output, 3).size());
        start(Map.of("trust_cert_path", cert, "use_hostname_verification", true, "host", "127.0.0.1"));
        host.in.put(event(0));
        assertEquals(Integer.valueOf(1), exits.poll(10, TimeUnit.SECONDS));
    }

    @Test(timeout = 30000)
    public void retriesAfterTheRetryAfterPause() throws Exception {
        List<Long> times = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Answers 503 to the first request and 200 afterwards, always with a one-second
        // Retry-After and, through the -1 length, no body.
        server.createContext("/", exchange -> {
            times.add(System.currentTimeMillis());
            exchange.getResponseHeaders().add("Retry-After", "1");
            exchange.sendResponseHeaders(times.size() == 1 ? 503 : 200, -1);
            exchange.close();
        });
        server.start();
        start(Map.of("use_ssl", false));
        host.in.put(event(0));
        for (int i = 0; i < 100 && times.size() < 2; i++) {
            Thread.sleep(50);
        }
        // The retry must wait the one-second Retry-After, not just the 10 ms retry_pause_millis
        // set in start().
        assertTrue(times.get(1) - times.get(0) >= 1000);
    }
}
