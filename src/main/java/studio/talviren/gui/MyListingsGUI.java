/*
 * Shows the player's own active auction listings in a paged 36-slot chest view and lets them
 * cancel one by clicking it. The auction manager supplies both the page's listings and the page
 * count. The top 27 slots show the listings in list order, and the bottom row holds border panes
 * under the navigation buttons. Refresh, a successful cancel and updateContents each reload the
 * same page and redraw only slots 0 to 26. open registers this screen with the auction manager
 * under the player, and closing it unregisters that player.
 */
package studio.talviren.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import studio.talviren.OutAuction;
import studio.talviren.auction.AuctionItem;
import studio.talviren.utils.ItemBuilder;
import studio.talviren.utils.MessageUtils;

/**
 * My Listings GUI
 */
public class MyListingsGUI implements InventoryHolder {

    private final OutAuction plugin;
    private final Player player;
    private final int page;
    private Inventory inventory;
    /**
     * Slot i of the inventory shows items.get(i), which is how handleClick maps a clicked slot
     * back to a listing.
     */
    private List<AuctionItem> items;

    public MyListingsGUI(OutAuction plugin, Player player, int page) {
        this.plugin = plugin;
        this.player = player;
        this.page = page;
        // Loaded before createInventory because loadItemsToInventory reads this field.
        this.items = loadItems();
        createInventory();
    }

    private void createInventory() {
        int totalPages = plugin.getAuctionManager().getPlayerListingsTotalPages(player.getUniqueId());
        // Zero-based page shown one-based; a page count of 0 is shown as 1 so an empty list reads
        // page 1 of 1.
        String title = plugin.getConfigManager().getGuiTitle("my-listings")
            .replace("{page}", String.valueOf(page + 1))
            .replace("{total}", String.valueOf(Math.max(1, totalPages)));
        
        inventory = Bukkit.createInventory(this, 36, MessageUtils.colorize(title));
        
        // Fill bottom border
        fillBottomBorder();
        
        // Load items
        loadItemsToInventory();
        
        // Add navigation
        addNavigationButtons();
    }

    private List<AuctionItem> loadItems() {
        // Paging is done by the manager, which receives the zero-based page index.
        return plugin.getAuctionManager().getPlayerListings(player.getUniqueId(), page);
    }

    private void fillBottomBorder() {
        ItemStack border = new ItemBuilder(Material.valueOf(plugin.getConfigManager().getBorderMaterial()))
            .name(" ")
            .build();
        
        for (int i = 27; i < 36; i++) {
            inventory.setItem(i, border);
        }
    }

    private void loadItemsToInventory() {
        int slot = 0;
        
        for (AuctionItem item : items) {
            if (slot >= 27) break;
            
            ItemStack displayItem = item.getItem().clone();
            ItemMeta meta = displayItem.getItemMeta();
            // New lines are appended after any existing lore, so the item's own description stays
            // on top.
            List<String> lore = meta.getLore() != null ? meta.getLore() : new ArrayList<>();
            
            // Add listing info
            lore.add("");
            lore.add(MessageUtils.colorize(plugin.getConfigManager().getLore("price")
                .replace("{price}", plugin.getConfigManager().formatPrice(item.getPrice()))));
            lore.add(MessageUtils.colorize(plugin.getConfigManager().getLore("amount")
                .replace("{amount}", String.valueOf(item.getItem().getAmount()))));
            // Time left is read when the slot is drawn and stays fixed until the next redraw.
            lore.add(MessageUtils.colorize(plugin.getConfigManager().getLore("time-left")
                .replace("{time}", MessageUtils.formatTime(item.getTimeLeft()))));
            lore.add("");
            lore.add(MessageUtils.colorize("&c&l🗑 CLICK TO CANCEL"));
            
            meta.setLore(lore);
            displayItem.setItemMeta(meta);
            
            inventory.setItem(slot, displayItem);
            slot++;
        }
    }

    private void addNavigationButtons() {
        int totalPages = plugin.getAuctionManager().getPlayerListingsTotalPages(player.getUniqueId());
        
        // Previous page
        if (page > 0) {
            ItemStack prevPage = new ItemBuilder(Material.ARROW)
                .name(MessageUtils.colorize(plugin.getConfigManager().getButtonName("previous-page")))
                .build();
            inventory.setItem(27, prevPage);
        }
        
        // Next page
        if (page < totalPages - 1) {
            ItemStack nextPage = new ItemBuilder(Material.ARROW)
                .name(MessageUtils.colorize(plugin.getConfigManager().getButtonName("next-page")))
                .build();
            inventory.setItem(35, nextPage);
        }
        
        // Back
        ItemStack back = new ItemBuilder(Material.OAK_DOOR)
            .name(MessageUtils.colorize(plugin.getConfigManager().getButtonName("back")))
            .build();
        inventory.setItem(31, back);
        
        // Refresh
        ItemStack refresh = new ItemBuilder(Material.COMPASS)
            .name(MessageUtils.colorize(plugin.getConfigManager().getButtonName("refresh")))
            .build();
        inventory.setItem(29, refresh);
    }

    /**
     * Re-fetches the current page and redraws slots 0 to 26, leaving the bottom row and title as
     * built. The updateInventory call pushes the new contents to the client.
     */
    public void updateContents() {
        // Reload items for real-time update
        items = loadItems();
        
        // Clear inventory but keep border and buttons
        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, null);
        }
        
        // Reload items
        loadItemsToInventory();
        player.updateInventory();
    }

    public void handleClick(InventoryClickEvent event) {
        // Cancelled first, so no click can take or move a displayed item.
        event.setCancelled(true);
        
        int slot = event.getSlot();
        
        if (slot == 27 && page > 0) {
            // Previous page
            plugin.getSoundManager().playSound(player, "page_turn");
            new MyListingsGUI(plugin, player, page - 1).open();
        } else if (slot == 35 && page < plugin.getAuctionManager().getPlayerListingsTotalPages(player.getUniqueId()) - 1) {
            // Next page
            plugin.getSoundManager().playSound(player, "page_turn");
            new MyListingsGUI(plugin, player, page + 1).open();
        } else if (slot == 31) {
            // Back
            plugin.getSoundManager().playSound(player, "button_click");
            new AuctionGUI(plugin, player, 0).open();
        } else if (slot == 29) {
            // Refresh
            plugin.getSoundManager().playSound(player, "refresh");
            updateContents();
        } else if (slot >= 0 && slot < 27 && slot < items.size()) {
            // Cancel listing
            AuctionItem item = items.get(slot);
            handleItemClick(item);
        }
    }

    private void handleItemClick(AuctionItem item) {
        // Play cancelled sound
        plugin.getSoundManager().playSound(player, "item_cancelled");
        
        // Only a true result reloads the page, so the cancelled entry disappears and every later
        // listing moves up one slot.
        if (plugin.getAuctionManager().cancelAuction(player, item.getId())) {
            String itemName = MessageUtils.formatItemName(item.getItem().getType().toString());
            MessageUtils.sendMessage(player, "auction.item-removed", "item", itemName);
            updateContents();
        } else {
            plugin.getSoundManager().playSound(player, "error");
            MessageUtils.sendMessage(player, "auction.item-not-found");
        }
    }

    /**
     * Every instance registers when it is opened, including ones made by page turns. Closing the
     * inventory drops the tracking for this player.
     */
    public void handleClose(InventoryCloseEvent event) {
        // Unregister from tracking
        plugin.getAuctionManager().unregisterGUI(player);
    }

    public void open() {
        // Opening a new inventory closes the current one first; if that was a MyListingsGUI, its
        // close handler unregisters by player, so registering before this line would lose the new
        // screen's registration on every page turn.
        player.openInventory(inventory);
        // Register for real-time updates, after the previous screen's close has unregistered
        plugin.getAuctionManager().registerMyListingsGUI(player, this);
        plugin.getSoundManager().playSound(player, "gui_open");
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
