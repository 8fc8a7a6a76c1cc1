/*
 * Starts the log server on a free port, with or without TLS, and sends it a Fields directive plus
 * two entries: as plain text, as two gzip members cut into short writes, and over TLS. Each run
 * must yield the same two entry maps.
 */
package com.lanretro.elff.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class ELFFServerTest {
    private final BlockingQueue<Map<String, String>> entries = new LinkedBlockingQueue<>();
    private int port;

    private ELFFServer start(boolean tls) throws Exception {
        // Opening and closing a socket on port 0 finds a free port for the server to bind next.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ELFFServer server = new ELFFServer(tls, "src/test/resources/tls/cert.pem", "src/test/resources/tls/key.pem",
                null, port, 1024, entry -> entries.add(entry.getEntryMap()));
        server.start();
        return server;
    }

    private void sendAndExpectEntries(ELFFServer server, Socket socket, byte[]... parts) throws Exception {
        try (OutputStream out = socket.getOutputStream()) {
            for (byte[] part : parts) {
                out.write(part);
                // The pause makes each part arrive as a separate read on the server side.
                Thread.sleep(200);
            }
        }
        List<Map<String, String>> received = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each poll waits up to ten seconds; a timeout adds null, which fails the comparison
            // below.
            received.add(entries.poll(10, TimeUnit.SECONDS));
        }
        assertEquals(List.of(Map.of("a", "1", "b", "2"), Map.of("a", "3", "b", "4")), received);
        server.shutdown();
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void receivesPlainLinesAndShutsDown() throws Exception {
        ELFFServer server = start(false);
        sendAndExpectEntries(server, new Socket("localhost", port), "#Fields: a b\n1 2\n3 4\n".getBytes(StandardCharsets.UTF_8));
        // Once the server is shut down, nothing listens on the port and the connection is refused.
        assertThrows(IOException.class, () -> new Socket("localhost", port));
    }

    @Test
    public void receivesAGzipStreamOfTwoMembersInShortReads() throws Exception {
        ELFFServer server = start(false);
        byte[] first = gzip("#Fields: a b\n1 2\n");
        // The first member is split after 1 and 5 bytes. The second member carries only "3 4", so
        // the Fields directive from the first member must still apply to it.
        sendAndExpectEntries(server, new Socket("localhost", port), Arrays.copyOf(first, 1), Arrays.copyOfRange(first, 1, 5),
                Arrays.copyOfRange(first, 5, first.length), gzip("3 4\n"));
    }

    @Test
    public void receivesOverTls() throws Exception {
        ELFFServer server = start(true);
        // The client uses the JVM's default TLS socket factory.
        sendAndExpectEntries(server, SSLSocketFactory.getDefault().createSocket("localhost", port),
                "#Fields: a b\n1 2\n3 4\n".getBytes(StandardCharsets.UTF_8));
    }
}
