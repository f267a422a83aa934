package org.bukkit.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * Stand-in for the Bukkit API: the listeners registered for one event class.
 */
public final class HandlerList {
    private static final Map<Class<?>, HandlerList> HANDLER_LISTS = new LinkedHashMap<>();

    /**
     * Listeners are kept in registration order with no priorities, whereas Bukkit groups them by
     * EventPriority and calls them in priority order.
     */
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public static synchronized HandlerList forEvent(Class<?> eventClass) {
        return HANDLER_LISTS.computeIfAbsent(eventClass, type -> new HandlerList());
    }

    public static synchronized ArrayList<HandlerList> getHandlerLists() {
        return new ArrayList<>(HANDLER_LISTS.values());
    }

    public static synchronized void unregisterAll(Plugin plugin) {
        HANDLER_LISTS.values().forEach(list -> list.listeners.removeIf(listener -> listener.getPlugin() == plugin));
    }

    public static synchronized void unregisterAll() {
        HANDLER_LISTS.clear();
    }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }
}
