package we.rt.plugload.util;

import org.bukkit.Bukkit;

public final class ServerVersions {
    private ServerVersions() {
    }

    public static String currentMinecraftVersion() {
        String bukkitVersion = Bukkit.getBukkitVersion();
        // Drop the build suffix after the first dash, keeping only the game version
        int dash = bukkitVersion.indexOf('-');
        return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
    }

    public static boolean matchesTargetLine(String current, String targetLine) {
        // Matches the exact line or a dotted sub-release, so "1.20" matches "1.20.4" but not
        // "1.201".
        return current.equals(targetLine) || current.startsWith(targetLine + ".");
    }
}
