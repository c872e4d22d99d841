/*
 * Keeps the marketplace's live state in memory and mirrors each change to the database manager.
 * createAuction adds a listing to activeAuctions. cancelAuction, buyItem and checkExpiredAuctions
 * each take a listing out again, hand the item back or over, and record the outcome in the
 * per-player history and the database. The listing queries filter the same map and page it by the
 * configured page size for the open GUIs. updateAllGUIs redraws those GUIs at most about once a
 * second per player, and every map is a ConcurrentHashMap.
 */
package studio.talviren.auction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.talviren.OutAuction;
import studio.talviren.gui.AuctionGUI;
import studio.talviren.gui.MyListingsGUI;
import studio.talviren.utils.MessageUtils;

public class AuctionManager {
    
    private final OutAuction plugin;
    /**
     * Listings still on the market, keyed by auction id; entries leave on cancel, sale or expiry.
     */
    private final Map<UUID, AuctionItem> activeAuctions;
    /**
     * Per-player history lists, newest first when filled through addToHistory.
     */
    private final Map<UUID, List<AuctionItem>> transactionHistory;
    private final Map<UUID, AuctionGUI> openGUIs;
    private final Map<UUID, MyListingsGUI> openMyListingsGUIs;
    /**
     * Time in milliseconds of each player's last GUI redraw, shared by both GUI maps.
     */
    private final Map<UUID, Long> lastGUIRefresh;
    
    public AuctionManager(OutAuction plugin) {
        this.plugin = plugin;
        this.activeAuctions = new ConcurrentHashMap<>();
        this.transactionHistory = new ConcurrentHashMap<>();
        this.openGUIs = new ConcurrentHashMap<>();
        this.openMyListingsGUIs = new ConcurrentHashMap<>();
        this.lastGUIRefresh = new ConcurrentHashMap<>();
    }
    
    /**
     * Returns false only when the seller already has the configured maximum of active listings;
     * otherwise the listing is stored in memory and saved. duration is in seconds: 3600 gives an
     * end time 3,600,000 ms after now.
     */
    public boolean createAuction(Player seller, ItemStack item, double price, long duration) {
        if (getPlayerListings(seller.getUniqueId()).size() >= plugin.getConfigManager().getMaxListingsPerPlayer()) {
            return false;
        }
        
        UUID auctionId = UUID.randomUUID();
        long startTime = System.currentTimeMillis();
        long endTime = startTime + (duration * 1000);
        
        AuctionItem auctionItem = new AuctionItem(auctionId, seller.getUniqueId(), item, price, startTime, endTime);
        
        activeAuctions.put(auctionId, auctionItem);
        plugin.getDatabaseManager().saveAuction(auctionItem);
        
        return true;
    }
    
    /**
     * Only the seller may cancel, and only while the listing is in memory and not sold; a false
     * covers all three refusals.
     */
    public boolean cancelAuction(Player player, UUID auctionId) {
        AuctionItem item = activeAuctions.get(auctionId);
        
        if (item == null || !item.getSeller().equals(player.getUniqueId()) || item.isSold()) {
            return false;
        }
        
        // Removing the listing before giving the item back means a repeated cancel for the same id
        // finds nothing and returns false.
        activeAuctions.remove(auctionId);
        
        ItemStack returnItem = item.getItem();
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(returnItem);
        
        if (!leftover.isEmpty()) {
            player.getWorld().dropItemNaturally(player.getLocation(), returnItem);
        }
        
        // The row is deleted rather than updated, and no history entry is written for a cancel.
        plugin.getDatabaseManager().deleteAuction(auctionId);
        
        return true;
    }
    
    /**
     * Fixed-price purchase: the buyer pays first, the seller is paid second, and only then does
     * the item change hands. Bid listings, listings no longer active and the seller's own listings
     * are refused.
     */
    public boolean buyItem(Player buyer, UUID auctionId) {
        AuctionItem item = activeAuctions.get(auctionId);
        
        if (item == null || !item.isActive() || item.isBid() || item.getSeller().equals(buyer.getUniqueId())) {
            return false;
        }
        
        double price = item.getPrice();
        // The configured commission is a fraction of the price: with price 1000 and commission
        // 0.05, 50 is kept back and the seller receives 950, while the buyer still pays 1000.
        double commission = price * plugin.getConfigManager().getCommission();
        double sellerEarns = price - commission;
        
        // Nothing has changed yet when the withdrawal fails, so returning false needs no undo.
        if (!plugin.getEconomyManager().withdraw(buyer, price)) {
            return false;
        }
        
        Player seller = Bukkit.getPlayer(item.getSeller());
        String itemName = MessageUtils.formatItemName(item.getItem().getType().toString());
        int amount = item.getItem().getAmount();
        
        // Online sellers are paid and told at once. Offline sellers are credited through
        // offlineDeposit. If the seller cannot be paid, the buyer gets the money back and the
        // listing stays.
        if (seller != null && seller.isOnline()) {
            if (!plugin.getEconomyManager().deposit(seller, sellerEarns)) {
                plugin.getEconomyManager().deposit(buyer, price);
                return false;
            }
            if (amount == 1) {
                MessageUtils.sendMessage(seller, "auction.item-sold-single", 
                    "item", itemName, 
                    "price", plugin.getConfigManager().formatPrice(price));
            } else {
                MessageUtils.sendMessage(seller, "auction.item-sold", 
                    "item", itemName, 
                    "price", plugin.getConfigManager().formatPrice(price), 
                    "amount", String.valueOf(amount));
            }
        } else if (!plugin.getEconomyManager().offlineDeposit(item.getSeller(), sellerEarns)) {
            plugin.getEconomyManager().deposit(buyer, price);
            return false;
        }
        
        // The buyer must be set before addToHistory, because the SOLD record reads
        // item.getBuyer().
        item.setSold(true);
        item.setBuyer(buyer.getUniqueId());
        // Once removed, a second buyItem call for the same id finds null and fails.
        activeAuctions.remove(auctionId);
        
        HashMap<Integer, ItemStack> leftover = buyer.getInventory().addItem(item.getItem());
        
        // Whatever doesn't fit into a full inventory is dropped at the buyer's feet
        for (ItemStack rest : leftover.values()) {
            buyer.getWorld().dropItemNaturally(buyer.getLocation(), rest);
        }
        
        // Two history entries per sale, the seller's SOLD and the buyer's BOUGHT, each also
        // written to the database.
        addToHistory(item.getSeller(), item, "SOLD");
        addToHistory(buyer.getUniqueId(), item, "BOUGHT");
        
        plugin.getDatabaseManager().updateAuction(item);
        
        return true;
    }
    
    /**
     * Appends to the end of the list, unlike addToHistory, which inserts at the front, and writes
     * nothing to the database.
     */
    public void addToHistoryDirect(UUID playerId, AuctionItem item) {
        transactionHistory.computeIfAbsent(playerId, k -> new ArrayList<>()).add(item);
    }
    
    /**
     * Picks listings that AuctionItem no longer reports as active and that are not yet marked
     * expired or sold, marks each expired, drops it from the map and stores it. Only an online
     * seller gets the item back and a message here; for an offline seller the listing is still
     * marked, removed and stored.
     */
    public void checkExpiredAuctions() {
        List<AuctionItem> expired = activeAuctions.values().stream()
            .filter(item -> !item.isActive() && !item.isExpired() && !item.isSold())
            .collect(Collectors.toList());
        
        if (expired.isEmpty()) {
            return;
        }
        
        for (AuctionItem item : expired) {
            // The expired flag is set before updateAuction at the end of the loop, so the stored
            // row records it.
            item.setExpired(true);
            activeAuctions.remove(item.getId());
            
            Player seller = Bukkit.getPlayer(item.getSeller());
            if (seller != null && seller.isOnline()) {
                ItemStack returnItem = item.getItem();
                HashMap<Integer, ItemStack> leftover = seller.getInventory().addItem(returnItem);
                
                if (!leftover.isEmpty()) {
                    seller.getWorld().dropItemNaturally(seller.getLocation(), returnItem);
                }
                
                MessageUtils.sendMessage(seller, "auction.auction-expired", 
                    "item", MessageUtils.formatItemName(item.getItem().getType().toString()));
            }
            
            addToHistory(item.getSeller(), item, "EXPIRED");
            plugin.getDatabaseManager().updateAuction(item);
        }
    }
    
    public List<AuctionItem> getActiveAuctions() {
        return activeAuctions.values().stream()
            .filter(AuctionItem::isActive)
            .collect(Collectors.toList());
    }
    
    /**
     * page is zero-based: with 45 per page, page 2 skips 90 listings and returns at most the next
     * 45, in the map's iteration order.
     */
    public List<AuctionItem> getActiveAuctions(int page) {
        int itemsPerPage = plugin.getConfigManager().getItemsPerPage();
        return getActiveAuctions().stream()
            .skip((long) page * itemsPerPage)
            .limit(itemsPerPage)
            .collect(Collectors.toList());
    }
    
    public int getTotalPages() {
        // Rounds up, so 91 active listings at 45 per page give 3 pages, and no listings give 0.
        return (int) Math.ceil((double) getActiveAuctions().size() / plugin.getConfigManager().getItemsPerPage());
    }
    
    public List<AuctionItem> getPlayerListings(UUID playerId) {
        List<AuctionItem> listings = new ArrayList<>();
        for (AuctionItem item : activeAuctions.values()) {
            if (item.getSeller().equals(playerId) && item.isActive()) {
                listings.add(item);
            }
        }
        return listings;
    }
    
    /**
     * Zero-based like getActiveAuctions(int); a page past the end returns a new empty list instead
     * of failing in subList.
     */
    public List<AuctionItem> getPlayerListings(UUID playerId, int page) {
        List<AuctionItem> allListings = getPlayerListings(playerId);
        int itemsPerPage = plugin.getConfigManager().getItemsPerPage();
        int start = page * itemsPerPage;
        int end = Math.min(start + itemsPerPage, allListings.size());
        
        if (start >= allListings.size()) {
            return new ArrayList<>();
        }
        
        // subList is a view of the list just built by getPlayerListings, which nothing else holds.
        return allListings.subList(start, end);
    }
    
    public int getPlayerListingsTotalPages(UUID playerId) {
        return (int) Math.ceil((double) getPlayerListings(playerId).size() / plugin.getConfigManager().getItemsPerPage());
    }
    
    public List<AuctionItem> getTransactionHistory(UUID playerId) {
        // A player with no history gets a new empty list that is not stored in the map.
        return transactionHistory.getOrDefault(playerId, new ArrayList<>());
    }
    
    /**
     * Inserts at index 0 so the in-memory list reads newest first. The database row differs by
     * type: BOUGHT stores the seller and this player as buyer, SOLD stores this player as seller
     * with the recorded buyer, and EXPIRED stores no buyer and a price of 0. Any other type string
     * only updates memory.
     */
    private void addToHistory(UUID playerId, AuctionItem item, String type) {
        transactionHistory.computeIfAbsent(playerId, k -> new ArrayList<>()).add(0, item);
        
        if (type.equals("BOUGHT")) {
            plugin.getDatabaseManager().saveToHistory(playerId, item.getSeller(), playerId, 
                item.getItem(), item.getPrice(), "BOUGHT");
        } else if (type.equals("SOLD")) {
            plugin.getDatabaseManager().saveToHistory(playerId, playerId, item.getBuyer(), 
                item.getItem(), item.getPrice(), "SOLD");
        } else if (type.equals("EXPIRED")) {
            plugin.getDatabaseManager().saveToHistory(playerId, playerId, null, 
                item.getItem(), 0.0, "EXPIRED");
        }
    }
    
    /**
     * Stamping the time at registration delays the first redraw by updateAllGUIs until more than
     * 1000 ms later.
     */
    public void registerGUI(Player player, AuctionGUI gui) {
        openGUIs.put(player.getUniqueId(), gui);
        lastGUIRefresh.put(player.getUniqueId(), System.currentTimeMillis());
    }
    
    public void registerMyListingsGUI(Player player, MyListingsGUI gui) {
        openMyListingsGUIs.put(player.getUniqueId(), gui);
        lastGUIRefresh.put(player.getUniqueId(), System.currentTimeMillis());
    }
    
    /**
     * Clears the player from both GUI maps at once, whichever one was open.
     */
    public void unregisterGUI(Player player) {
        openGUIs.remove(player.getUniqueId());
        openMyListingsGUIs.remove(player.getUniqueId());
        lastGUIRefresh.remove(player.getUniqueId());
    }
    
    /**
     * Redraws each registered GUI whose last redraw is more than 1000 ms old. Because both maps
     * share one timestamp per player, a player listed in both is redrawn at most once per call:
     * the first loop's stamp makes the second skip them.
     */
    public void updateAllGUIs() {
        long currentTime = System.currentTimeMillis();
        
        for (Map.Entry<UUID, AuctionGUI> entry : openGUIs.entrySet()) {
            Long lastRefresh = lastGUIRefresh.get(entry.getKey());
            if (lastRefresh == null || currentTime - lastRefresh > 1000) {
                entry.getValue().updateContents();
                lastGUIRefresh.put(entry.getKey(), currentTime);
            }
        }
        
        for (Map.Entry<UUID, MyListingsGUI> entry : openMyListingsGUIs.entrySet()) {
            Long lastRefresh = lastGUIRefresh.get(entry.getKey());
            if (lastRefresh == null || currentTime - lastRefresh > 1000) {
                entry.getValue().updateContents();
                lastGUIRefresh.put(entry.getKey(), currentTime);
            }
        }
    }
    
    /**
     * Writes every listing still in memory through updateAuction; sold, cancelled and expired ones
     * are no longer in the map.
     */
    public void saveAllAuctions() {
        for (AuctionItem item : activeAuctions.values()) {
            plugin.getDatabaseManager().updateAuction(item);
        }
    }
    
    /**
     * Returns the live map itself, so changes made through it alter the manager's state.
     */
    public Map<UUID, AuctionItem> getActiveAuctionsMap() {
        return activeAuctions;
    }
}
