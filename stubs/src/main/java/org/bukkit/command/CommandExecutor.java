package org.bukkit.command;

/**
 * Stand-in for the Bukkit API: runs a plugin command.
 */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
