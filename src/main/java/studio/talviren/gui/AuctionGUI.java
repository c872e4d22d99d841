/*
 * Builds and drives the main auction-house chest screen for one player. The constructor reads that
 * player's saved sort mode, pulls the active auctions, applies the search text, then either a
 * category filter or a sort, cuts out the current page and draws it. The 36-slot inventory puts up
 * to 27 listings in the top three rows and the control buttons in the bottom row. handleClick
 * routes each click: it opens another screen, redraws the listing slots in place, or hands a
 * listing to the purchase confirmation screen. Page turns build a fresh instance, while sort
 * changes and refresh change this one.
 */
package studio.talviren.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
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
 * Passing this object as the holder to Bukkit.createInventory makes the inventory's getHolder
 * return it, which ties inventory events back to this screen.
 */
public class AuctionGUI implements InventoryHolder {

    private final OutAuction plugin;
    private final Player player;
    /**
     * Zero-based page index; titles show page + 1.
     */
    private final int page;
    /**
     * Null or empty means no search filter and the "main" title; otherwise a listing must pass
     * SearchManager.matchesSearch, and the "search" title is used with {query} filled in.
     */
    private final String searchQuery;
    /**
     * Each player's sort/filter mode, kept across that player's screens. Valid range is 0-11, and
     * the default 4 means newest first.
     */
    private static final Map<UUID, Integer> sortTypes = new ConcurrentHashMap<>();
    /**
     * This screen's copy of the mode. The sort button changes it and writes it back to sortTypes,
     * so later screens for the same player start with it.
     */
    private int sortType;

    private Inventory inventory;
    /**
     * Only the current page's slice, in display order. Item i is drawn at slot i, and handleClick
     * relies on that to map a clicked slot to its listing.
     */
    private List<AuctionItem> items;

    public AuctionGUI(OutAuction plugin, Player player, int page) {
        this(plugin, player, page, null);
    }

    public AuctionGUI(OutAuction plugin, Player player, int page, String searchQuery) {
        this.plugin = plugin;
        this.player = player;
        this.page = page;
        this.searchQuery = searchQuery;
        // A player with no saved entry starts on mode 4, newest first.
        this.sortType = sortTypes.getOrDefault(player.getUniqueId(), 4);
        // Items must be loaded before createInventory, because loadItemsToInventory draws from
        // this field.
        this.items = loadItems();
        createInventory();
    }

    private void createInventory() {
        // The page count is at least 1, so an empty auction house reads as page 1 of 1.
        int totalPages = getTotalPages();
        String title;

        if (searchQuery != null && !searchQuery.isEmpty()) {
            title = plugin.getConfigManager().getGuiTitle("search")
                    .replace("{page}", String.valueOf(page + 1))
                    .replace("{total}", String.valueOf(Math.max(1, totalPages)))
                    .replace("{query}", searchQuery);
        } else {
            title = plugin.getConfigManager().getGuiTitle("main")
                    .replace("{page}", String.valueOf(page + 1))
                    .replace("{total}", String.valueOf(Math.max(1, totalPages)));
        }

        // 36 slots form four rows of nine: slots 0-26 hold listings and 27-35 the control row.
        inventory = Bukkit.createInventory(this, 36, MessageUtils.colorize(title));

        // Fill bottom border (27-35)
        fillBottomBorder();

        // Load items
        loadItemsToInventory();

        // Add navigation buttons
        addNavigationButtons();
    }

    private int getTotalPages() {
        List<AuctionItem> allItems = getSortedItems();
        // Example: 45 matching listings at 27 per page gives ceil(45 / 27.0) = 2 pages; 0 listings
        // gives 0, which the next line raises to 1. The list is rebuilt on every call, so the
        // count follows the current listings.
        int total = (int) Math.ceil((double) allItems.size() / plugin.getConfigManager().getItemsPerPage());
        return Math.max(1, total);
    }

    /**
     * Get sorted list of items
     * Sort types:
     * 0 = By Material Name (A-Z)
     * 1 = By Material Name (Z-A)
     * 2 = By Price (Low to High)
     * 3 = By Price (High to Low)
     * 4 = By Time Listed (Newest First)
     * 5 = By Time Listed (Oldest First)
     * 6 = Filter: Food Only
     * 7 = Filter: Tools Only
     * 8 = Filter: Armor Only
     * 9 = Filter: Weapons Only
     * 10 = Filter: Potions Only
     * 11 = Filter: Blocks Only
     */
    private List<AuctionItem> getSortedItems() {
        // Each call starts again from the auction manager's current active listings; nothing is
        // cached between calls.
        List<AuctionItem> allItems = plugin.getAuctionManager().getActiveAuctions();

        // Apply search filter first
        if (searchQuery != null && !searchQuery.isEmpty()) {
            // The search narrows the list before the category filter, so a filter mode shows only
            // the search hits of that category.
            allItems = allItems.stream()
                    .filter(item -> plugin.getSearchManager().matchesSearch(item.getItem(), searchQuery))
                    .collect(Collectors.toList());
        }

        // Apply category filters
        switch (sortType) {
            // Modes 6-11 only narrow the list and match no case in the sort switch below, so
            // filtered results keep the order the auction manager returned. Modes 0-5 keep every
            // listing and only reorder it.
            case 6: // Filter: Food Only
                allItems = allItems.stream()
                        .filter(item -> isFood(item.getItem().getType()))
                        .collect(Collectors.toList());
                break;
            case 7: // Filter: Tools Only
                allItems = allItems.stream()
                        .filter(item -> isTool(item.getItem().getType()))
                        .collect(Collectors.toList());
                break;
            case 8: // Filter: Armor Only
                allItems = allItems.stream()
                        .filter(item -> isArmor(item.getItem().getType()))
                        .collect(Collectors.toList());
                break;
            case 9: // Filter: Weapons Only
                allItems = allItems.stream()
                        .filter(item -> isWeapon(item.getItem().getType()))
                        .collect(Collectors.toList());
                break;
            case 10: // Filter: Potions Only
                allItems = allItems.stream()
                        .filter(item -> isPotion(item.getItem().getType()))
                        .collect(Collectors.toList());
                break;
            // Uses Bukkit's own isBlock flag instead of a name match.
            case 11: // Filter: Blocks Only
                allItems = allItems.stream()
                        .filter(item -> item.getItem().getType().isBlock())
                        .collect(Collectors.toList());
                break;
        }

        // Apply sorting
        switch (sortType) {
            case 0: // Material Name (A-Z)
                // Orders by the material's enum name, not the display name, so renamed items still
                // sort by their base material.
                allItems.sort(Comparator.comparing(a -> a.getItem().getType().name()));
                break;
            case 1: // Material Name (Z-A)
                // Comparing b against a reverses the natural order; List.sort is stable, so equal
                // names keep their previous relative order.
                allItems.sort((a, b) -> b.getItem().getType().name().compareTo(a.getItem().getType().name()));
                break;
            case 2: // Price (Low to High)
                allItems.sort(Comparator.comparingDouble(AuctionItem::getPrice));
                break;
            case 3: // Price (High to Low)
                allItems.sort((a, b) -> Double.compare(b.getPrice(), a.getPrice()));
                break;
            case 4: // Time Listed (Newest First)
                // A larger start time sorts first, so the most recently listed item lands at index
                // 0 and in slot 0 of page 0.
                allItems.sort((a, b) -> Long.compare(b.getStartTime(), a.getStartTime()));
                break;
            case 5: // Time Listed (Oldest First)
                allItems.sort(Comparator.comparingLong(AuctionItem::getStartTime));
                break;
            // Filters (6-11) applied above already
        }

        return allItems;
    }

    private boolean isFood(org.bukkit.Material material) {
        // Relies on Bukkit's edible flag instead of a list of names.
        return material.isEdible();
    }

    private boolean isTool(org.bukkit.Material material) {
        String name = material.name();
        // Matching is by substring of the enum name, so any material whose name contains one of
        // these tokens is counted. Axes must end in _AXE, as WAXED blocks contain AXE.
        return name.contains("PICKAXE") || name.endsWith("_AXE") || name.contains("SHOVEL")
                || name.contains("HOE") || name.contains("FISHING_ROD")
                || name.contains("SHEARS") || name.contains("FLINT_AND_STEEL");
    }

    private boolean isArmor(org.bukkit.Material material) {
        String name = material.name();
        // Any material whose name contains one of these tokens matches; for example, both
        // DIAMOND_HELMET and TURTLE_HELMET match through HELMET.
        return name.contains("HELMET") || name.contains("CHESTPLATE") || name.contains("LEGGINGS")
                || name.contains("BOOTS") || name.contains("TURTLE_HELMET")
                || name.contains("ELYTRA");
    }

    private boolean isWeapon(org.bukkit.Material material) {
        String name = material.name();
        // The bow is matched whole, as BOWL contains BOW.
        return name.contains("SWORD") || name.equals("BOW") || name.contains("CROSSBOW")
                || name.contains("TRIDENT") || name.contains("MACE") || name.contains("SHIELD");
    }

    private boolean isPotion(org.bukkit.Material material) {
        String name = material.name();
        // Any name containing POTION counts, so splash and lingering variants are included along
        // with tipped arrows.
        return name.contains("POTION") || name.contains("TIPPED_ARROW");
    }

    private List<AuctionItem> loadItems() {
        List<AuctionItem> allItems = getSortedItems();

        // Example at 27 per page: page 1 gives start 27 and end min(54, size); with 45 listings
        // that is indices 27-44, or 18 items.
        int start = page * plugin.getConfigManager().getItemsPerPage();
        int end = Math.min(start + plugin.getConfigManager().getItemsPerPage(), allItems.size());

        // A page past the end, such as page 2 with only 45 listings, yields an empty page instead
        // of an invalid subList range.
        if (start >= allItems.size()) {
            return new ArrayList<>();
        }

        // The result is a subList view of the list built in getSortedItems.
        return allItems.subList(start, end);
    }

    private void fillBottomBorder() {
        // The configured border material name must exactly match a Material constant, since
        // Material.valueOf is used.
        ItemStack border = new ItemBuilder(org.bukkit.Material.valueOf(plugin.getConfigManager().getBorderMaterial()))
                .name(" ")
                .build();

        // Fills the whole control row first; addNavigationButtons then overwrites the button
        // slots, so this must run before it.
        for (int i = 27; i < 36; i++) {
            inventory.setItem(i, border);
        }
    }

    private void loadItemsToInventory() {
        // The slot advances with each item, so item i lands in slot i.
        int slot = 0;
        for (AuctionItem item : items) {
            // Only 27 listing slots exist; ConfigManager cuts a larger items-per-page to 27.
            if (slot >= 27)
                break;

            // The clone lets the price and seller lines be added for display while the listing's
            // own ItemStack stays unchanged.
            ItemStack displayItem = item.getItem().clone();
            ItemMeta meta = displayItem.getItemMeta();

            // The item's existing lore is kept, and the auction lines are appended below a blank
            // line.
            List<String> lore = meta.getLore() != null ? meta.getLore() : new ArrayList<>();
            lore.add("");
            lore.add(MessageUtils.colorize(plugin.getConfigManager().getLore("price")
                    .replace("{price}", plugin.getConfigManager().formatPrice(item.getPrice()))));
            lore.add(MessageUtils.colorize(plugin.getConfigManager().getLore("seller")
                    .replace("{seller}", Bukkit.getOfflinePlayer(item.getSeller()).getName())));

            // The seller sees a different hint on their own listing, and handleItemClick also
            // refuses to buy it.
            if (item.getSeller().equals(player.getUniqueId())) {
                lore.add("");
                lore.add(MessageUtils.colorize(plugin.getConfigManager().getLore("your-item")));
            } else {
                lore.add("");
                lore.add(MessageUtils.colorize(plugin.getConfigManager().getLore("buy-now")));
            }

            meta.setLore(lore);
            displayItem.setItemMeta(meta);
            inventory.setItem(slot, displayItem);

            slot++;
        }
    }

    private void addNavigationButtons() {
        // Recomputes the page count from the current listings to decide which arrows are live.
        int totalPages = getTotalPages();

        // Previous page (slot 30)
        ItemStack prevPage;
        // On the first page the previous button becomes grey dye with the same name. handleClick
        // ignores slot 30 then, because it checks page > 0 again.
        if (page > 0) {
            prevPage = new ItemBuilder(org.bukkit.Material.ARROW)
                    .name(MessageUtils.colorize(plugin.getConfigManager().getButtonName("previous-page")))
                    .build();
        } else {
            prevPage = new ItemBuilder(org.bukkit.Material.GRAY_DYE)
                    .name(MessageUtils.colorize("&7&l" + plugin.getConfigManager().getButtonName("previous-page")))
                    .build();
        }
        inventory.setItem(30, prevPage);

        // Next page (slot 32)
        ItemStack nextPage;
        // Example: with 2 pages, page 1 equals totalPages - 1, so the next button is shown grey.
        if (page < totalPages - 1) {
            nextPage = new ItemBuilder(org.bukkit.Material.ARROW)
                    .name(MessageUtils.colorize(plugin.getConfigManager().getButtonName("next-page")))
                    .build();
        } else {
            nextPage = new ItemBuilder(org.bukkit.Material.GRAY_DYE)
                    .name(MessageUtils.colorize("&7&l" + plugin.getConfigManager().getButtonName("next-page")))
                    .build();
        }
        inventory.setItem(32, nextPage);

        // My Listings (slot 27, bottom-left)
        ItemStack myListings = new ItemBuilder(org.bukkit.Material.PLAYER_HEAD)
                .name(MessageUtils.colorize(plugin.getConfigManager().getButtonName("my-listings")))
                .build();
        inventory.setItem(27, myListings);

        // History (slot 28)
        ItemStack history = new ItemBuilder(org.bukkit.Material.BOOK)
                .name(MessageUtils.colorize(plugin.getConfigManager().getButtonName("history")))
                .build();
        inventory.setItem(28, history);

        // Refresh (slot 31, bottom-middle)
        ItemStack refresh = new ItemBuilder(org.bukkit.Material.COMPASS)
                .name(MessageUtils.colorize(plugin.getConfigManager().getButtonName("refresh")))
                .build();
        inventory.setItem(31, refresh);

        // Sort (slot 35, bottom-right)
        ItemStack sort = createSortButton();
        inventory.setItem(35, sort);

        // Empty slots (29, 33, 34)
        ItemStack empty = new ItemBuilder(org.bukkit.Material.valueOf(plugin.getConfigManager().getBorderMaterial()))
                .name(" ")
                .build();
        inventory.setItem(29, empty);
        inventory.setItem(33, empty);
        inventory.setItem(34, empty);
    }

    private ItemStack createSortButton() {
        // Each template line may contain the placeholders {0} to {11}, one for each mode.
        List<String> loreTemplate = plugin.getConfigManager().getSortButtonLore();
        List<String> lore = new ArrayList<>();

        // Process each line of the lore
        for (String line : loreTemplate) {
            String processedLine = line;

            // Replace all sort option placeholders
            for (int i = 0; i <= 11; i++) {
                String placeholder = "{" + i + "}";
                // Only the placeholders present are resolved. With sortType 4, a line "{3} {4}"
                // gets getSortOption(3, false) and getSortOption(4, true), so the config can style
                // the active mode differently.
                if (processedLine.contains(placeholder)) {
                    boolean isActive = sortType == i;
                    String optionText = plugin.getConfigManager().getSortOption(i, isActive);
                    processedLine = processedLine.replace(placeholder, optionText);
                }
            }

            lore.add(MessageUtils.colorize(processedLine));
        }

        org.bukkit.Material material;
        try {
            // An unknown material name falls back to ANVIL instead of throwing.
            material = org.bukkit.Material.valueOf(plugin.getConfigManager().getSortButtonMaterial());
        } catch (IllegalArgumentException e) {
            material = org.bukkit.Material.ANVIL;
        }

        return new ItemBuilder(material)
                .name(MessageUtils.colorize(plugin.getConfigManager().getSortButtonName()))
                .lore(lore)
                .build();
    }

    public void updateContents() {
        // Redraws only slots 0-26 from a fresh query with the same page and sort mode; the control
        // row, the arrows and the title stay as built.
        items = loadItems();

        // Clear item slots
        for (int i = 0; i < 27; i++) {
            // Clearing first matters when the new result has fewer listings, since stale items
            // would otherwise stay in the trailing slots.
            inventory.setItem(i, null);
        }

        // Reload items
        loadItemsToInventory();

        // Update inventory view without closing it
        player.updateInventory();
    }

    public void handleClick(InventoryClickEvent event) {
        // Cancelling first stops every click from moving items into or out of this screen,
        // whichever branch follows.
        event.setCancelled(true);

        int slot = event.getSlot();
        boolean isRightClick = event.isRightClick();
        // The page count is recomputed at click time, so the next arrow is judged against the
        // current listings.
        int totalPages = getTotalPages();

        // Arrows on the first or last page do nothing, because the same bounds as in
        // addNavigationButtons are checked here.
        if (slot == 30 && page > 0) {
            plugin.getSoundManager().playSound(player, "page_turn");
            // A new instance is built for the new page, and its constructor reads the saved sort
            // mode again.
            new AuctionGUI(plugin, player, page - 1, searchQuery).open();
        } else if (slot == 32 && page < totalPages - 1) {
            plugin.getSoundManager().playSound(player, "page_turn");
            new AuctionGUI(plugin, player, page + 1, searchQuery).open();
        } else if (slot == 27) {
            // My Listings
            plugin.getSoundManager().playSound(player, "button_click");
            new MyListingsGUI(plugin, player, 0).open();
        } else if (slot == 28) {
            // History
            plugin.getSoundManager().playSound(player, "button_click");
            new HistoryGUI(plugin, player, 0).open();
        } else if (slot == 31) {
            // Refresh - update the auction contents without closing
            plugin.getSoundManager().playSound(player, "refresh");
            // Unlike a page turn, refresh keeps this instance and its open inventory.
            updateContents();
        } else if (slot == 35) {
            // Sort button - cycle sort type (left click) or reverse cycle (right click)
            plugin.getSoundManager().playSound(player, "sort_change");
            if (isRightClick) {
                // Adding 12 before the remainder keeps the result non-negative: from 0, (0 - 1 +
                // 12) % 12 = 11, whereas Java's -1 % 12 is -1.
                sortType = (sortType - 1 + 12) % 12; // Back (0-11)
            } else {
                // From 11, (11 + 1) % 12 wraps to 0.
                sortType = (sortType + 1) % 12; // Next (0-11)
            }
            // Saved per player so that page turns, which create new screens, keep the chosen mode.
            sortTypes.put(player.getUniqueId(), sortType);
            // Update the sort button in the inventory
            inventory.setItem(35, createSortButton());

            // Reload items with new sort
            items = loadItems();
            // Clear old items
            for (int i = 0; i < 27; i++) {
                // The page index is unchanged after a mode switch. The listing slots are cleared
                // because a filter mode can shrink the page.
                inventory.setItem(i, null);
            }
            // Load new items
            loadItemsToInventory();

            // Force update the view
            player.updateInventory();
        } else if (slot >= 0 && slot < 27 && slot < items.size()) {
            // The clicked slot is used directly as the index into items; the check slot <
            // items.size() stops clicks on empty listing slots from reaching here.
            AuctionItem item = items.get(slot);
            handleItemClick(item);
        }
    }

    private void handleItemClick(AuctionItem item) {
        // Own listings are refused here, before any confirmation screen opens.
        if (item.getSeller().equals(player.getUniqueId())) {
            plugin.getSoundManager().playSound(player, "error");
            MessageUtils.sendMessage(player, "auction.not-your-item");
            return;
        }

        plugin.getSoundManager().playSound(player, "button_click");
        // The purchase itself happens in ConfirmGUI; this only opens that screen for the chosen
        // listing.
        new ConfirmGUI(plugin, player, item).open();
    }

    public void handleClose(InventoryCloseEvent event) {
        // Removes this player's registration so the timed refresh stops touching a screen that is
        // no longer shown.
        plugin.getAuctionManager().unregisterGUI(player);
    }

    /**
     * Registers for timed refresh after opening, because opening first closes the previous
     * screen, whose handleClose unregisters the player.
     */
    public void open() {
        player.openInventory(inventory);
        plugin.getAuctionManager().registerGUI(player, this);
        plugin.getSoundManager().playSound(player, "gui_open");
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
