/*
 * Exercises EventUploader against a JDK HttpServer on a free loopback port. Its handler records
 * each body and the latest headers, then answers with the current status field, which tests change
 * to make uploads fail and then succeed.
 */
package com.teltevik.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class EventUploaderTest {
    @TempDir Path dir;
    HttpServer server;
    /**
     * Volatile because the server's thread reads it while the test thread changes it.
     */
    volatile int status = 200;
    final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    volatile Headers headers;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which config reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1", exchange -> {
            headers = exchange.getRequestHeaders();
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() { server.stop(0); }

    EventUploader.Config config(int batchSize, int flushSeconds, int maximum) {
        // Retries come after 1 second, persistence is on, and both timeouts are 1000 ms.
        return new EventUploader.Config("http://127.0.0.1:" + server.getAddress().getPort(), "s1", "key", "secret",
                dir, batchSize, flushSeconds, 1, maximum, true, 1000, 1000, false, "0.1.0");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void uploadsSignedBatchesOfAtMostBatchSizeRetriesARefusedOneAndSendsAHeartbeat() throws Exception {
        status = 500;
        // With batch size 2 and a 1-second flush, the first batch is n1 and n2, refused with 500;
        // all three events stay queued until the retry 1 second later.
        EventUploader uploader = new EventUploader(config(2, 1, 10));
        List.of("{\"n\":1}", "{\"n\":2}", "{\"n\":3}").forEach(uploader::submit);
        String first = bodies.poll(10, TimeUnit.SECONDS);
        await(() -> uploader.failures() == 1);
        assertEquals(3, uploader.queued());
        status = 200;
        // The retried body must be identical to the refused one.
        assertEquals(first, bodies.poll(10, TimeUnit.SECONDS));
        assertEquals("{\"serverId\":\"s1\",\"events\":[{\"n\":1},{\"n\":2}]}", first);
        String last = bodies.poll(10, TimeUnit.SECONDS);
        assertEquals("{\"serverId\":\"s1\",\"events\":[{\"n\":3}]}", last);
        assertEquals("Bearer key", headers.getFirst("Authorization"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(UTF_8), "HmacSHA256"));
        // The signature is recomputed independently over the last body received.
        assertEquals(HexFormat.of().formatHex(mac.doFinal(last.getBytes(UTF_8))), headers.getFirst("X-Teltevik-Signature"));
        await(() -> uploader.queued() == 0 && uploader.failures() == 0 && uploader.lastSuccess() != null);
        uploader.heartbeatAsync();
        assertEquals("{\"serverId\":\"s1\",\"pluginVersion\":\"0.1.0\",\"queued\":0}", bodies.poll(10, TimeUnit.SECONDS));
        uploader.close();
    }

    @Test
    void queueDropsTheOldestPastTheMaximum() throws Exception {
        // A 3600-second interval means no flush happens before close, so only the cap of 2 decides
        // what is saved.
        EventUploader uploader = new EventUploader(config(10, 3600, 2));
        List.of("{\"n\":1}", "{\"n\":2}", "{\"n\":3}").forEach(uploader::submit);
        uploader.close();
        assertEquals(List.of("{\"n\":2}", "{\"n\":3}"), Files.readAllLines(dir.resolve("queue.jsonl")));
    }
}
