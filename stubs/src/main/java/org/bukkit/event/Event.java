package org.bukkit.event;

/**
 * Stand-in for the Bukkit API: something that happened, handed to listeners.
 */
public abstract class Event {
}
