package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the server's command map. PlugLoad's unload edits the field knownCommands by reflection, so its
 * name is fixed: label to command, each plugin command under "plugin:name", its name and its aliases.
 */
public final class CommandMap {
    private final Map<String, Command> knownCommands = new HashMap<>();

    /**
     * The name and aliases are taken only where no other command holds them; "prefix:name" is always this one's.
     */
    public void register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (knownCommands.putIfAbsent(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command) != null) {
            return;
        }
        knownCommands.putIfAbsent(name, command);
        command.getAliases().forEach(alias -> knownCommands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        command.register(this);
    }

    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /**
     * Completes the last word of a partial command line, as a client's Tab key asks.
     */
    public List<String> tabComplete(CommandSender sender, String partial) {
        String[] words = partial.split(" ", -1);
        Command command = getCommand(words[0]);
        // With no space typed yet, Bukkit completes command labels; this gives an empty list.
        if (command == null || words.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
