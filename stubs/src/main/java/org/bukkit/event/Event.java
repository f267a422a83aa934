package org.bukkit.event;

/**
 * Stand-in for the Bukkit API: something that happened on the server, passed to the listeners of its class.
 */
public abstract class Event {
}
