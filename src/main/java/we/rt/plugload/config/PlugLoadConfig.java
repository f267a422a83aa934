/*
 * Holds PlugLoad's settings read from the plugin's Bukkit config. The fields stay null, zero or
 * false until reload() runs, and each reload re-reads every value, using a default for any missing
 * key.
 */
package we.rt.plugload.config;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlugLoadConfig {
    private final JavaPlugin plugin;
    private String prefix;
    private int cacheRefreshIntervalSeconds;
    private int confirmTimeoutSeconds;
    private int largePluginSizeThresholdMb;
    private String errorLogFile;
    private boolean updateCheckerEnabled;

    public PlugLoadConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads through plugin.getConfig(), so values come from whatever config the plugin currently
     * has in memory.
     */
    public void reload() {
        FileConfiguration config = this.plugin.getConfig();
        this.prefix = config.getString("messages.prefix", "<gradient:#7C4DFF:#00D4FF><bold>PlugLoad</bold></gradient> <dark_gray>»</dark_gray>");
        // Math.max(1, …) clamps zero or negative values up to 1, e.g. -5 becomes 1; the timeout
        // and the size threshold are clamped the same way.
        this.cacheRefreshIntervalSeconds = Math.max(1, config.getInt("plugin-cache.refresh-interval-seconds", 5));
        this.confirmTimeoutSeconds = Math.max(1, config.getInt("safety.confirm-timeout-seconds", 30));
        this.largePluginSizeThresholdMb = Math.max(1, config.getInt("safety.large-plugin-size-threshold-mb", 10));
        this.errorLogFile = config.getString("logs.error-log-file", "logs/errors.log");
        this.updateCheckerEnabled = config.getBoolean("update-checker.enabled", true);
    }

    public String prefix() {
        return this.prefix;
    }

    public int cacheRefreshIntervalSeconds() {
        return this.cacheRefreshIntervalSeconds;
    }

    public int confirmTimeoutSeconds() {
        return this.confirmTimeoutSeconds;
    }

    public int largePluginSizeThresholdMb() {
        return this.largePluginSizeThresholdMb;
    }

    public String errorLogFile() {
        return this.errorLogFile;
    }

    public boolean updateCheckerEnabled() {
        return this.updateCheckerEnabled;
    }
}
