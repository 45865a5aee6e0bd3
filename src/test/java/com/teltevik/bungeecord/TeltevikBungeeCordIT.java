/*
 * Loads the packaged plugin jar into BungeeCord's real PluginManager with a deep-stubbed mock
 * ProxyServer, then drives login, server-connect and disconnect events and /teltevik commands
 * through it. Nothing reaches an API, so each test ends by disabling the plugin and reading the
 * saved queue.jsonl to check event types, fields and order. Command replies are captured by mocked
 * senders into one shared buffer.
 */
package com.teltevik.bungeecord;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class TeltevikBungeeCordIT {
    /**
     * Registered once in the static block and shared by every test, while each test builds its own
     * PluginManager in enable.
     */
    static final ProxyServer PROXY = mock(ProxyServer.class, RETURNS_DEEP_STUBS);
    // Port 1 is closed: the events stay queued and are saved at disable.
    static final String CONFIG = "api:\n  base-url: \"http://127.0.0.1:1\"\nupload:\n  flush-interval-seconds: 3600\n";
    /**
     * A fresh folder per test serves as the proxy's plugins folder, so config and queue files
     * never leak between tests.
     */
    @TempDir Path plugins;
    PluginManager manager;
    /**
     * Collects the plain text of every message sent to any sender made by sender(); run clears it
     * before each command.
     */
    final StringBuilder out = new StringBuilder();
    final CommandSender console = sender(CommandSender.class);
    /**
     * Deep stubs let login stub alex.getPendingConnection().getVirtualHost() in one chain.
     */
    final ProxiedPlayer alex = mock(ProxiedPlayer.class, RETURNS_DEEP_STUBS);

    static {
        when(PROXY.getLogger()).thenReturn(Logger.getLogger("proxy"));
        ProxyServer.setInstance(PROXY);
    }

    Path file(String name) { return plugins.resolve("Teltevik/" + name); }

    void enable(String config) throws Exception {
        // Needs the jar already built at this path in target, so these tests cannot run before
        // packaging.
        Files.copy(Path.of("target/teltevik-bungeecord-0.1.0.jar"), plugins.resolve("teltevik.jar"));
        Files.createDirectories(file(""));
        // Passing null leaves no config.yml, so the plugin must write its default one.
        if (config != null) Files.writeString(file("config.yml"), config);
        // The shared mock is pointed at this test's folder before the new manager detects plugins
        // there.
        when(PROXY.getPluginsFolder()).thenReturn(plugins.toFile());
        manager = new PluginManager(PROXY);
        when(PROXY.getPluginManager()).thenReturn(manager);
        manager.detectPlugins(plugins.toFile());
        manager.loadPlugins();
        manager.enablePlugins();
    }

    List<String> events() throws Exception {
        // This disables every plugin and then reads the file, so it must be the last step of a
        // test.
        manager.getPlugins().forEach(Plugin::onDisable);
        return Files.readAllLines(file("queue.jsonl"));
    }

    static List<String> fields(List<String> events, String name) {
        // The greedy leading .* makes this pick the last "name":"value" pair in each line. A line
        // without the field comes back whole, so it can never equal an expected type.
        return events.stream().map(json -> json.replaceAll(".*\"" + name + "\":\"([^\"]*)\".*", "$1")).toList();
    }

    <T extends CommandSender> T sender(Class<T> type, String... permissions) {
        // Permissions are granted only if listed. sendMessage's varargs array is read through
        // getRawArguments, and every other call gets Mockito's defaults.
        return mock(type, withSettings().defaultAnswer(call -> switch (call.getMethod().getName()) {
            case "hasPermission" -> List.of(permissions).contains(call.getArgument(0));
            case "sendMessage" -> {
                out.append(BaseComponent.toPlainText((BaseComponent[]) call.getRawArguments()[0]));
                yield null;
            }
            default -> RETURNS_DEFAULTS.answer(call);
        }));
    }

    String run(CommandSender sender, String command) {
        out.setLength(0);
        manager.dispatchCommand(sender, command);
        return out.toString();
    }

    void login() {
        when(alex.getUniqueId()).thenReturn(new UUID(0, 1));
        when(alex.getName()).thenReturn("Alex");
        // Mixed case and a trailing dot are given here; the assertion below expects
        // "play.example.com".
        when(alex.getPendingConnection().getVirtualHost()).thenReturn(InetSocketAddress.createUnresolved("Play.Example.com.", 1));
        // No target server and a no-op completion callback are enough for the plugin's listener.
        manager.callEvent(new PostLoginEvent(alex, null, (result, error) -> {}));
    }

    void connect(String backend) {
        // A new mock per connect, so only the backend name links two connects.
        Server server = mock(Server.class, RETURNS_DEEP_STUBS);
        when(server.getInfo().getName()).thenReturn(backend);
        manager.callEvent(new ServerConnectedEvent(alex, server));
    }

    @Test
    void loginSwitchAndQuitShareOneSession() throws Exception {
        enable(CONFIG);
        login();
        connect("lobby");
        // A second connect to the same backend adds no event: each session below has exactly one
        // SERVER_SWITCH.
        connect("lobby");
        manager.callEvent(new PlayerDisconnectEvent(alex));
        login();
        connect("lobby");
        List<String> events = events();
        assertEquals(List.of("CONNECTION_ATTEMPT", "FIRST_JOIN", "SESSION_STARTED", "SERVER_SWITCH", "SESSION_ENDED",
                "CONNECTION_ATTEMPT", "RETURNING_JOIN", "SESSION_STARTED", "SERVER_SWITCH"), fields(events, "type"));
        // Every one of the first five events must carry the same sessionId; a missing field would
        // make the whole line count as a distinct value.
        assertEquals(1, fields(events.subList(0, 5), "sessionId").stream().distinct().count());
        assertTrue(events.get(1).contains("\"username\":\"Alex\",\"hostname\":\"play.example.com\""));
        assertTrue(events.get(1).contains("\"firstJoinHint\":true") && events.get(3).contains("\"backendServer\":\"lobby\""));
    }

    @Test
    void enableKeepsConfigAndQueueAndCommandsTestStatusAndReloadTrackingAndPrivacyKeys() throws Exception {
        Files.createDirectories(file(""));
        // A saved "{}" line must be loaded at enable, which is why status reports 2 queued after
        // one test event.
        Files.writeString(file("queue.jsonl"), "{}\n");
        enable(CONFIG);
        assertEquals(CONFIG, Files.readString(file("config.yml")));
        assertEquals("Teltevik test event queued.", run(console, "teltevik test"));
        // The subcommand word is matched case-insensitively.
        assertTrue(run(console, "teltevik STATUS").contains("queued events 2"));
        assertTrue(run(console, "teltevik purge").startsWith("Usage"));
        // The new config caps the queue at 4 and turns off join tracking, hostnames and usernames.
        Files.writeString(file("config.yml"), CONFIG + "  maximum-local-queue-size: 4\ntracking:\n  joins: false\n  hostname: false\nprivacy:\n  send-player-username: false\n");
        assertEquals("Teltevik config reloaded.", run(console, "teltevik reload"));
        login();
        Files.writeString(file("config.yml"), "api:\n  base-url: \"not a url\"\n");
        // The failed reload must keep the previous settings, which the following test event shows.
        assertTrue(run(console, "teltevik reload").contains("reload failed"));
        run(console, "teltevik test");
        List<String> events = events();
        // After the reload the queue holds "{}", CUSTOM, CONNECTION_ATTEMPT and SESSION_STARTED
        // (no join event); the last CUSTOM makes five, so the cap of 4 drops "{}".
        assertEquals(List.of("CUSTOM", "CONNECTION_ATTEMPT", "SESSION_STARTED", "CUSTOM"), fields(events, "type"));
        // The console's test event has a playerUuid made only of zeros and dashes, followed by the
        // username and a data object naming the bungeecord plugin.
        assertTrue(events.get(0).matches(".*\"playerUuid\":\"[0-]{36}\",\"username\".*\\{\"test\":true,\"plugin\":\"bungeecord\"}}"));
        // None of the three later events may mention username or hostname, including the one made
        // after the failed reload.
        assertFalse(events.subList(1, 4).toString().matches(".*(username|hostname).*"));
    }

    @Test
    void enableWritesTheDefaultConfigAndPlayersNeedBothPermissions() throws Exception {
        enable(null);
        assertTrue(Files.readString(file("config.yml")).contains("base-url: \"https://analytics.example\""));
        // An unknown subcommand from a player without permissions is denied, not answered with
        // usage.
        assertTrue(run(sender(ProxiedPlayer.class), "teltevik purge").startsWith("You do not"));
        // The base teltevik.command permission alone is not enough; the per-action one is needed
        // too.
        assertTrue(run(sender(ProxiedPlayer.class, "teltevik.command"), "teltevik").startsWith("You do not"));
        assertTrue(run(sender(ProxiedPlayer.class, "teltevik.command", "teltevik.command.status"), "teltevik").startsWith("Teltevik 0.1.0"));
    }
}
