/*
 * Starts the plugin by building its services in dependency order and wiring them into one handler
 * for the "plugload" command. The configuration, error logger and message service are shared by
 * the cache, confirmation manager, risk detector and action service that the command receives.
 * After wiring, it fills the plugin cache once, schedules repeated refreshes, and starts metrics
 * and the update check. On disable it stops the refresh task and drops pending confirmations.
 * Later configuration reloads go through reloadPlugLoadConfig so that every dependent service
 * reads the new file.
 */
package we.rt.plugload;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import we.rt.plugload.cache.PluginCache;
import we.rt.plugload.command.PlugLoadCommand;
import we.rt.plugload.config.PlugLoadConfig;
import we.rt.plugload.libs.bstats.bukkit.Metrics;
import we.rt.plugload.libs.bstats.charts.SimplePie;
import we.rt.plugload.listener.AdminJoinListener;
import we.rt.plugload.logging.ErrorLogger;
import we.rt.plugload.manager.PluginActionService;
import we.rt.plugload.message.MessageService;
import we.rt.plugload.safety.ConfirmationManager;
import we.rt.plugload.safety.RiskDetector;
import we.rt.plugload.update.UpdateChecker;
import we.rt.plugload.util.ServerVersions;

public final class PlugLoadPlugin extends JavaPlugin {
    public static final String ADMIN_PERMISSION = "plugload.admin";
    /**
     * Passed to the bStats Metrics constructor to identify this plugin's metrics.
     */
    public static final int BSTATS_PLUGIN_ID = 31854;

    private PlugLoadConfig plugLoadConfig;
    private ErrorLogger errorLogger;
    private MessageService messages;
    private PluginCache pluginCache;
    private ConfirmationManager confirmationManager;
    private PluginActionService actionService;
    private UpdateChecker updateChecker;
    private BuildInfo buildInfo;

    @Override
    public void onEnable() {
        // Bukkit writes the bundled config.yml only when no file exists yet, so
        // PlugLoadConfig.reload below always has a file to read.
        saveDefaultConfig();
        // Loaded first because the metrics chart and the version warning both read buildInfo.
        buildInfo = loadBuildInfo();
        plugLoadConfig = new PlugLoadConfig(this);
        plugLoadConfig.reload();

        errorLogger = new ErrorLogger(this, plugLoadConfig);
        messages = new MessageService(this, plugLoadConfig);
        pluginCache = new PluginCache(this, errorLogger);
        confirmationManager = new ConfirmationManager(plugLoadConfig, messages);

        RiskDetector riskDetector = new RiskDetector(this, pluginCache, plugLoadConfig);
        actionService = new PluginActionService(this, pluginCache, messages, errorLogger);

        PlugLoadCommand command = new PlugLoadCommand(
                this,
                plugLoadConfig,
                messages,
                pluginCache,
                confirmationManager,
                riskDetector,
                actionService
        );
        // Bukkit returns null when plugin.yml does not declare the command; the plugin still
        // finishes enabling, just without a command handler.
        PluginCommand pluginCommand = getCommand("plugload");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        } else {
            getLogger().severe("Command 'plugload' is missing from plugin.yml.");
        }

        // The first refresh runs at once so the cache is already filled before the first scheduled
        // tick, which comes one full interval later.
        pluginCache.refreshNow();
        startCacheRefreshTask();
        startMetrics();

        updateChecker = new UpdateChecker(this, plugLoadConfig, messages, errorLogger);
        Bukkit.getPluginManager().registerEvents(new AdminJoinListener(this, updateChecker, messages), this);
        updateChecker.checkOnStartup();

        warnIfOutsideTargetVersion();
        getLogger().info("PlugLoad 1.0 enabled. Live plugin management is available through /pg.");
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows an onEnable that failed before these fields
        // were set.
        if (pluginCache != null) {
            pluginCache.cancel();
        }
        if (confirmationManager != null) {
            confirmationManager.clear();
        }
        getLogger().info("PlugLoad disabled.");
    }

    public void reloadPlugLoadConfig() {
        // Bukkit's own config is reloaded first so that PlugLoadConfig reads the new file contents
        // rather than the cached ones.
        reloadConfig();
        plugLoadConfig.reload();
        messages.reload();
        errorLogger.reload();
    }

    public BuildInfo buildInfo() {
        return buildInfo;
    }

    private void startCacheRefreshTask() {
        // Seconds become server ticks at 20 ticks per second, with a floor of one second: 30 gives
        // 600 ticks, while 0 or -5 both give 20.
        long intervalTicks = Math.max(1, plugLoadConfig.cacheRefreshIntervalSeconds()) * 20L;
        pluginCache.start(intervalTicks);
    }

    private void startMetrics() {
        try {
            Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
            metrics.addCustomChart(new SimplePie("server_software", Bukkit::getName));
            // The supplier reads buildInfo each time the chart is collected.
            metrics.addCustomChart(new SimplePie("target_minecraft_line", () -> buildInfo.minecraftVersionLine()));
        } catch (Throwable throwable) {
            getLogger().log(Level.WARNING, "Could not start bStats metrics.", throwable);
        }
    }

    private void warnIfOutsideTargetVersion() {
        String current = ServerVersions.currentMinecraftVersion();
        String targetLine = buildInfo.minecraftVersionLine();
        if (!ServerVersions.matchesTargetLine(current, targetLine)) {
            // A mismatch only logs a warning and never stops the plugin.
            getLogger().warning("This PlugLoad build targets Minecraft Java Edition " + targetLine
                    + " and matching subversions only. Current server reports " + current + ".");
        }
    }

    private BuildInfo loadBuildInfo() {
        Properties properties = new Properties();
        // getResource returns null when the properties file is not bundled; the properties then
        // stay empty and every default below is used.
        try (InputStream inputStream = getResource("plugload-build.properties")) {
            if (inputStream != null) {
                properties.load(inputStream);
            }
        } catch (IOException exception) {
            getLogger().log(Level.WARNING, "Could not read PlugLoad build metadata.", exception);
        }
        // Each key falls back to its own default on its own, so a file with only some keys still
        // yields a complete BuildInfo.
        return new BuildInfo(
                properties.getProperty("minecraft.version", "26.1.1"),
                properties.getProperty("minecraft.version-line", "26.1"),
                properties.getProperty("minecraft.api-version", "26.1")
        );
    }

    public record BuildInfo(String minecraftVersion, String minecraftVersionLine, String apiVersion) {
    }
}
