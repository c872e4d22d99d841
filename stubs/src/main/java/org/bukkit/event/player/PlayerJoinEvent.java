package org.bukkit.event.player;

import org.bukkit.event.Event;

/**
 * Stand-in for the Bukkit API: a player joined.
 */
public class PlayerJoinEvent extends Event {
}
