// Stand-in for the BungeeCord proxy, which no registry serves: a mock ProxyServer and the API's real
// PluginManager load the plug-ins, then console lines drive players and commands.
// Usage: java -cp "$(cat target/classpath.txt)" stubs/BungeeCordProxy.java <plugins-folder>
import static org.mockito.Mockito.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.logging.Logger;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;

public final class BungeeCordProxy {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        ProxyServer proxy = mock(ProxyServer.class, RETURNS_DEEP_STUBS);
        when(proxy.getLogger()).thenReturn(Logger.getLogger("Proxy"));
        when(proxy.getPluginsFolder()).thenReturn(folder);
        PluginManager manager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(manager);
        ProxyServer.setInstance(proxy);
        manager.detectPlugins(folder);
        manager.loadPlugins();
        manager.enablePlugins();

        // This console answers every permission check with false; BungeeCord's own console answers
        // true to any permission.
        CommandSender console = sender(CommandSender.class, "CONSOLE");
        Map<String, ProxiedPlayer> players = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("end"); ) {
            String[] words = line.trim().split("\\s+", 4);
            try {
                switch (words[0]) {
                    case "join" -> {
                        ProxiedPlayer player = sender(ProxiedPlayer.class, words[1],
                                words.length > 3 ? words[3].split(",") : new String[0]);
                        // UUIDs here are hashed from the bare name, whereas an offline-mode
                        // BungeeCord hashes "OfflinePlayer:" plus the name and online mode uses
                        // the account's UUID.
                        when(player.getUniqueId()).thenReturn(UUID.nameUUIDFromBytes(words[1].getBytes()));
                        PendingConnection connection = mock(PendingConnection.class);
                        // The virtual host always reports port 25565 here, while BungeeCord
                        // reports the port the client sent in its handshake.
                        when(connection.getVirtualHost()).thenReturn(InetSocketAddress.createUnresolved(words[2], 25565));
                        when(player.getPendingConnection()).thenReturn(connection);
                        players.put(words[1], player);
                        manager.callEvent(new PostLoginEvent(player, null, (result, error) -> { }));
                    }
                    case "connect" -> {
                        Server server = mock(Server.class, RETURNS_DEEP_STUBS);
                        when(server.getInfo().getName()).thenReturn(words[2]);
                        manager.callEvent(new ServerConnectedEvent(players.get(words[1]), server));
                    }
                    case "quit" -> manager.callEvent(new PlayerDisconnectEvent(players.remove(words[1])));
                    case "as" -> dispatch(manager, players.get(words[1]), line.trim().split("\\s+", 3)[2]);
                    default -> dispatch(manager, console, line.trim());
                }
            } catch (RuntimeException error) {
                System.out.println("Bad line: " + error);
            }
        }
        manager.getPlugins().forEach(Plugin::onDisable);
    }

    private static void dispatch(PluginManager manager, CommandSender sender, String line) {
        if (!manager.dispatchCommand(sender, line)) System.out.println(sender.getName() + ": Unknown command");
    }

    /** A sender that answers hasPermission from the list and prints what it is sent. */
    private static <T extends CommandSender> T sender(Class<T> type, String name, String... permissions) {
        return mock(type, withSettings().defaultAnswer(call -> switch (call.getMethod().getName()) {
            case "getName" -> name;
            case "hasPermission" -> List.of(permissions).contains(call.getArgument(0));
            case "sendMessage" -> {
                System.out.println(name + ": " + BaseComponent.toPlainText((BaseComponent[]) call.getRawArguments()[0]));
                yield null;
            }
            default -> RETURNS_DEFAULTS.answer(call);
        }));
    }
}
