/*
 * Runs HttpRequester.executeWithRetry against a local server that answers with queued status
 * codes, and checks when it stops retrying, how its recovery handler is used, and that a
 * certificate given as text is trusted over HTTPS.
 */
package com.lanretro.http.support;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.junit.After;
import org.junit.Test;

import stubs.IcdmStub;

public class HttpSupportTest {
    private final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    private URI serve(HttpServer server) {
        this.server = server;
        // Each request takes the next queued status and falls back to 200 once the queue is empty;
        // -1 sends no body.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            Integer status = statuses.poll();
            exchange.sendResponseHeaders(status == null ? 200 : status, -1);
            exchange.close();
        });
        server.start();
        return URI.create((server instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http")
                + "://localhost:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String call(HttpRequester requester, Executor executor, HttpRequester.RecoveryHandler recovery) throws Exception {
        // Reuses a server the test already set, such as the HTTPS stub; otherwise it starts plain
        // HTTP on an ephemeral port.
        URI uri = serve(server != null ? server : HttpServer.create(new InetSocketAddress("localhost", 0), 0));
        // Success maps to "ok" and an HTTP failure to "failed" plus its status, so each test can
        // tell which response ended the run.
        return requester.executeWithRetry("test", () -> executor.execute(Request.Get(uri)).returnResponse(),
                response -> "ok", recovery, (status, reason) -> "failed " + status, e -> "exception " + e);
    }

    @Test
    public void stopsAtTheAttemptLimit() throws Exception {
        // With a limit of two attempts, the 503 is retried and the 429 ends the run, so the last
        // 503 is never served.
        statuses.addAll(List.of(503, 429, 503));
        HttpRequester requester = HttpRequester.builder().retryPauseMillis(1).attemptLimit(2).build();
        assertEquals("failed 429", call(requester, Executor.newInstance(), null));
        assertEquals(2, requests.get());
    }

    @Test
    public void retriesTheFirstAuthChallengeAndWhatTheRecoveryHandlerRecovers() throws Exception {
        // Three requests are made, and the handler is consulted twice but returns true only on its
        // first call. The 403 ends the run, so the queued 200 is never served.
        statuses.addAll(List.of(401, 401, 403, 200));
        AtomicInteger recoveries = new AtomicInteger();
        HttpRequester requester = HttpRequester.builder().retryFirstAuthChallenge().build();
        assertEquals("failed 403", call(requester, Executor.newInstance(), (context, response) -> recoveries.incrementAndGet() == 1));
        assertEquals(3, requests.get());
        assertEquals(2, recoveries.get());
    }

    @Test
    public void trustsTheCertificateGivenAsText() throws Exception {
        server = IcdmStub.startHttps(0, "src/test/resources/tls/server.p12", "changeit");
        String cert = new String(Files.readAllBytes(Paths.get("src/test/resources/tls/cert.pem")));
        // The client trusts the stub only through the certificate text passed to the executor.
        assertEquals("ok", call(HttpRequester.builder().build(), FluentExecutors.newExecutorTrustCertString(cert, true), null));
    }
}
