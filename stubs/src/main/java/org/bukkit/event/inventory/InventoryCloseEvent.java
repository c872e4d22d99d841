package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * Stand-in for the Bukkit API: a player's screen closed, by the player or by another opening.
 */
public class InventoryCloseEvent extends Event {
    private final Inventory inventory;

    public InventoryCloseEvent(Player player, Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
