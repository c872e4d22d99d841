/*
 * Runs the /ah command for players holding outauction.use, opening the market GUI when no
 * arguments are given and otherwise dispatching on the first argument, case-insensitively. The
 * sell path checks duration, held item, price and blacklist in turn, lists a clone of the held
 * stack through AuctionManager, and empties the hand only after the listing is accepted. cancel
 * and search pass their argument on to AuctionManager and AuctionGUI, history and my open their
 * own GUIs, and reload refreshes config, sounds and search. Every path returns true, so Bukkit
 * never prints the command's usage text.
 */
package studio.talviren.commands;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.talviren.OutAuction;
import studio.talviren.gui.AuctionGUI;
import studio.talviren.gui.HistoryGUI;
import studio.talviren.gui.MyListingsGUI;
import studio.talviren.utils.MessageUtils;

public class AuctionCommand implements CommandExecutor {
    
    private final OutAuction plugin;
    
    public AuctionCommand(OutAuction plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are turned away before any permission check.
        if (!(sender instanceof Player)) {
            MessageUtils.sendMessage(sender, "commands.only-players");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("outauction.use")) {
            MessageUtils.sendMessage(player, "commands.no-permission");
            plugin.getSoundManager().playSound(player, "no_permission");
            return true;
        }
        
        // Bare /ah opens the first page of the market with no sound, unlike the subcommands.
        if (args.length == 0) {
            new AuctionGUI(plugin, player, 0).open();
            return true;
        }
        
        switch (args[0].toLowerCase()) {
            // my and mylistings are aliases, as are history and hist below.
            case "my":
            case "mylistings":
                plugin.getSoundManager().playSound(player, "button_click");
                new MyListingsGUI(plugin, player, 0).open();
                break;
                
            case "history":
            case "hist":
                int historyPage = 0;
                if (args.length > 1) {
                    try {
                        // Players count pages from 1 and the GUI from 0, so "/ah history 3" opens
                        // page index 2, and 0 or less opens the first.
                        historyPage = Math.max(1, Integer.parseInt(args[1])) - 1;
                    } catch (NumberFormatException e) {
                        // Not a number: stay on the first page
                    }
                }
                plugin.getSoundManager().playSound(player, "button_click");
                new HistoryGUI(plugin, player, historyPage).open();
                break;
                
            case "sell":
                // args[1] is the total price for the whole stack, not a per-item price.
                if (args.length < 2) {
                    MessageUtils.sendMessage(player, "commands.invalid-usage", 
                        "usage", "/ah sell <total_price> [time]");
                    plugin.getSoundManager().playSound(player, "error");
                    return true;
                }
                
                try {
                    double totalPrice = Double.parseDouble(args[1]);
                    // Duration is in seconds, as createAuction multiplies it by 1000; without a
                    // third argument the configured default is used and still goes through the
                    // check below.
                    long duration = args.length > 2 ? Long.parseLong(args[2]) : plugin.getConfigManager().getDefaultDuration();
                    
                    // Rejects zero, negatives, and any duration whose end time in milliseconds
                    // would overflow a long when added to the current time; the limit is
                    // Long.MAX_VALUE minus now, divided by 1000.
                    if (duration <= 0 || duration > (Long.MAX_VALUE - System.currentTimeMillis()) / 1000) {
                        MessageUtils.sendMessage(player, "commands.invalid-usage", 
                            "usage", "/ah sell <total_price> [time]");
                        plugin.getSoundManager().playSound(player, "error");
                        return true;
                    }
                    
                    ItemStack item = player.getInventory().getItemInMainHand();
                    // An empty main hand is checked for both null and air.
                    if (item == null || item.getType().isAir()) {
                        MessageUtils.sendMessage(player, "auction.invalid-item");
                        plugin.getSoundManager().playSound(player, "error");
                        return true;
                    }
                    
                    // Read before the hand is cleared, for the single or plural message below.
                    int amount = item.getAmount();
                    
                    // Double.parseDouble accepts "NaN" and "Infinity", so isFinite keeps those out
                    // before the range test, which a NaN would otherwise pass because both
                    // comparisons are false.
                    if (!Double.isFinite(totalPrice) || totalPrice < plugin.getConfigManager().getMinPrice() || totalPrice > plugin.getConfigManager().getMaxPrice()) {
                        MessageUtils.sendMessage(player, "auction.invalid-price-range",
                            "min", plugin.getConfigManager().formatPrice(plugin.getConfigManager().getMinPrice()),
                            "max", plugin.getConfigManager().formatPrice(plugin.getConfigManager().getMaxPrice()));
                        plugin.getSoundManager().playSound(player, "error");
                        return true;
                    }
                    
                    if (plugin.getConfigManager().isBlacklisted(item.getType())) {
                        MessageUtils.sendMessage(player, "auction.blacklisted-item");
                        plugin.getSoundManager().playSound(player, "error");
                        return true;
                    }
                    
                    // The listing holds a clone, so clearing the hand slot below leaves the listed
                    // stack intact.
                    ItemStack itemToSell = item.clone();
                    
                    // createAuction returns false only when the seller is at the listing limit, so
                    // that is the one failure reported here.
                    if (plugin.getAuctionManager().createAuction(player, itemToSell, totalPrice, duration)) {
                        // The hand is emptied only after the listing exists, so a refused listing
                        // leaves the item with the player.
                        player.getInventory().setItemInMainHand(null);
                        String itemName = MessageUtils.formatItemName(item.getType().toString());
                        
                        if (amount == 1) {
                            MessageUtils.sendMessage(player, "auction.item-listed-single",
                                "item", itemName,
                                "price", plugin.getConfigManager().formatPrice(totalPrice));
                        } else {
                            MessageUtils.sendMessage(player, "auction.item-listed",
                                "item", itemName,
                                "price", plugin.getConfigManager().formatPrice(totalPrice),
                                "amount", String.valueOf(amount));
                        }
                        
                        plugin.getSoundManager().playSound(player, "item_listed");
                    } else {
                        MessageUtils.sendMessage(player, "auction.max-listings");
                        plugin.getSoundManager().playSound(player, "error");
                    }
                } catch (NumberFormatException e) {
                    MessageUtils.sendMessage(player, "auction.invalid-price-range",
                        "min", plugin.getConfigManager().formatPrice(plugin.getConfigManager().getMinPrice()),
                        "max", plugin.getConfigManager().formatPrice(plugin.getConfigManager().getMaxPrice()));
                    plugin.getSoundManager().playSound(player, "error");
                }
                break;
                
            case "cancel":
                if (args.length < 2) {
                    MessageUtils.sendMessage(player, "commands.invalid-usage",
                        "usage", "/ah cancel <id>");
                    plugin.getSoundManager().playSound(player, "error");
                    return true;
                }
                
                try {
                    // UUID.fromString throws IllegalArgumentException for a malformed id, which is
                    // reported as item not found.
                    UUID auctionId = UUID.fromString(args[1]);
                    // A false covers a listing that is missing, belongs to someone else or is
                    // sold; all three get the not-your-item message.
                    if (plugin.getAuctionManager().cancelAuction(player, auctionId)) {
                        plugin.getSoundManager().playSound(player, "item_cancelled");
                        MessageUtils.sendMessage(player, "auction.item-removed", "item", "Item");
                    } else {
                        MessageUtils.sendMessage(player, "auction.not-your-item");
                        plugin.getSoundManager().playSound(player, "error");
                    }
                } catch (IllegalArgumentException e) {
                    MessageUtils.sendMessage(player, "auction.item-not-found");
                    plugin.getSoundManager().playSound(player, "error");
                }
                break;
                
            case "search":
                if (args.length < 2) {
                    MessageUtils.sendMessage(player, "commands.invalid-usage",
                        "usage", "/ah search <query>");
                    plugin.getSoundManager().playSound(player, "error");
                    return true;
                }
                
                // Everything after "search" is joined with single spaces, so "/ah search diamond
                // sword" searches for "diamond sword".
                String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                plugin.getSoundManager().playSound(player, "button_click");
                new AuctionGUI(plugin, player, 0, query).open();
                break;
                
            case "reload":
                // Needs outauction.admin on top of the outauction.use check above.
                if (!player.hasPermission("outauction.admin")) {
                    MessageUtils.sendMessage(player, "commands.no-permission");
                    plugin.getSoundManager().playSound(player, "no_permission");
                    return true;
                }
                
                // reloadConfig rereads config.yml from disk before the plugin's own managers
                // reload.
                plugin.reloadConfig();
                plugin.getConfigManager().reload();
                plugin.getSoundManager().reload();
                plugin.getSearchManager().reload();
                MessageUtils.sendMessage(player, "commands.reload-success");
                plugin.getSoundManager().playSound(player, "reload_success");
                break;
                
            default:
                MessageUtils.sendMessage(player, "commands.unknown-command");
                plugin.getSoundManager().playSound(player, "error");
                break;
        }
        
        return true;
    }
}
