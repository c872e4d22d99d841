/*
 * Shows a three-row yes/no screen for buying one auction listing, then carries out or abandons the
 * purchase on click. The left three columns confirm and the right three cancel. The black middle
 * band holds a display copy of the item with its seller, price and whether the buyer can currently
 * afford it. A confirm click checks funds again, asks the auction manager to buy the listing by id
 * and reports the result; cancel returns to the first page of the auction screen.
 */
package studio.talviren.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import studio.talviren.OutAuction;
import studio.talviren.auction.AuctionItem;
import studio.talviren.utils.ItemBuilder;
import studio.talviren.utils.MessageUtils;

public class ConfirmGUI implements InventoryHolder {

    private final OutAuction plugin;
    private final Player player;
    /**
     * The listing as it was when the screen opened. Only its id goes to buyItem, while the price
     * and amount shown in messages come from this object.
     */
    private final AuctionItem item;
    private Inventory inventory;

    public ConfirmGUI(OutAuction plugin, Player player, AuctionItem item) {
        this.plugin = plugin;
        this.player = player;
        this.item = item;
        // The inventory is built once at construction, so the affordability line is not updated
        // while the screen stays open.
        createInventory();
    }

    /**
     * Slot 13 (row 1, column 4) is overwritten last with the info item inside the black band, so
     * clicking it does nothing.
     */
    private void createInventory() {
        String title = plugin.getConfigManager().getGuiTitle("confirm");
        inventory = Bukkit.createInventory(this, 27, MessageUtils.colorize(title));

        // YES (Green) - columns 0-2
        ItemStack confirm = new ItemBuilder(org.bukkit.Material.GREEN_STAINED_GLASS_PANE)
                .name(MessageUtils.colorize("&a✓ CONFIRM"))
                .build();

        // SPACE (Black) - columns 3-5
        ItemStack black = new ItemBuilder(org.bukkit.Material.BLACK_STAINED_GLASS_PANE)
                .name(" ")
                .build();

        // NO (Red) - columns 6-8
        ItemStack cancel = new ItemBuilder(org.bukkit.Material.RED_STAINED_GLASS_PANE)
                .name(MessageUtils.colorize("&c✗ CANCEL"))
                .build();

        // Fill the grid
        for (int row = 0; row < 3; row++) {
            // Column 0-2: CONFIRM (Green)
            for (int col = 0; col < 3; col++) {
                // Slot equals row * 9 + col; for example, row 2, column 1 is slot 19.
                int slot = row * 9 + col;
                inventory.setItem(slot, confirm);
            }

            // Column 3-5: BLACK (Space)
            for (int col = 3; col < 6; col++) {
                int slot = row * 9 + col;
                inventory.setItem(slot, black);
            }

            // Column 6-8: CANCEL (Red)
            for (int col = 6; col < 9; col++) {
                int slot = row * 9 + col;
                inventory.setItem(slot, cancel);
            }
        }

        // Item info in center (slot 13)
        inventory.setItem(13, createInfoItem());
    }

    private ItemStack createInfoItem() {
        // The clone keeps the stored listing's ItemStack unchanged while display lore is added.
        ItemStack displayItem = item.getItem().clone();
        ItemMeta meta = displayItem.getItemMeta();

        List<String> lore = meta.getLore() != null ? meta.getLore() : new ArrayList<>();
        lore.add("");
        lore.add(MessageUtils.colorize(plugin.getConfigManager().getLore("seller")
                .replace("{seller}", Bukkit.getOfflinePlayer(item.getSeller()).getName())));
        lore.add(MessageUtils.colorize(plugin.getConfigManager().getLore("price")
                .replace("{price}", plugin.getConfigManager().formatPrice(item.getPrice()))));

        double balance = plugin.getEconomyManager().getBalance(player);
        String balanceStatus;
        // Affordability is judged once when the screen is built; the confirm click checks it again
        // against the balance at that moment.
        if (plugin.getEconomyManager().has(player, item.getPrice())) {
            balanceStatus = "&a✓ You can afford this &7(Balance: "
                    + plugin.getConfigManager().formatPrice(balance) + ")";
        } else {
            balanceStatus = "&c✗ You cannot afford this &7(Need: "
                    + plugin.getConfigManager().formatPrice(item.getPrice()) + ")";
        }
        lore.add(MessageUtils.colorize(balanceStatus));

        meta.setLore(lore);
        displayItem.setItemMeta(meta);
        return displayItem;
    }

    public void handleClick(InventoryClickEvent event) {
        event.setCancelled(true);

        int slot = event.getSlot();
        // Only the column matters: slot 20 gives 20 % 9 = 2 and confirms, slot 15 gives 6 and
        // cancels, and columns 3-5 do nothing.
        int col = slot % 9;

        if (col >= 0 && col <= 2) {
            // CONFIRM (Columns 0-2)
            double price = item.getPrice();
            // Read before buying, so the shortfall message reports the balance at click time.
            double balance = plugin.getEconomyManager().getBalance(player);
            // Read before buyItem, so the message uses the stack size of the listing as shown.
            int amount = item.getItem().getAmount();

            if (plugin.getEconomyManager().has(player, price)) {
                plugin.getSoundManager().playSound(player, "purchase_success");
                // buyItem gets only the listing id, and its boolean decides between the bought
                // message and the not-found message.
                if (plugin.getAuctionManager().buyItem(player, item.getId())) {
                    player.closeInventory();

                    String itemName = MessageUtils.formatItemName(item.getItem().getType().toString());

                    // Show different message for single items (amount = 1) vs bundles (amount > 1)
                    if (amount == 1) {
                        // A single item uses the message without an amount; a stack of 16, for
                        // example, uses "auction.item-bought" with amount "16".
                        MessageUtils.sendMessage(player, "auction.item-bought-single",
                                "item", itemName,
                                "price", plugin.getConfigManager().formatPrice(price));
                    } else {
                        MessageUtils.sendMessage(player, "auction.item-bought",
                                "item", itemName,
                                "price", plugin.getConfigManager().formatPrice(price),
                                "amount", String.valueOf(amount));
                    }
                } else {
                    plugin.getSoundManager().playSound(player, "purchase_fail");
                    MessageUtils.sendMessage(player, "auction.item-not-found");
                    // On failure the screen closes as well, instead of staying on that offer.
                    player.closeInventory();
                }
            } else {
                plugin.getSoundManager().playSound(player, "not_enough_money");
                // No money or item moves here, and the screen stays open.
                MessageUtils.sendMessage(player, "auction.not-enough-money",
                        "need", plugin.getConfigManager().formatPrice(price),
                        "have", plugin.getConfigManager().formatPrice(balance));
            }
        } else if (col >= 6 && col <= 8) {
            // CANCEL (Columns 6-8)
            plugin.getSoundManager().playSound(player, "button_click");
            // Cancel always returns to page 0 with the player's saved sort mode, not to the page
            // the listing came from.
            new AuctionGUI(plugin, player, 0).open();
        }
    }

    public void open() {
        // Unlike AuctionGUI.open, this does not register anything with the auction manager.
        player.openInventory(inventory);
        plugin.getSoundManager().playSound(player, "gui_open");
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
