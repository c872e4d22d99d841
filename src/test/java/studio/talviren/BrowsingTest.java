/*
 * Drives the /ah browser with act scripts and reads the printed inventory dumps. Each dump line is
 * a slot number and an item, with lore joined by " | ". The control row holds my listings at 27,
 * history at 28, page arrows or gray dye at 30 and 32, refresh at 31 and the sort anvil at 35.
 */
package studio.talviren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;

/**
 * The browser: listings, pages, sorting and filters, search and timed refresh.
 */
class BrowsingTest extends StandInTest {

    @Test
    void browserShowsListingsWithPriceSellerAndControls() {
        // A single listing by alice. bob sees the buy prompt and alice sees the own-listing line.
        act("join alice\njoin bob\ngive alice DIAMOND 10\nalice /ah sell 500");
        assertHas(act("bob /ah"), "inventory: Auction House (1/1)",
                "  0 DIAMOND x10 |  | Price: 500 | Seller: alice |  | Click to buy", "27 PLAYER_HEAD x1 \"MY LISTINGS\"",
                "28 BOOK x1 \"HISTORY\"", "30 GRAY_DYE", "31 COMPASS x1 \"REFRESH\"", "32 GRAY_DYE", "35 ANVIL", "sound BLOCK_CHEST_OPEN");
        assertHas(act("alice /ah"), "  0 DIAMOND x10 |  | Price: 500 | Seller: alice |  | This is your listing");

        // A click in bob's own inventory below the screen is cancelled and does not reach it
        assertTrue(server.click(server.getPlayer(Server.uuidOf("bob")), 36, false).isCancelled());
        // Slot 28 leads to the history screen.
        assertHas(act("click bob 28"), "inventory: History (1/1)");
    }

    @Test
    void pagesTurnAndRefreshShowsNewListings() {
        // Creates 27 listings, five per seller from s0 to s5, the most a seller can hold in
        // TradingTest. A player joins only at the first of each five.
        for (int i = 0; i < 27; i++) {
            act((i % 5 == 0 ? "join s" + i / 5 + "\n" : "") + "give s" + i / 5 + " STONE\ns" + i / 5 + " /ah sell " + (100 + i));
        }
        // 27 listings fill slots 0 to 26 exactly, so there is no next page and slot 32 is dye.
        assertHas(act("join viewer\nviewer /ah"), "Auction House (1/1)", "26 STONE", "32 GRAY_DYE");

        // The 28th listing is the newest, so the refresh at 31 puts it at slot 0.
        act("give s5 DIAMOND\ns5 /ah sell 999\nclick viewer 31");
        assertHas(act("view viewer"), "  0 DIAMOND x1 |  | Price: 999");
        // Reopening works out the pages again: 28 listings make 2 pages of 27.
        assertHas(act("viewer /ah"), "Auction House (1/2)", "30 GRAY_DYE", "32 ARROW");
        // Page 2 holds only the 28th, the oldest stone.
        String second = act("click viewer 32");
        assertHas(second, "Auction House (2/2)", "  0 STONE", "30 ARROW", "32 GRAY_DYE", "sound ITEM_BOOK_PAGE_TURN");
        assertFalse(second.contains("  1 STONE"), second);
        assertHas(act("click viewer 30"), "Auction House (1/2)");
    }

    @Test
    void sortButtonStepsForwardOnLeftAndBackOnRightClick() {
        // Listed in this order, so BREAD is the oldest and STONE the newest
        String[] listings = {"BREAD 100", "DIAMOND_PICKAXE 600", "IRON_CHESTPLATE 300", "BOW 500", "POTION 200", "STONE 400"};
        // alice lists the first three and carol the last three.
        act("join alice\njoin carol\njoin bob");
        for (int i = 0; i < listings.length; i++) {
            String seller = i < 3 ? "alice" : "carol";
            String[] listing = listings[i].split(" ");
            // The wait gives each listing its own start time, so newest and oldest are well
            // defined.
            act("give " + seller + " " + listing[0] + "\n" + seller + " /ah sell " + listing[1] + "\nwait 0.05");
        }
        assertHas(act("bob /ah"), "  0 STONE");
        // Left clicks from newest first: oldest, the six filters (alone on screen), name A-Z and
        // Z-A, price low and high, and newest again.
        String[] afterLeft = {"BREAD", "BREAD!", "DIAMOND_PICKAXE!", "IRON_CHESTPLATE!", "BOW!", "POTION!", "STONE!",
            "BOW", "STONE", "BREAD", "DIAMOND_PICKAXE", "STONE"};
        // By display name, A-Z starts with Bow and Z-A with Stone. By price, low starts with Bread
        // at 100 and high with Diamond Pickaxe at 600.
        for (String first : afterLeft) {
            assertFirst(act("click bob 35\nview bob"), first);
        }
        // Right clicks go back, and from name A-Z wrap round to the blocks filter
        String[] afterRight = {"DIAMOND_PICKAXE", "BREAD", "STONE", "BOW", "STONE!"};
        // From newest, right clicks go to price high, price low, Z-A and A-Z, then wrap to the
        // last filter.
        for (String first : afterRight) {
            assertFirst(act("click bob 35 right\nview bob"), first);
        }
        // Bob's choice is his own: carol still sees newest first
        assertFirst(act("carol /ah"), "STONE");
        // Five left clicks from the blocks filter pass through A-Z, Z-A, low and high, then return
        // to newest.
        assertFirst(act("click bob 35\nclick bob 35\nclick bob 35\nclick bob 35\nclick bob 35\nview bob"), "STONE");
    }

    /** The first listing on screen; with "!", also the only one. */
    private static void assertFirst(String view, String first) {
        // The trailing space stops a shorter material matching the start of a longer one.
        assertHas(view, "  0 " + first.replace("!", "") + " ");
        assertEquals(first.endsWith("!"), !view.contains("  1 "), view);
    }

    @Test
    void searchMatchesMaterialDisplayNameAndAlias() {
        // The sword carries the display name Excalibur. Cooked beef is reached through the alias
        // "steak".
        act("join alice\ngive alice DIAMOND_SWORD 1 Excalibur\nalice /ah sell 500\ngive alice COOKED_BEEF 8\n"
                + "alice /ah sell 200\ngive alice STONE\nalice /ah sell 100");
        String[][] searches = {{"diamond", "DIAMOND_SWORD"}, {"EXCAL", "DIAMOND_SWORD"}, {"steak", "COOKED_BEEF"},
            {"juicy steak please", "COOKED_BEEF"}};
        for (String[] search : searches) {
            String found = act("alice /ah search " + search[0]);
            assertHas(found, "inventory: Search: " + search[0] + " (1/1)", "  0 " + search[1]);
            assertFalse(found.contains("  1 "), found);
        }
        // An empty result leaves slot 0 unlisted.
        assertFalse(act("alice /ah search gravel").contains("  0 "));
        assertHas(act("alice /ah search"), "Usage: /ah search <query>");
    }

    @Test
    void openBrowserAndMyListingsRefreshThemselves() {
        // alice's stone runs for 4 seconds. Clicking 31 from My Listings leaves the browser open
        // on her screen before bob lists an emerald.
        act("join alice\njoin bob\ngive alice STONE\nalice /ah sell 200 4\nalice /ah my\nclick alice 31\n"
                + "give bob EMERALD\nbob /ah sell 150");
        // The emerald appears with no action by alice, so the open browser refreshed itself.
        assertHas(act("wait 2.5\nview alice"), "  0 EMERALD x1");
        assertHas(act("click alice 27"), "My Listings (1/1)", "  0 STONE");
        // At 6 seconds in, the stone has expired. The open My Listings refreshes without it, and
        // alice gets the returned-item message.
        String later = act("wait 3.5\nview alice");
        assertHas(later, "[alice] [Auction] Your listing of Stone expired and was returned.", "inventory: My Listings");
        assertFalse(later.contains("  0 STONE"), later);
    }
}
