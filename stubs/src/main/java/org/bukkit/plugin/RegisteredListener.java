/*
 * Invokes a listener method reflectively, logging failures, where Bukkit's callEvent throws
 * EventException.
 */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/**
 * Stand-in for the Bukkit API: one @EventHandler method of a plugin's listener.
 */
public final class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final Plugin plugin;

    public RegisteredListener(Listener listener, Method method, Plugin plugin) {
        this.listener = listener;
        this.method = method;
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void callEvent(Event event) {
        try {
            method.invoke(listener, event);
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + plugin.getName(), exception);
        }
    }
}
