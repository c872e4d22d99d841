/*
 * Exercises the money side. The covered behaviour is listing from the main hand with price checks,
 * buying through the confirm screen and the commission kept from the seller. It also covers paying
 * the buyer back when a deposit fails, cancelling, expiry and paged history. Balances are set with
 * "money" and printed by "inv".
 */
package studio.talviren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;

import standin.MemoryEconomy;

/**
 * Selling, buying, cancelling, expiry and history.
 */
class TradingTest extends StandInTest {

    @Test
    void sellListsTheItemInHandAndFormatsThePrice() {
        act("join alice\ngive alice DIAMOND 3");
        // After each refusal the three diamonds are still in slot 0. A time of 0 is refused with
        // the usage line, and NaN with the price range.
        String[][] refusals = {
            {"alice /ah sell", "Usage: /ah sell <total_price> [time]"},
            {"alice /ah sell 500 0", "Usage: /ah sell <total_price> [time]"},
            {"alice /ah sell 500 soon", "The price must be a number from 100 to 9999999999."},
            {"alice /ah sell 99", "The price must be a number from 100 to 9999999999."},
            {"alice /ah sell 10000000000", "The price must be a number from 100 to 9999999999."},
            {"alice /ah sell NaN", "The price must be a number from 100 to 9999999999."},
        };
        for (String[] refusal : refusals) {
            assertHas(act(refusal[0] + "\ninv alice"), refusal[1], "sound BLOCK_NOTE_BLOCK_BASS", "  0 DIAMOND x3");
        }
        // A material that cannot be sold stays in hand.
        assertHas(act("give alice BEDROCK\nalice /ah sell 500\ninv alice"), "cannot be sold", "  0 BEDROCK x1");

        // Whole prices print without decimals, others with up to two and no trailing zeros
        String[][] listings = {{"100.5", "100.5"}, {"100.999", "101"}, {"1234.567", "1234.57"}, {"150.10", "150.1"}};
        // 100.999 rounds up to 101 and 1234.567 to 1234.57.
        for (String[] listing : listings) {
            assertHas(act("give alice DIAMOND 3\nalice /ah sell " + listing[0]), "Listed 3x Diamond for " + listing[1] + ".");
        }
        String single = act("give alice DIAMOND_SWORD\nalice /ah sell 1000\ninv alice");
        assertHas(single, "[alice] [Auction] Listed Diamond Sword for 1000.", "sound ENTITY_EXPERIENCE_ORB_PICKUP");
        assertFalse(single.contains("  0 DIAMOND_SWORD"), single);
        assertHas(act("alice /ah sell 500"), "Hold the item you want to sell in your main hand.");
        // Four diamond listings plus the sword make five, so this sixth is refused and the emerald
        // stays in hand.
        assertHas(act("give alice EMERALD\nalice /ah sell 500\ninv alice"), "maximum number of listings", "  0 EMERALD x1");
    }

    @Test
    void buyingPaysTheSellerLessCommissionAndHandsOverTheItem() {
        act("join alice\njoin bob\nmoney bob 5000\ngive alice DIAMOND 10\nalice /ah sell 1000\nbob /ah");
        assertHas(act("click bob 0"), "inventory: Confirm Purchase",
                "13 DIAMOND x10 |  | Seller: alice | Price: 1000 | ✓ You can afford this (Balance: 5000)");
        assertHas(act("click bob 0"), "[alice] [Auction] Your 10x Diamond sold for 1000.",
                "[bob] [Auction] You bought 10x Diamond for 1000.");
        // bob pays 1000 from 5000, leaving 4000. alice gets 950, which is 1000 less 50, a 5% cut.
        assertHas(act("inv bob\ninv alice"), "[bob] balance 4000.00", "  0 DIAMOND x10", "[alice] balance 950.00");
        assertHas(act("alice /ah history"), "0 DIAMOND x10 | SOLD |  | Price: 1000 | Amount: 10");
        assertHas(act("bob /ah history"), "0 DIAMOND x10 | BOUGHT |  | Price: 1000 | Amount: 10");

        // An offline seller is credited too
        act("give alice STONE\nalice /ah sell 200\nquit alice\nbob /ah\nclick bob 0\nclick bob 0");
        // The offline sale of 200 adds 190 to alice, making 1140, and leaves bob 3800.
        assertHas(act("inv alice\ninv bob"), "[alice] balance 1140.00", "[bob] balance 3800.00", "STONE x1");
    }

    @Test
    void aSellerWhoseAccountRefusesDepositsLeavesTheBuyerPaidBack() throws Exception {
        // An economy that turns down every deposit to alice and handles other players as normal.
        MemoryEconomy economy = new MemoryEconomy() {
            @Override
            public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
                boolean refused = player.getUniqueId().equals(Server.uuidOf("alice"));
                return refused ? new EconomyResponse(false) : super.depositPlayer(player, amount);
            }
        };
        // The same server object is enabled again, now with the changed economy registered.
        stop();
        server.getServicesManager().register(Economy.class, economy);
        server.enable(getClass().getClassLoader());
        economy.setBalance(Server.uuidOf("bob"), 5000);
        act("join alice\njoin bob\ngive alice DIAMOND\nalice /ah sell 1000");
        // The online round runs first and the offline round after alice quits. Both times the
        // listing stays and bob is back at 5000.
        for (String seller : new String[] {"online", "offline"}) {
            assertHas(act("bob /ah\nclick bob 0\nclick bob 0\nbob /ah"), "That listing was not found.",
                    "  0 DIAMOND x1 |  | Price: 1000 | Seller: alice");
            assertEquals(5000, economy.getBalance(server.getPlayer(Server.uuidOf("bob"))), seller);
            act("quit alice");
        }
    }

    @Test
    void purchaseIsRefusedWithoutMoneyForOwnOrGoneListingsAndCanBeCancelled() {
        act("join alice\njoin bob\nmoney bob 50\ngive alice DIAMOND\nalice /ah sell 1000\nbob /ah\nclick bob 0");
        // bob has 50 and the price is 1000, so nothing moves.
        String poor = act("click bob 9\ninv bob");
        assertHas(poor, "You need 1000 but have only 50.", "sound ENTITY_VILLAGER_NO", "balance 50.00");
        assertFalse(poor.contains("DIAMOND"), poor);
        // Slot 8 on the confirm screen returns to the browser.
        assertHas(act("click bob 8"), "inventory: Auction House");

        String own = act("alice /ah\nclick alice 0");
        assertHas(own, "[alice] [Auction] This is your own listing, or not yours to cancel.");
        assertFalse(own.contains("Confirm Purchase"), own);

        // bob's confirm screen is already open when alice cancels, so his confirm click finds no
        // listing and takes no money.
        act("money bob 5000\nclick bob 0\nalice /ah my\nclick alice 0");
        assertHas(act("click bob 0\ninv bob"), "That listing was not found.", "balance 5000.00");
    }

    @Test
    void myListingsShowTimeLeftAndCancelOnClick() throws Exception {
        // 7200 seconds less 0.05 leaves 7,199,950 ms. formatTime turns that into 7199 seconds,
        // which is 1 hour and 59 minutes.
        act("join alice\ngive alice DIAMOND 2\nalice /ah sell 500 7200\nwait 0.05");
        assertHas(act("alice /ah my"), "My Listings (1/1)",
                "0 DIAMOND x2 |  | Price: 500 | Amount: 2 | Time left: 1h 59m |  | 🗑 CLICK TO CANCEL");
        assertHas(act("click alice 0"), "[alice] [Auction] Diamond was removed from the auction house.");
        assertFalse(act("view alice").contains("DIAMOND"));
        assertHas(act("inv alice"), "  0 DIAMOND x2");
        assertHas(act("click alice 31"), "inventory: Auction House (1/1)");

        // A listing cancelled just after it was saved leaves no row in auction.db
        for (int i = 0; i < 100; i++) {
            // Each round lists a diamond and cancels it straight away, 100 times.
            act("give alice DIAMOND\nalice /ah sell 500\nalice /ah my\nclick alice 0");
        }
        // The wait gives pending database work time to finish before the count.
        act("wait 0.5");
        assertEquals(0, rows("auctions"));
    }

    @Test
    void cancelByIdReturnsOnlyOnesOwnListing() {
        act("join alice\njoin bob\ngive alice DIAMOND 4\nalice /ah sell 500");
        String id = act("tab alice /ah cancel ").replaceAll("(?s).*tab: ", "");
        String refused = "This is your own listing, or not yours to cancel.";
        // Another player's id gets the same refusal as an id that matches no listing.
        assertHas(act("bob /ah cancel " + id), refused);
        assertHas(act("alice /ah cancel " + UUID.randomUUID()), refused);
        // A malformed id gives "not found" instead.
        assertHas(act("alice /ah cancel 12345678..."), "That listing was not found.");
        assertHas(act("alice /ah cancel " + id + "\ninv alice"), "Item was removed", "  0 DIAMOND x4");
        // Once cancelled, the id matches nothing.
        assertHas(act("alice /ah cancel " + id), refused);
    }

    @Test
    void expiredListingGoesBackToItsOnlineSeller() {
        // With a 1-second time, the 20-tick expiry check catches it within the 2-second wait.
        act("join alice\ngive alice EMERALD 3\nalice /ah sell 300 1");
        assertHas(act("wait 2"), "[alice] [Auction] Your listing of Emerald expired and was returned.");
        assertHas(act("inv alice\nalice /ah history"), "  0 EMERALD x3", "0 EMERALD x3 | EXPIRED");
        assertFalse(act("alice /ah").contains("EMERALD"));
    }

    @Test
    void historyListsBoughtSoldAndExpiredByPage() throws Exception {
        // bob buys the diamond at slot 1, since the stone is newer. The stone's 1 second runs out
        // during the wait.
        act("join alice\njoin bob\nmoney bob 1000\ngive alice DIAMOND 2\nalice /ah sell 300\nwait 0.1\n"
                + "give alice STONE 5\nalice /ah sell 200 1\nbob /ah\nclick bob 1\nclick bob 0\nwait 2.5");
        // Newest first: the later expiry comes before the sale.
        assertHas(act("alice /ah history"), "History (1/1)", "0 STONE x5 | EXPIRED |  | Price: 200 | Amount: 5",
                "1 DIAMOND x2 | SOLD |  | Price: 300 | Amount: 2");
        assertHas(act("bob /ah history"), "0 DIAMOND x2 | BOUGHT |  | Price: 300 | Amount: 2");
        // Page 0 shows the first page.
        assertHas(act("bob /ah history 0"), "History (1/1)", "0 DIAMOND x2 | BOUGHT");

        // 27 older rows make a second page: an arrow forward on the first, back on the second
        stop();
        // The coal rows are older than alice's 2 real rows, making 29. Page one holds 27, so page
        // two gets the last 2 coal.
        insertHistory("alice", 27, System.currentTimeMillis() - 60000);
        start();
        String first = act("wait 0.3\njoin alice\nalice /ah history");
        // The forward arrow sits at 35 on the first page and the back arrow at 27 on the second.
        assertHas(first, "History (1/2)", "35 ARROW");
        assertFalse(first.contains("27 ARROW"), first);
        String second = act("alice /ah history 2");
        assertHas(second, "History (2/2)", "0 COAL", "1 COAL", "27 ARROW");
        assertFalse(second.contains("  2 COAL") || second.contains("35 ARROW"), second);
        assertHas(act("click alice 27"), "History (1/2)");
    }
}
