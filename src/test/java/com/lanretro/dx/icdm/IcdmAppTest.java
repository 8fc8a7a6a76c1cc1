/*
 * Starts a host that chains the HTTP sensor, transformer and status modules against a local HTTPS
 * stub, then checks the events it emits, the checkpoint it writes, the exit code it requests on
 * refused credentials, the check on batch size and the transformer's field mapping.
 * SimpleModule.exitAction is static, so each test points it at its own queue first.
 */
package com.lanretro.dx.icdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Pipe;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import examples.Host;
import stubs.IcdmStub;

public class IcdmAppTest {
    static final String KEYSTORE = "src/test/resources/tls/server.p12";

    /**
     * Gives each test an empty home folder; the sensor's checkpoint is written under it.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private final BlockingQueue<Integer> exits = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void catchExits() {
        // Exit codes that modules request are queued in exits, where a test can poll for them.
        SimpleModule.exitAction = exits::add;
    }

    @After
    public void stop() {
        // Only the first two tests start a stub, so the server is null in the other two.
        if (server != null) {
            server.stop(0);
        }
    }

    private Host start(String clientSecret) throws Exception {
        // The sensor is pointed at the stub's ephemeral port and asks for two events per batch, so
        // five events take three pages. The 10 ms retry pause keeps failed calls quick.
        Map<String, Object> sensor = Map.of("host", "localhost:" + server.getAddress().getPort(), "client_id", "id",
                "client_secret", clientSecret, "batch_size", 2, "read_interval", 1, "retry_pause_millis", 10);
        return new Host(Map.of("home", home.getRoot().toString(), "modules", List.of(
                Map.of("class", HttpSensorModule.class.getName(), "settings", sensor),
                Map.of("class", TransformerModule.class.getName()),
                Map.of("class", StatusModule.class.getName()))));
    }

    @Test(timeout = 30000)
    public void pagesEventsAndResumesFromTheCheckpoint() throws Exception {
        // The stub accepts only client id "id" with secret "secret" and serves five events whose
        // uuids run from e1 to e5.
        server = IcdmStub.start(0, KEYSTORE, "changeit", "id", "secret", IntStream.rangeClosed(1, 5)
                .mapToObj(i -> Map.<String, Object>of("uuid", "e" + i)).collect(Collectors.toList()));
        Host host = start("secret");
        List<Object> received = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // The transformer renames uuid to ref_uid, so the received ids must come out in the
            // order the stub served them.
            Map<String, Object> event = host.out.take().toMap();
            assertEquals("31B0C880-0229-49E8-94C5-48D56B1BD7B9", event.get("product_uid"));
            received.add(event.get("ref_uid"));
        }
        assertEquals(List.of("e1", "e2", "e3", "e4", "e5"), received);
        Path checkpoint = home.getRoot().toPath().resolve("HttpSensorModule/checkpoint.json");
        // The checkpoint is written apart from the events, so this waits until the file exists and
        // is not empty.
        while (!Files.exists(checkpoint) || Files.size(checkpoint) == 0) {
            Thread.sleep(50);
        }
        assertEquals("{\"next\":\"5\"}", new String(Files.readAllBytes(checkpoint)));
        host.shutdown();
        assertSame(SimpleModule.SHUTDOWN, host.out.take());

        // The second host resumes from the checkpoint with the same five events on the stub.
        // SHUTDOWN must be the first thing it emits, which shows that none of e1 to e5 was sent
        // again.
        Host again = start("secret");
        // Leaves the resumed sensor time to poll the stub at least once before shutdown.
        Thread.sleep(2500);
        again.shutdown();
        assertSame(SimpleModule.SHUTDOWN, again.out.take());
    }

    @Test(timeout = 30000)
    public void exitsWithCode2WhenTheCredentialsAreRefused() throws Exception {
        server = IcdmStub.start(0, KEYSTORE, "changeit", "id", "secret", List.of());
        Host host = start("wrong");
        // A refused secret must lead to exit code 2 within ten seconds; poll returns null on
        // timeout and the assertion fails.
        assertEquals(Integer.valueOf(2), exits.poll(10, TimeUnit.SECONDS));
        host.shutdown();
    }

    @Test
    public void refusesABatchSizeOutOfRange() {
        // One more than 10000 must be refused, and the message must name the setting.
        Map<String, Object> settings = new HashMap<>(Map.of("home", "x", "batch_size", 10001));
        IllegalArgumentException e = org.junit.Assert.assertThrows(IllegalArgumentException.class,
                () -> new HttpSensorModule(new SimpleSettings(settings), new Pipe<>()));
        assertTrue(e.getMessage().contains("batch_size"));
    }

    @Test(timeout = 10000)
    public void transformsEvents() throws Exception {
        Pipe<Message> in = new Pipe<>();
        Pipe<Message> out = new Pipe<>();
        TransformerModule transformer = new TransformerModule(new SimpleSettings(new HashMap<>()), in, out);
        transformer.init();
        Map<String, Object> event = new HashMap<>();
        event.put("empty", "");
        event.put("none", null);
        event.put("product_name", "SEP");
        event.put("ref_uid", "r");
        event.put("log_name", "n");
        event.put("log_time", "t");
        event.put("uuid", "u");
        // This decodes to 1577836800000 plus 1500 ms, which is 1577836801500. The end_time below,
        // 02:00 at +02:00, is midnight UTC, which is 1577836800000.
        event.put("time", "2020-01-01T00:00:01.5Z");
        event.put("end_time", "2020-01-01T02:00:00+02:00");
        event.put("feature_name", "Policy Manager");
        in.put(new SimpleMessage(event));
        in.put(SimpleModule.SHUTDOWN);
        // The empty and null values and product_name are absent from the output, and product_uid
        // is added. ref_uid, log_name and log_time move to ref_orig_uid, ref_log_name and
        // ref_log_time. uuid becomes ref_uid, and feature_name is upper-cased with an underscore
        // for the space.
        assertEquals(Map.of("ref_orig_uid", "r", "ref_log_name", "n", "ref_log_time", "t", "ref_uid", "u",
                "time", 1577836801500L, "end_time", 1577836800000L, "feature_name", "POLICY_MANAGER",
                "product_uid", "31B0C880-0229-49E8-94C5-48D56B1BD7B9"), out.take().toMap());
        assertSame(SimpleModule.SHUTDOWN, out.take());
        transformer.shutdown();
    }
}
