package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * Stand-in for the Bukkit API: a click in an open screen (the top inventory) or in the player's
 * own inventory below it. The slot is counted within the clicked inventory.
 */
public class InventoryClickEvent extends Event {
    private final Player player;
    private final Inventory top;
    private final Inventory clicked;
    private final int slot;
    private final boolean rightClick;
    private boolean cancelled;

    public InventoryClickEvent(Player player, Inventory top, Inventory clicked, int slot, boolean rightClick) {
        this.player = player;
        this.top = top;
        this.clicked = clicked;
        this.slot = slot;
        this.rightClick = rightClick;
    }

    public Player getWhoClicked() {
        return player;
    }

    public Inventory getInventory() {
        return top;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getSlot() {
        return slot;
    }

    public boolean isRightClick() {
        return rightClick;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
