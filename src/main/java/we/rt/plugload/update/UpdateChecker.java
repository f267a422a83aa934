/*
 * Checks once at startup, on an async scheduler task, whether the first entry of a JSON version
 * list differs from the running plugin version, and keeps the result for the main thread.
 * checkOnStartup starts the task only when the config enables it. check fetches and parses the
 * list and, on a differing version, stores an UpdateInfo that availableUpdate hands out. Until
 * then availableUpdate is empty. Any failure goes to the error logger and leaves no update stored.
 */
package we.rt.plugload.update;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import we.rt.plugload.config.PlugLoadConfig;
import we.rt.plugload.libs.gson.JsonArray;
import we.rt.plugload.libs.gson.JsonObject;
import we.rt.plugload.libs.gson.JsonParser;
import we.rt.plugload.logging.ErrorLogger;
import we.rt.plugload.message.MessageService;

/**
 * Asks Modrinth's version list for PlugLoad, newest first, off the main thread. The JVM system property
 * plugload.update-url replaces the list's URL.
 */
public final class UpdateChecker {
    private static final String VERSIONS_URL = "https://api.modrinth.com/v2/project/plugload/version";
    private static final String VERSION_PAGE_URL = "https://modrinth.com/plugin/plugload/version/";

    private final JavaPlugin plugin;
    private final PlugLoadConfig config;
    private final ErrorLogger errorLogger;
    // Written by the async check and read on the main thread when an admin joins.
    private volatile UpdateInfo availableUpdate;

    public UpdateChecker(JavaPlugin plugin, PlugLoadConfig config, MessageService messages, ErrorLogger errorLogger) {
        this.plugin = plugin;
        this.config = config;
        this.errorLogger = errorLogger;
    }

    public void checkOnStartup() {
        if (!config.updateCheckerEnabled()) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::check);
    }

    public Optional<UpdateInfo> availableUpdate() {
        return Optional.ofNullable(availableUpdate);
    }

    private void check() {
        // When the system property is set it wins over the Modrinth URL; the tests use it to point
        // the check at a local server.
        String url = System.getProperty("plugload.update-url", VERSIONS_URL);
        String runningVersion = plugin.getDescription().getVersion();
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            // Five-second connect and read limits keep a dead host from holding the async thread
            // for long. A timeout throws into the catch below.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "PlugLoad/" + runningVersion);
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                JsonArray versions = JsonParser.parseReader(reader).getAsJsonArray();
                // An empty list gives nothing to compare, so no update is stored.
                if (versions.isEmpty()) {
                    return;
                }
                // Only the first entry counts, and any number different from the running one is
                // stored, since the comparison is plain string equality. For example, running 1.0
                // with a first entry of 1.1 stores 1.1 with the page URL ending in /version/1.1.
                JsonObject newest = versions.get(0).getAsJsonObject();
                String versionNumber = newest.get("version_number").getAsString();
                if (versionNumber.equals(runningVersion)) {
                    return;
                }
                // This is the only place the field is written, so a null field means no differing
                // version was found.
                availableUpdate = new UpdateInfo(versionNumber, newest.get("name").getAsString(), VERSION_PAGE_URL + versionNumber);
                plugin.getLogger().info("PlugLoad " + versionNumber + " is available (running " + runningVersion + "): " + availableUpdate.url());
            }
        } catch (Exception exception) {
            // No network or an answer of another shape: the plug-in carries on without update news.
            errorLogger.log("Could not check for PlugLoad updates at " + url + ".", exception);
        }
    }
}
