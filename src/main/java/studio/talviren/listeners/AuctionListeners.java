package studio.talviren.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studio.talviren.OutAuction;

public class AuctionListeners implements Listener {
    private final OutAuction plugin;

    public AuctionListeners(OutAuction plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Opóźnione ładowanie wszystkich aukcji
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Runs on the main thread 40 ticks (about 2 seconds at 20 TPS) after every join, and
            // reloads all auctions rather than only this player's.
            plugin.getDatabaseManager().loadAllAuctions();
        }, 40L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Wyrejestruj GUI gracza
        plugin.getAuctionManager().unregisterGUI(player);
    }
}
