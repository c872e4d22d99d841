package org.bukkit.inventory;

/**
 * Stand-in for the Bukkit API: the owner of an inventory, such as a plug-in's screen.
 */
public interface InventoryHolder {
    Inventory getInventory();
}
