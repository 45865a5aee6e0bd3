/*
 * Records player activity on a BungeeCord proxy as JSON event strings and hands them to an
 * EventUploader, and adds a /teltevik command for status, a test event and reload. At login each
 * player gets a random session id, stored with the normalized virtual host in maps keyed by player
 * UUID. Later switch and disconnect events read those maps, so every event from one connection
 * carries the same session id. Settings come from a flat dotted-key map parsed from config.yml and
 * are read again on each event. Reload validates new settings before it swaps config and uploader
 * under uploaderLock, which submit and status also take.
 */
package com.teltevik.bungeecord;

import com.teltevik.common.EventUploader;
import com.teltevik.common.HostnameNormalizer;
import com.teltevik.common.TeltevikCommands;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

/** BungeeCord proxy collector for Teltevik lifecycle events. */
public final class TeltevikBungeeCord extends Plugin implements Listener {
    /**
     * Holds a session only between login and disconnect; its presence is what allows switch and
     * end events for a player.
     */
    private final Map<UUID, UUID> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, String> hosts = new ConcurrentHashMap<>();
    private final Map<UUID, String> backends = new ConcurrentHashMap<>();
    /**
     * Filled only in memory and never cleared or saved here, so after the plugin instance is
     * recreated a known player is reported as FIRST_JOIN again.
     */
    private final Set<UUID> seen = ConcurrentHashMap.newKeySet();
    /**
     * Guards reads and replacement of uploader, so submit and status never see a half-finished
     * reload.
     */
    private final Object uploaderLock = new Object();
    /**
     * Volatile so event threads see the map that reload assigns.
     */
    private volatile Map<String, String> config;
    private EventUploader uploader;

    @Override
    public void onEnable() {
        // Config must be loaded first, because uploaderConfig and every bool lookup made by the
        // listeners read it.
        config = loadConfig();
        uploader = new EventUploader(uploaderConfig(config));
        // Listeners are registered only after the uploader exists, so the first events reach a
        // non-null uploader.
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this, new AnalyticsCommand());
        getLogger().info("Teltevik enabled; queued events: " + uploader.queued());
    }

    @Override
    public void onDisable() {
        if (uploader != null) {
            uploader.close();
        }
    }

    /**
     * Emits up to three events in the order attempt, join, session start, all sharing the session
     * id created here.
     */
    @EventHandler
    public void login(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        UUID session = UUID.randomUUID();
        sessions.put(player.getUniqueId(), session);
        String host = hostname(player);
        // ConcurrentHashMap rejects null values
        if (host != null) {
            hosts.put(player.getUniqueId(), host);
        }
        if (bool("tracking.connection-attempts", true)) {
            submit(json("CONNECTION_ATTEMPT", session, player.getUniqueId(), player.getName(), host, null, null));
        }
        // Set.add returns true only the first time a UUID is added; the call runs even when join
        // tracking is off, so the player is still recorded.
        boolean first = seen.add(player.getUniqueId());
        if (bool("tracking.joins", true)) {
            submit(json(first ? "FIRST_JOIN" : "RETURNING_JOIN", session, player.getUniqueId(), player.getName(),
                    host, null, "\"firstJoinHint\":" + first));
        }
        if (bool("tracking.sessions", true)) {
            submit(json("SESSION_STARTED", session, player.getUniqueId(), player.getName(), host, null, null));
        }
    }

    /**
     * Only a change of backend name counts; the first connect after login has no previous backend
     * and so is reported, while a repeat connect to the same server is not.
     */
    @EventHandler
    public void switchServer(ServerConnectedEvent event) {
        ProxiedPlayer player = event.getPlayer();
        UUID session = sessions.get(player.getUniqueId());
        String backend = event.getServer().getInfo().getName();
        // Stored before the tracking check so later comparisons stay accurate even while switch
        // tracking is disabled.
        String previous = backends.put(player.getUniqueId(), backend);
        // A null session means no login was recorded for this player in this instance, so no event
        // is sent.
        if (session != null && bool("tracking.server-switches", true) && !backend.equals(previous)) {
            submit(json("SERVER_SWITCH", session, player.getUniqueId(), player.getName(),
                    hosts.get(player.getUniqueId()), backend, null));
        }
    }

    @EventHandler
    public void disconnect(PlayerDisconnectEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // All three entries are removed whatever the tracking flags are, so no per-player state
        // outlives the connection.
        UUID session = sessions.remove(player.getUniqueId());
        backends.remove(player.getUniqueId());
        String host = hosts.remove(player.getUniqueId());
        if (session != null && bool("tracking.sessions", true)) {
            submit(json("SESSION_ENDED", session, player.getUniqueId(), player.getName(),
                    host, null, null));
        }
    }

    /**
     * Returns null when there is no pending connection or virtual host, and callers then omit the
     * hostname.
     */
    private String hostname(ProxiedPlayer player) {
        PendingConnection pending = player.getPendingConnection();
        InetSocketAddress virtualHost = pending == null ? null : pending.getVirtualHost();
        return virtualHost == null ? null
                : HostnameNormalizer.normalize(virtualHost.getHostString());
    }

    /**
     * Every missing or unparsable key falls back to the same default that defaultConfig writes;
     * taking the map as a parameter lets reload build settings from a candidate map before
     * committing it.
     */
    private EventUploader.Config uploaderConfig(Map<String, String> source) {
        return new EventUploader.Config(
                value(source, "api.base-url", "https://analytics.example"),
                value(source, "api.server-id", ""),
                value(source, "api.api-key", ""),
                value(source, "api.request-signing-secret", ""),
                getDataFolder().toPath(),
                intValue(source, "upload.batch-size", 100),
                intValue(source, "upload.flush-interval-seconds", 10),
                intValue(source, "upload.retry-interval-seconds", 30),
                intValue(source, "upload.maximum-local-queue-size", 50000),
                bool(source, "upload.persist-queue-to-disk", true),
                intValue(source, "api.connect-timeout-ms", 5000),
                intValue(source, "api.read-timeout-ms", 10000),
                bool(source, "debug", false),
                VERSION);
    }

    /**
     * Parses one level of YAML nesting: a top-level "name:" with an empty value opens a section,
     * and indented "key: value" lines become "section.key". For example "  batch-size: 100" under
     * "upload:" yields "upload.batch-size" = "100". A line such as `  server-id: ""` becomes ""
     * after one leading and one trailing quote are stripped, and lines without a colon are
     * skipped.
     */
    private Map<String, String> loadConfig() {
        Path file = getDataFolder().toPath().resolve("config.yml");
        try {
            Files.createDirectories(file.getParent());
            if (!Files.exists(file)) {
                // Defaults are written only when the file is absent; an existing file is never
                // overwritten.
                Files.writeString(file, defaultConfig());
            }
            Map<String, String> result = new HashMap<>();
            String section = "";
            for (String line : Files.readAllLines(file)) {
                if (line.isBlank() || line.trim().startsWith("#")) continue;
                int indent = line.indexOf(line.trim());
                String value = line.trim();
                if (!value.contains(":")) continue;
                String[] parts = value.split(":", 2);
                if (indent == 0 && parts[1].isBlank()) {
                    section = parts[0];
                    continue;
                }
                // An indented line that appears before any section keeps its bare key.
                String key = indent > 0 && !section.isBlank() ? section + "." + parts[0] : parts[0];
                if (!parts[1].isBlank()) result.put(key, parts[1].trim().replaceAll("^\"|\"$", ""));
            }
            return result;
        } catch (IOException error) {
            // Both callers see this failure: in onEnable it propagates out, while reloadTeltevik
            // catches it and keeps the old settings.
            throw new IllegalStateException("Unable to load Teltevik config", error);
        }
    }

    private static String defaultConfig() {
        return "api:\n"
                + "  base-url: \"https://analytics.example\"\n"
                + "  server-id: \"\"\n"
                + "  api-key: \"\"\n"
                + "  request-signing-secret: \"\"\n"
                + "  connect-timeout-ms: 5000\n"
                + "  read-timeout-ms: 10000\n"
                + "upload:\n"
                + "  batch-size: 100\n"
                + "  flush-interval-seconds: 10\n"
                + "  retry-interval-seconds: 30\n"
                + "  maximum-local-queue-size: 50000\n"
                + "  persist-queue-to-disk: true\n"
                + "tracking:\n"
                + "  connection-attempts: true\n"
                + "  joins: true\n"
                + "  sessions: true\n"
                + "  server-switches: true\n"
                + "  playtime: true\n"
                + "  playtime-interval-seconds: 300\n"
                + "  hostname: true\n"
                + "  minecraft-version: true\n"
                + "privacy:\n"
                + "  send-player-username: true\n"
                + "  send-ip-address: false\n"
                + "debug: false\n";
    }

    private String value(String key, String fallback) { return value(config, key, fallback); }

    private String value(Map<String, String> source, String key, String fallback) {
        return source.getOrDefault(key, fallback);
    }

    /**
     * A non-numeric value falls back; for example "batch-size: ten" gives 100. The value was
     * already trimmed by loadConfig, so parseInt sees no surrounding spaces.
     */
    private int intValue(Map<String, String> source, String key, int fallback) {
        try { return Integer.parseInt(value(source, key, String.valueOf(fallback))); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    private boolean bool(String key, boolean fallback) { return bool(config, key, fallback); }

    /**
     * Boolean.parseBoolean accepts only "true" in any case, so text such as "yes" reads as false
     * even when the fallback is true.
     */
    private boolean bool(Map<String, String> source, String key, boolean fallback) {
        return Boolean.parseBoolean(value(source, key, String.valueOf(fallback)));
    }

    /**
     * Builds the JSON by hand: username, hostname and backend pass through escape, but type and
     * metadata are inserted raw, so metadata must already be valid JSON members without braces.
     * Instant.now() prints as an ISO-8601 UTC timestamp.
     */
    private String json(String type, UUID session, UUID player, String username, String hostname,
                        String backend, String metadata) {
        return "{\"id\":\"" + UUID.randomUUID() + "\",\"type\":\"" + type + "\",\"occurredAt\":\""
                + Instant.now() + "\",\"sessionId\":\"" + session + "\",\"playerUuid\":\"" + player + "\""
                + (bool("privacy.send-player-username", true) ? ",\"username\":\"" + escape(username) + "\"" : "")
                + (hostname != null && bool("tracking.hostname", true)
                        ? ",\"hostname\":\"" + escape(hostname) + "\"" : "")
                + (backend == null ? "" : ",\"backendServer\":\"" + escape(backend) + "\"")
                + ",\"pluginVersion\":\"" + VERSION + "\""
                + (metadata == null ? "" : ",\"metadata\":{" + metadata + "}") + "}";
    }
    private static String escape(String value) { return EventUploader.jsonEscape(value); }

    /**
     * Events are dropped without notice while the uploader is null.
     */
    private void submit(String json) { synchronized (uploaderLock) { if (uploader != null) uploader.submit(json); } }

    private String statusMessage() {
        synchronized (uploaderLock) {
            return uploader == null ? "Teltevik is not ready."
                    : TeltevikCommands.status(VERSION, uploader.queued(), uploader.lastSuccess(),
                            uploader.failures());
        }
    }

    /**
     * The new config is parsed and validated before the lock is taken, so any exception leaves the
     * old config and uploader in place. The object returned by reconfigure replaces the current
     * uploader.
     */
    private String reloadTeltevik() {
        try {
            Map<String, String> nextConfig = loadConfig();
            EventUploader.Config nextUploaderConfig = uploaderConfig(nextConfig);
            EventUploader.validateConfig(nextUploaderConfig);
            synchronized (uploaderLock) {
                config = nextConfig;
                uploader = uploader == null ? new EventUploader(nextUploaderConfig)
                        : uploader.reconfigure(nextUploaderConfig);
                uploader.heartbeatAsync();
            }
            getLogger().info("Teltevik config reloaded; queued events: " + uploader.queued());
            return "Teltevik config reloaded.";
        } catch (Exception error) {
            getLogger().warning("Teltevik config reload failed: " + error.getMessage());
            return "Teltevik config reload failed. Fix config.yml and try again.";
        }
    }

    /**
     * Console and other non-player senders are always allowed.
     */
    private boolean canUseBase(CommandSender sender) {
        return !(sender instanceof ProxiedPlayer) || sender.hasPermission("teltevik.command");
    }

    /**
     * A player needs both the base permission and the permission for the specific action.
     */
    private boolean canUse(CommandSender sender, TeltevikCommands.Action action) {
        return !(sender instanceof ProxiedPlayer)
                || sender.hasPermission("teltevik.command")
                        && sender.hasPermission(TeltevikCommands.permission(action));
    }

    private final class AnalyticsCommand extends Command {
        private AnalyticsCommand() { super("teltevik"); }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!canUseBase(sender)) {
                sender.sendMessage(TextComponent.fromLegacyText("You do not have permission to use that Teltevik command."));
                return;
            }
            // A null action means the arguments were not recognised, so the usage line is shown
            // instead.
            TeltevikCommands.Action action = TeltevikCommands.action(args);
            if (action == null) {
                sender.sendMessage(TextComponent.fromLegacyText("Usage: /teltevik [status|test|reload]"));
                return;
            }
            if (!canUse(sender, action)) {
                sender.sendMessage(TextComponent.fromLegacyText("You do not have permission to use that Teltevik command."));
                return;
            }
            switch (action) {
                case STATUS -> sender.sendMessage(
                        TextComponent.fromLegacyText(statusMessage()));
                case TEST -> {
                    // The test event has a fresh session id, a fixed username and metadata marking
                    // it as a test; hostname and backend are omitted.
                    submit(json("CUSTOM", UUID.randomUUID(), new UUID(0, 0), "TeltevikTest",
                            null, null, "\"test\":true,\"plugin\":\"bungeecord\""));
                    sender.sendMessage(TextComponent.fromLegacyText(
                            "Teltevik test event queued."));
                }
                case RELOAD -> sender.sendMessage(
                        TextComponent.fromLegacyText(reloadTeltevik()));
            }
        }
    }

    /**
     * Sent as pluginVersion in every event and shown in status output.
     */
    private static final String VERSION = "0.1.0";
}
