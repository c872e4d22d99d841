package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in for the Bukkit API: an online player. Messages, sounds and opened inventories are
 * printed by the server.
 */
public class Player extends OfflinePlayer implements CommandSender {
    private final Server server;
    private final PlayerInventory inventory = new PlayerInventory();
    private Inventory openInventory;

    public Player(Server server, String name) {
        super(Server.uuidOf(name), name);
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + getName() + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(getName(), permission);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return server.getWorld();
    }

    public Location getLocation() {
        return new Location(server.getWorld(), 0, 64, 0);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + getName() + "] sound " + sound);
    }

    /** As on a real server, an inventory that is open already is closed first. */
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        server.show(getName(), inventory);
    }

    public void closeInventory() {
        if (openInventory != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(this, openInventory));
            openInventory = null;
        }
    }

    /** The screen open above the player's own inventory, or null. */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void updateInventory() {
    }
}
