/*
 * Routes Bukkit events to the auction screens. Each join schedules a reload of every auction
 * through the database manager 40 server ticks later. Each quit removes that player's screen
 * registration from the auction manager. Clicks and closes go to whichever screen object holds the
 * open inventory, and that screen class then handles them itself.
 */
package studio.talviren.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryHolder;

import studio.talviren.OutAuction;
import studio.talviren.gui.AuctionGUI;
import studio.talviren.gui.ConfirmGUI;
import studio.talviren.gui.HistoryGUI;
import studio.talviren.gui.MyListingsGUI;

public class AuctionListeners implements Listener {
    private final OutAuction plugin;

    public AuctionListeners(OutAuction plugin) {
        this.plugin = plugin;
    }

    /**
     * Every join reloads all auctions, not only the joining player's. The 40-tick delay runs the
     * load later on the main thread instead of inside the join event.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Opóźnione ładowanie wszystkich aukcji
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            plugin.getDatabaseManager().loadAllAuctions();
        }, 40L);
    }

    /**
     * Runs on every quit, whether or not the player had a screen open.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Wyrejestruj GUI gracza
        plugin.getAuctionManager().unregisterGUI(player);
    }

    /**
     * Hands a click to the screen whose inventory is open. Clicks in the player's own inventory
     * below a screen are cancelled without reaching the screen, so nothing moves into it.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Inventories held by anything other than these four screens are left untouched.
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof AuctionGUI || holder instanceof MyListingsGUI
                || holder instanceof HistoryGUI || holder instanceof ConfirmGUI)) {
            return;
        }
        // A click outside the window has no clicked inventory, so it is cancelled here too.
        if (event.getClickedInventory() != event.getInventory()) {
            event.setCancelled(true);
        } else if (holder instanceof AuctionGUI) {
            ((AuctionGUI) holder).handleClick(event);
        } else if (holder instanceof MyListingsGUI) {
            ((MyListingsGUI) holder).handleClick(event);
        } else if (holder instanceof HistoryGUI) {
            ((HistoryGUI) holder).handleClick(event);
        } else {
            ((ConfirmGUI) holder).handleClick(event);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        // Only the auction and own-listings screens react to closing. Closing the history or
        // confirm screen does nothing here.
        if (holder instanceof AuctionGUI) {
            ((AuctionGUI) holder).handleClose(event);
        } else if (holder instanceof MyListingsGUI) {
            ((MyListingsGUI) holder).handleClose(event);
        }
    }
}
