package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit API's plugin messaging. Nothing registers a channel here, so there is nothing to drop.
 */
public final class Messenger {
    /**
     * Does nothing; Bukkit drops the plugin's channels.
     */
    public void unregisterIncomingPluginChannel(Plugin plugin) {
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
    }
}
