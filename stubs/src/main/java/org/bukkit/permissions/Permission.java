package org.bukkit.permissions;

/**
 * Stand-in for the Bukkit API: a permission from plugin.yml, with its default ("op", "true", "false", ...).
 */
public final class Permission {
    private final String name;
    private final String defaultValue;

    public Permission(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /**
     * The default is kept as plain text here; Bukkit parses it into PermissionDefault.
     */
    public String getDefault() {
        return defaultValue;
    }
}
