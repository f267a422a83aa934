package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.MainThreadScheduler;

/**
 * Stand-in for a Paper/Bukkit server: the Server API that PlugLoad and bStats call, and a small host program.
 * It loads and enables every jar in plugins/ of its folder, ticks the main-thread scheduler 20 times a second
 * and runs each line of standard input at the console: a command, "join <name> [op]", "as <name> <command>",
 * "tab <partial command>" or "stop". Tests drive the same class through runConsoleLine and tick.
 */
public final class Server {
    private final File folder;
    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager(commandMap);
    private final MainThreadScheduler scheduler = new MainThreadScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, Player> players = new LinkedHashMap<>();

    public Server(File folder) {
        this.folder = folder;
        HandlerList.unregisterAll();
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws InterruptedException {
        Server server = new Server(new File("."));
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server below, as "stop" does.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!server.runConsoleLine(line)) {
                    return;
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    public void start() {
        File[] jars = new File(folder, "plugins").listFiles((directory, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Jars load and are enabled in file-name order, and depend, softdepend and loadbefore
            // are not consulted, whereas Bukkit orders loading by those entries.
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    pluginManager.loadPlugin(jar);
                } catch (Throwable throwable) {
                    log(Level.SEVERE, "Could not load 'plugins/" + jar.getName() + "'", throwable);
                }
            }
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
        }
        console.sendMessage("Done. Type commands, 'join <name> [op]', 'as <name> <command>', 'tab <partial command>' or 'stop'.");
    }

    /**
     * Runs one console line; returns false once it was "stop".
     */
    public boolean runConsoleLine(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> {
            }
            case "stop" -> {
                stop();
                return false;
            }
            case "join" -> join(rest.split(" ")[0], rest.endsWith(" op"));
            case "as" -> {
                String[] nameAndCommand = rest.split(" ", 2);
                Player player = players.get(nameAndCommand[0]);
                if (player == null || nameAndCommand.length < 2) {
                    console.sendMessage("Usage: as <online player> <command>");
                } else {
                    dispatch(player, nameAndCommand[1]);
                }
            }
            case "tab" -> console.sendMessage(commandMap.tabComplete(console, rest).toString());
            default -> dispatch(console, line);
        }
        return true;
    }

    public void dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        try {
            if (!commandMap.dispatch(sender, line)) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
            }
        } catch (Throwable throwable) {
            log(Level.SEVERE, "Command '" + line + "' failed", throwable);
            sender.sendMessage("An internal error occurred while attempting to perform this command.");
        }
    }

    public Player join(String name, boolean op) {
        Player player = new Player(name, op);
        players.put(name, player);
        console.sendMessage(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void tick() {
        scheduler.tick();
    }

    /**
     * Disables the plugins in reverse order and waits for running async tasks.
     */
    public void stop() {
        List<Plugin> plugins = Arrays.asList(pluginManager.getPlugins());
        for (int index = plugins.size() - 1; index >= 0; index--) {
            pluginManager.disablePlugin(plugins.get(index));
        }
        scheduler.shutdown();
        console.sendMessage("Server stopped.");
    }

    /**
     * A plugin's logger: its records go to the console with the plugin's name in front.
     */
    public Logger newLogger(String pluginName) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log(record.getLevel(), "[" + pluginName + "] " + new SimpleFormatter().formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void log(Level level, String message, Throwable thrown) {
        StringWriter trace = new StringWriter();
        if (thrown != null) {
            thrown.printStackTrace(new PrintWriter(trace));
        }
        console.sendMessage("[" + level.getName() + "] " + message + (thrown == null ? "" : System.lineSeparator() + trace));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * This is an exact, case-sensitive name lookup, whereas Bukkit's getPlayer(String) also
     * matches names case-insensitively and by prefix.
     */
    public Player getPlayer(String name) {
        return players.get(name);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /**
     * This is always false, where Bukkit returns the server's online-mode setting.
     */
    public boolean getOnlineMode() {
        return false;
    }

    /**
     * This is a fixed name, where Bukkit reports the name of the server software that is running.
     */
    public String getName() {
        return "Stand-in";
    }

    public String getVersion() {
        return "stand-in (MC: 26.1.1)";
    }

    /**
     * The value comes from a system property with a fixed fallback, where Bukkit reports the API
     * version the server was built against.
     */
    public String getBukkitVersion() {
        return System.getProperty("stand-in.bukkit-version", "26.1.1-R0.1-SNAPSHOT");
    }
}
