/*
 * Shows a player's past auction transactions as a paged 36-slot chest view. The top 27 slots hold
 * one page of entries, and the bottom row holds border panes with navigation buttons placed over
 * them. The constructor takes the current page's slice of the full history from the auction
 * manager, then builds the inventory: border first, then entries, then buttons, so the buttons
 * replace border panes. Clicks are cancelled and routed by slot. Page turns and back open a new
 * screen, while refresh redraws only the entry slots of this one.
 */
package studio.talviren.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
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

/**
 * Transaction History GUI
 */
public class HistoryGUI implements InventoryHolder {

    private final OutAuction plugin;
    private final Player player;
    private final int page;
    private Inventory inventory;
    private List<AuctionItem> history;
    /**
     * Kept per screen and used only while drawing lore; gives minute precision in the JVM's
     * default time zone.
     */
    private final SimpleDateFormat dateFormat;

    public HistoryGUI(OutAuction plugin, Player player, int page) {
        this.plugin = plugin;
        this.player = player;
        this.page = page;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The history has to be loaded before createInventory, because the slot filling reads this
        // field.
        this.history = loadHistory();
        createInventory();
    }

    private void createInventory() {
        int totalPages = getTotalPages();
        // The page is stored zero-based but shown one-based; the total is shown as at least 1, so
        // an empty history reads page 1 of 1 rather than of 0.
        String title = plugin.getConfigManager().getGuiTitle("history")
            .replace("{page}", String.valueOf(page + 1))
            .replace("{total}", String.valueOf(Math.max(1, totalPages)));
        
        // Passing this as the holder ties the inventory back to this object through getInventory.
        inventory = Bukkit.createInventory(this, 36, MessageUtils.colorize(title));
        
        // Fill bottom border
        fillBottomBorder();
        
        // Load history
        loadHistoryToInventory();
        
        // Add navigation
        addNavigationButtons();
    }

    private int getTotalPages() {
        List<AuctionItem> allHistory = plugin.getAuctionManager().getTransactionHistory(player.getUniqueId());
        // Rounds up so a partial last page counts: 25 entries at 10 per page gives ceil(2.5) = 3,
        // and an empty history gives 0.
        return (int) Math.ceil((double) allHistory.size() / plugin.getConfigManager().getItemsPerPage());
    }

    private List<AuctionItem> loadHistory() {
        List<AuctionItem> allHistory = plugin.getAuctionManager().getTransactionHistory(player.getUniqueId());
        int itemsPerPage = plugin.getConfigManager().getItemsPerPage();
        
        // With 10 per page and 25 entries, page 2 gives start 20 and end min(30, 25) = 25, a
        // five-entry slice.
        int start = page * itemsPerPage;
        int end = Math.min(start + itemsPerPage, allHistory.size());
        
        // A page past the end returns an empty list here, because subList would throw for a start
        // index beyond the list size.
        if (start >= allHistory.size()) {
            return new ArrayList<>();
        }
        
        // subList gives a view backed by the manager's list, not a copy.
        return allHistory.subList(start, end);
    }

    private void fillBottomBorder() {
        // Material.valueOf throws IllegalArgumentException when the configured name is not a
        // Material constant.
        ItemStack border = new ItemBuilder(Material.valueOf(plugin.getConfigManager().getBorderMaterial()))
            .name(" ")
            .build();
        
        // Slots 27 to 35 form the fourth row; addNavigationButtons later overwrites slots 27, 29,
        // 31 and 35 of it.
        for (int i = 27; i < 36; i++) {
            inventory.setItem(i, border);
        }
    }

    private void loadHistoryToInventory() {
        int slot = 0;
        
        for (AuctionItem item : history) {
            // Only 27 content slots exist, so any entries of a page beyond them are not drawn.
            if (slot >= 27) break;
            
            // Cloned so that the lore changes below apply to the display copy and not to the
            // stored auction item.
            ItemStack displayItem = item.getItem().clone();
            ItemMeta meta = displayItem.getItemMeta();
            List<String> lore = new ArrayList<>();
            
            // Get date
            String date = dateFormat.format(new Date(item.getEndTime()));
            String type;
            
            // Sold with this player as buyer gives bought; sold with any other or no recorded
            // buyer gives sold; unsold gives expired.
            if (item.isSold()) {
                if (item.getBuyer() != null && item.getBuyer().equals(player.getUniqueId())) {
                    type = plugin.getConfigManager().getHistoryType("bought");
                } else {
                    type = plugin.getConfigManager().getHistoryType("sold");
                }
            } else {
                type = plugin.getConfigManager().getHistoryType("expired");
            }
            
            // Info lore
            lore.add(MessageUtils.colorize(type));
            lore.add("");
            lore.add(MessageUtils.colorize(plugin.getConfigManager().getLore("price")
                .replace("{price}", plugin.getConfigManager().formatPrice(item.getPrice()))));
            lore.add(MessageUtils.colorize(plugin.getConfigManager().getLore("amount")
                .replace("{amount}", String.valueOf(item.getItem().getAmount()))));
            lore.add(MessageUtils.colorize("&7" + date));
            
            if (meta.getLore() != null) {
                // Inserting at index 0 puts the item's own lore first, with the type, price,
                // amount and date lines after it.
                lore.addAll(0, meta.getLore());
            }
            
            meta.setLore(lore);
            displayItem.setItemMeta(meta);
            
            inventory.setItem(slot, displayItem);
            slot++;
        }
    }

    private void addNavigationButtons() {
        int totalPages = getTotalPages();
        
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

    public void handleClick(InventoryClickEvent event) {
        // Cancelled before routing, so a click on any slot, whether border, button or entry, never
        // moves an item.
        event.setCancelled(true);
        
        int slot = event.getSlot();
        
        // These conditions match the ones used to place the arrows, so clicking a plain border
        // pane at slot 27 or 35 does nothing.
        if (slot == 27 && page > 0) {
            // Previous page
            plugin.getSoundManager().playSound(player, "page_turn");
            new HistoryGUI(plugin, player, page - 1).open();
        } else if (slot == 35 && page < getTotalPages() - 1) {
            // Next page
            plugin.getSoundManager().playSound(player, "page_turn");
            new HistoryGUI(plugin, player, page + 1).open();
        } else if (slot == 31) {
            // Back
            plugin.getSoundManager().playSound(player, "button_click");
            new AuctionGUI(plugin, player, 0).open();
        } else if (slot == 29) {
            // Refresh
            plugin.getSoundManager().playSound(player, "refresh");
            // Refresh re-slices the history and redraws slots 0 to 26 only; the title and arrows
            // keep the page counts from when this screen was built.
            history = loadHistory();
            for (int i = 0; i < 27; i++) {
                inventory.setItem(i, null);
            }
            loadHistoryToInventory();
            player.updateInventory();
        }
    }

    public void open() {
        // Sound plays after the inventory is opened for the player.
        player.openInventory(inventory);
        plugin.getSoundManager().playSound(player, "gui_open");
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
