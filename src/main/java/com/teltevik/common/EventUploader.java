/*
 * Events arrive as JSON strings through submit, from any thread, into a bounded deque that drops
 * its oldest entry first. One daemon scheduler thread runs flush as a chain of one-shot tasks: it
 * copies up to batchSize events from the head, posts them with the server id, removes them only
 * after a 2xx answer, then reschedules itself. reconfigure stops this scheduler and hands the same
 * deque and counters to a new uploader. close stops it and, when persistence is on, writes the
 * remaining events one per line to queue.jsonl, which the public constructor reads back.
 */
package com.teltevik.common;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Queues event JSON and uploads it in batches to the analytics API on one background thread. */
public final class EventUploader {
    /**
     * Every constructor path runs validateConfig on this. Batch size, both intervals and the queue
     * maximum must be at least 1, and timeouts at least 0, where 0 means HttpURLConnection waits
     * without limit.
     */
    public record Config(String baseUrl, String serverId, String apiKey, String requestSigningSecret,
            Path dataFolder, int batchSize, int flushIntervalSeconds, int retryIntervalSeconds,
            int maximumLocalQueueSize, boolean persistQueueToDisk, int connectTimeoutMs, int readTimeoutMs,
            boolean debug, String pluginVersion) {}

    private static final Logger LOG = Logger.getLogger(EventUploader.class.getName());
    private final Config config;
    /** Oldest first; guarded by itself, since events arrive on the proxy's threads. */
    private final Deque<String> queue;
    private final ScheduledThreadPoolExecutor scheduler;
    // Written only on the scheduler thread, read by status on others.
    private volatile Instant lastSuccess;
    /**
     * Counts consecutive failed sends to either endpoint; any 2xx answer resets it to 0.
     */
    private volatile int failures;

    public EventUploader(Config config) {
        this(config, new ArrayDeque<>(), null, 0);
        if (config.persistQueueToDisk() && Files.exists(queueFile())) {
            try {
                for (String line : Files.readAllLines(queueFile())) {
                    // Each non-blank line must hold one complete event JSON, because flush joins
                    // the events unchanged.
                    if (!line.isBlank()) submit(line);
                }
            } catch (IOException error) {
                // readAllLines fails before any line is submitted, so the queue starts empty and
                // the file is left as it is until close rewrites or deletes it.
                LOG.warning("Unable to read the saved Teltevik queue: " + error);
            }
        }
    }

    /**
     * Used by the public constructor with a fresh deque and by reconfigure with the live deque and
     * counters; neither this path nor reconfigure reads the queue file.
     */
    private EventUploader(Config config, Deque<String> queue, Instant lastSuccess, int failures) {
        validateConfig(config);
        this.config = config;
        this.queue = queue;
        this.lastSuccess = lastSuccess;
        this.failures = failures;
        // A daemon thread does not keep the JVM alive once the proxy's other threads end.
        scheduler = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "Teltevik uploader");
            thread.setDaemon(true);
            return thread;
        });
        // Without this, shutdown would still wait for the next scheduled flush.
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // The first flush comes after a full interval, not at once.
        schedule(config.flushIntervalSeconds());
    }

    public static void validateConfig(Config config) {
        String scheme = null;
        try {
            URI uri = new URI(config.baseUrl());
            // getHost is null for URIs without an authority, such as "localhost:8080", which
            // parses with scheme "localhost". A text with a space, such as "not a url", throws,
            // and scheme stays null.
            if (uri.getHost() != null) scheme = uri.getScheme();
        } catch (URISyntaxException ignored) {
            // left null: refused below
        }
        // equalsIgnoreCase(null) is false, so a null scheme fails both tests and is refused.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("api.base-url must be an absolute http or https URL");
        }
        atLeast(config.batchSize(), 1, "upload.batch-size");
        atLeast(config.flushIntervalSeconds(), 1, "upload.flush-interval-seconds");
        atLeast(config.retryIntervalSeconds(), 1, "upload.retry-interval-seconds");
        atLeast(config.maximumLocalQueueSize(), 1, "upload.maximum-local-queue-size");
        atLeast(config.connectTimeoutMs(), 0, "api.connect-timeout-ms");
        atLeast(config.readTimeoutMs(), 0, "api.read-timeout-ms");
    }

    private static void atLeast(int value, int minimum, String setting) {
        if (value < minimum) throw new IllegalArgumentException(setting + " must be at least " + minimum);
    }

    /**
     * The new event goes to the tail, then the head is trimmed: with a maximum of 2, submitting
     * n1, n2 and n3 leaves n2 and n3.
     */
    public void submit(String eventJson) {
        synchronized (queue) {
            queue.addLast(eventJson);
            while (queue.size() > config.maximumLocalQueueSize()) queue.removeFirst();
        }
    }

    public int queued() { synchronized (queue) { return queue.size(); } }

    public Instant lastSuccess() { return lastSuccess; }

    public int failures() { return failures; }

    public void heartbeatAsync() {
        // queued() is evaluated on the scheduler thread when the task runs, not at call time, and
        // the send happens between flushes.
        scheduler.execute(() -> send("/v1/heartbeat", "\"pluginVersion\":\"" + jsonEscape(config.pluginVersion())
                + "\",\"queued\":" + queued()));
    }

    /** The old scheduler is stopped first, so only the returned uploader sends from then on. */
    public EventUploader reconfigure(Config next) {
        // Validation happens before stop, so a bad config throws and leaves the current uploader
        // running.
        validateConfig(next);
        stop();
        // The new uploader's first flush comes after the new flushIntervalSeconds. lastSuccess and
        // failures carry over, so status output does not reset on reload.
        return new EventUploader(next, queue, lastSuccess, failures);
    }

    public void close() {
        stop();
        // Without persistence, the queued events are left in memory and are not written anywhere.
        if (!config.persistQueueToDisk()) return;
        try {
            List<String> events;
            // The copy is taken under the lock and written outside it, so submit is not blocked by
            // disk I/O.
            synchronized (queue) { events = new ArrayList<>(queue); }
            // An empty queue removes the file, so the next start does not reload events that were
            // already sent.
            if (events.isEmpty()) Files.deleteIfExists(queueFile());
            else Files.write(queueFile(), events);
        } catch (IOException error) {
            LOG.warning("Unable to save the Teltevik queue: " + error);
        }
    }

    private void stop() {
        scheduler.shutdown();
        try {
            // Waits for a flush or heartbeat that is still running to finish, for up to one
            // minute. Each HTTP call is bounded by the configured timeouts, unless they are 0.
            scheduler.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    private void schedule(int seconds) {
        try {
            // Because flush schedules its successor at its end, the interval is counted from the
            // end of one flush, not at a fixed rate.
            scheduler.schedule(this::flush, seconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException stopped) {
            // stop() came first; the next uploader or the saved file has the queue.
        }
    }

    private void flush() {
        boolean sent = true;
        // Batches are sent while each succeeds. With batch size 2 and events n1 to n3: n1 and n2
        // are sent and removed, then n3, and the next batch is empty, so the loop breaks with sent
        // still true.
        while (sent) {
            List<String> batch;
            // The head is copied without removing it, so a failed batch stays queued and is sent
            // again first.
            synchronized (queue) { batch = queue.stream().limit(config.batchSize()).toList(); }
            if (batch.isEmpty()) break;
            // The events are joined as raw text, so the body is valid JSON only if each queued
            // string is.
            sent = send("/v1/events", "\"events\":[" + String.join(",", batch) + "]");
            if (sent) {
                // By event, not by count: submit may have dropped the oldest meanwhile.
                synchronized (queue) { batch.forEach(queue::removeFirstOccurrence); }
            }
        }
        // After a failure the same batch is retried after retryIntervalSeconds; otherwise the next
        // flush comes after the normal interval.
        schedule(sent ? config.flushIntervalSeconds() : config.retryIntervalSeconds());
    }

    /** Posts {"serverId":..., fields} to the API and counts the outcome. */
    private boolean send(String path, String fields) {
        // Only serverId is escaped, and fields is inserted unchanged. For server id s1 the events
        // body starts {"serverId":"s1","events":[.
        byte[] bytes = ("{\"serverId\":\"" + jsonEscape(config.serverId()) + "\"," + fields + "}")
                .getBytes(StandardCharsets.UTF_8);
        String outcome;
        boolean ok = false;
        try {
            // The URL is built by appending path to baseUrl as written.
            HttpURLConnection connection = (HttpURLConnection) URI.create(config.baseUrl() + path).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(config.connectTimeoutMs());
            connection.setReadTimeout(config.readTimeoutMs());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + config.apiKey());
            connection.setRequestProperty("User-Agent", "Teltevik/" + config.pluginVersion());
            // With a blank secret no signature header is sent at all.
            if (!config.requestSigningSecret().isBlank()) {
                // The signature covers exactly the bytes written below, so the receiver must hash
                // the raw body.
                connection.setRequestProperty("X-Teltevik-Signature", sign(bytes));
            }
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            // Non-2xx statuses are returned here, not thrown; only I/O problems such as a refused
            // connection or a timeout reach the catch.
            int status = connection.getResponseCode();
            connection.disconnect();
            // Integer division keeps 200 to 299 only: 204/100 is 2, 500/100 is 5.
            ok = status / 100 == 2;
            outcome = "status " + status;
        } catch (IOException error) {
            outcome = error.toString();
        }
        // Heartbeats also move these counters, so status reflects the last request of either kind.
        if (ok) {
            lastSuccess = Instant.now();
            failures = 0;
        } else {
            failures++;
        }
        if (config.debug()) LOG.info("Teltevik " + path + ": " + outcome);
        return ok;
    }

    private String sign(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(config.requestSigningSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // A 32-byte HMAC-SHA256 result becomes 64 lowercase hex characters.
            return HexFormat.of().formatHex(mac.doFinal(body));
        } catch (GeneralSecurityException error) {
            // Every Java platform must provide HmacSHA256, and send signs only with a non-blank
            // secret, so this is reached only if the platform refuses the key or algorithm.
            throw new IllegalStateException(error);
        }
    }

    private Path queueFile() { return config.dataFolder().resolve("queue.jsonl"); }

    public static String jsonEscape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
