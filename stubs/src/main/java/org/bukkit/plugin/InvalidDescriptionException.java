package org.bukkit.plugin;

/**
 * Stand-in for the Bukkit API: a plugin.yml that cannot be read as a plugin description.
 */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
