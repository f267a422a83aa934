package we.rt.plugload;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A stand-in server on a temporary folder whose plugins/ holds PlugLoad's jar, and plugin jars made by hand.
 */
public final class TestServer {
    /** A plugin with the command hello, alias hi, that greets its sender, and a permission of its own. */
    public static final String HELLO_YML = "commands:\n  hello:\n    aliases: [hi]\npermissions:\n  hello.use:\n    default: true\n";
    /**
     * An onEnable body; getCommand needs hello declared in the plugin.yml, as HELLO_YML does.
     */
    public static final String HELLO = "getCommand(\"hello\").setExecutor((sender, command, label, args) -> {"
            + " sender.sendMessage(\"Hello, \" + sender.getName() + \"!\"); return true; });";

    public final Path plugins;
    public final Server server;

    /**
     * @param config PlugLoad's config.yml, or null to let PlugLoad write its default one
     */
    public TestServer(Path folder, String config) throws IOException {
        plugins = Files.createDirectories(folder.resolve("plugins"));
        if (config != null) {
            // The config is written before the server starts, so PlugLoad reads it instead of
            // writing its default.
            Files.createDirectories(plugins.resolve("PlugLoad"));
            Files.writeString(plugins.resolve("PlugLoad/config.yml"), config);
        }
        // PlugLoad's jar is built from everything under the location PlugLoadPlugin was loaded
        // from.
        writeJar(plugins.resolve("PlugLoad-1.0.jar"), filesUnder(codeSource(PlugLoadPlugin.class)));
        server = new Server(folder.toFile());
    }

    public TestServer start() {
        server.start();
        return this;
    }

    /**
     * Runs a console line and returns what the console printed meanwhile, a line each.
     */
    public String run(String line) {
        List<String> received = server.getConsoleSender().received();
        int before = received.size();
        server.runConsoleLine(line);
        return String.join("\n", received.subList(before, received.size()));
    }

    public String console() {
        return String.join("\n", server.getConsoleSender().received());
    }

    public Plugin plugin(String name) {
        // Null when no plugin has exactly this name; the match is case-sensitive.
        return Stream.of(server.getPluginManager().getPlugins()).filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Compiles a plugin class with this onEnable body and writes its jar, with paddingBytes of random data. The class
     * extends a base class of the plugin's own, as many plugins do, not JavaPlugin directly.
     */
    public void addPlugin(String name, String pluginYml, String onEnable, int paddingBytes) throws IOException {
        Path work = Files.createTempDirectory("plugin");
        // The package p plus name keeps test plugins apart, as pHello.Main and pShy.Main.
        Path source = Files.createDirectories(work.resolve("p" + name)).resolve("Main.java");
        Files.writeString(source, "package p" + name + ";\npublic class Main extends Base {\n"
                + "    @Override public void onEnable() { " + onEnable + " }\n}\nclass Base extends org.bukkit.plugin.java.JavaPlugin {}\n");
        // Compiled with only the Bukkit classes' location on the class path.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", codeSource(JavaPlugin.class).toString(), "-d", work.toString(), source.toString());
        if (status != 0) {
            throw new IllegalStateException("Could not compile plugin " + name);
        }
        // The source is deleted so the jar holds only class files.
        Files.delete(source);
        Map<String, byte[]> entries = filesUnder(work);
        // name, version 1.0 and main are always set here, so pluginYml must not repeat them.
        entries.put("plugin.yml", ("name: " + name + "\nversion: '1.0'\nmain: p" + name + ".Main\n" + pluginYml).getBytes());
        byte[] padding = new byte[paddingBytes];
        // A fixed seed gives the same bytes each run, and random bytes barely shrink when
        // deflated, so the jar grows by about paddingBytes.
        new Random(1).nextBytes(padding);
        entries.put("padding.bin", padding);
        writeJar(plugins.resolve(name + ".jar"), entries);
    }

    public static void writeJar(Path jar, Map<String, byte[]> entries) throws IOException {
        // An existing jar is overwritten; entries go in the map's iteration order.
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream output = new JarOutputStream(file)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                output.putNextEntry(new JarEntry(entry.getKey()));
                output.write(entry.getValue());
            }
        }
    }

    private static Map<String, byte[]> filesUnder(Path directory) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(directory)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Backslashes become '/' so Windows paths turn into valid jar entry names.
                entries.put(directory.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        return entries;
    }

    private static Path codeSource(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
