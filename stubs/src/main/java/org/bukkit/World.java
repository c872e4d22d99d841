package org.bukkit;

import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the Bukkit API: the one world, where dropped items are printed.
 */
public class World {
    private final Server server;

    public World(Server server) {
        this.server = server;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("[world] drop " + item.getType() + " x" + item.getAmount() + " at " + location);
    }
}
