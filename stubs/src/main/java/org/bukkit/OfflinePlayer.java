package org.bukkit;

import java.util.UUID;

/**
 * Stand-in for the Bukkit API: a player known by UUID, online or not. The name is null for a
 * player who never joined.
 */
public class OfflinePlayer {
    private final UUID id;
    private final String name;

    public OfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return Bukkit.getServer().getPlayer(id) == this;
    }
}
