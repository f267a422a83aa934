package org.bukkit.plugin;

/**
 * Stand-in for the Bukkit API's services manager. Nothing registers a service here, so there is nothing to drop.
 */
public final class ServicesManager {
    /**
     * Does nothing; Bukkit drops the plugin's services.
     */
    public void unregisterAll(Plugin plugin) {
    }
}
