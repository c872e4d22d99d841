/*
 * Holds one listing. Its id, seller, item, price and times are fixed when it is built, while the
 * bid, buyer and sold/expired fields are set later by other code. isActive and getTimeLeft work
 * the state out from endTime and the wall clock, so a listing stops being active as soon as its
 * end passes, even before anything marks it expired.
 */
package studio.talviren.auction;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One listing: the item, its seller and price, and the times it runs between (epoch
 * milliseconds). Also used for history entries.
 */
public class AuctionItem {

    private final UUID id;
    private final UUID seller;
    private final ItemStack item;
    /**
     * The total for the whole stack, not a unit price: ten diamonds listed at 1000 sell for 1000.
     */
    private final double price;
    private final long startTime;
    private final long endTime;
    private boolean bid;
    private UUID buyer;
    private double currentBid;
    private UUID lastBidder;
    private boolean expired;
    private boolean sold;

    public AuctionItem(UUID id, UUID seller, ItemStack item, double price, long startTime, long endTime) {
        this.id = id;
        this.seller = seller;
        this.item = item;
        this.price = price;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Neither sold nor expired, and the end time not yet reached.
     */
    public boolean isActive() {
        // The flags are checked before the clock. Once endTime has passed the result is false even
        // while expired is still unset.
        return !sold && !expired && System.currentTimeMillis() < endTime;
    }

    /**
     * Milliseconds until the end time, never below 0.
     */
    public long getTimeLeft() {
        // With endTime 5,000 ms ahead this gives 5000. Past the end it gives 0 rather than a
        // negative number, so formatTime never gets one.
        return Math.max(0, endTime - System.currentTimeMillis());
    }

    public UUID getId() { return id; }
    public UUID getSeller() { return seller; }
    public ItemStack getItem() { return item; }
    public double getPrice() { return price; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public boolean isBid() { return bid; }
    public void setBid(boolean bid) { this.bid = bid; }
    public UUID getBuyer() { return buyer; }
    public void setBuyer(UUID buyer) { this.buyer = buyer; }
    public double getCurrentBid() { return currentBid; }
    public void setCurrentBid(double currentBid) { this.currentBid = currentBid; }
    public UUID getLastBidder() { return lastBidder; }
    public void setLastBidder(UUID lastBidder) { this.lastBidder = lastBidder; }
    public boolean isExpired() { return expired; }
    public void setExpired(boolean expired) { this.expired = expired; }
    public boolean isSold() { return sold; }
    public void setSold(boolean sold) { this.sold = sold; }
}
