package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;

/**
 * Stand-in for a player who joined the stand-in server: what it is sent is printed with its name in front and
 * kept for tests.
 */
public final class Player implements CommandSender {
    private final String name;
    private final boolean op;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        received.add(plain);
        System.out.println("[" + name + "] " + plain);
    }

    public List<String> received() {
        return received;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /**
     * An op has the permissions whose plugin.yml default is op or true, anyone else those whose default is true.
     */
    @Override
    public boolean hasPermission(String permissionName) {
        Permission permission = Bukkit.getPluginManager().getPermission(permissionName);
        // An unknown permission is false even for an op here; Bukkit grants it to ops.
        if (permission == null) {
            return false;
        }
        return permission.getDefault().equals("true") || (op && permission.getDefault().equals("op"));
    }
}
