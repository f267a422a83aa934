package org.bukkit.command;

import java.util.List;

/**
 * Stand-in for the Bukkit API's command: a name, its aliases and the command map it is registered with.
 */
public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private CommandMap commandMap;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /**
     * This is empty here, whereas Bukkit's default offers the names of online players that match
     * the last argument.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) {
            return false;
        }
        commandMap = map;
        return true;
    }

    public boolean unregister(CommandMap map) {
        if (commandMap != map) {
            return false;
        }
        commandMap = null;
        return true;
    }
}
