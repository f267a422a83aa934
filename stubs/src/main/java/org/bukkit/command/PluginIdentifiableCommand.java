package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit API: a command that knows the plugin it belongs to.
 */
public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
