/*
 * Checks the plugin as a whole: files on enable, disabling without an economy, data kept across a
 * restart, command guards, reload, tab completion and sound switching. Each test begins on a fresh
 * folder. A stop and start inside one test keeps that folder, so config.yml and auction.db carry
 * over.
 */
package studio.talviren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Start, restart, permissions, reload, tab completion and sounds.
 */
class PluginTest extends StandInTest {

    @Test
    void enablingWritesItsFilesAndDisablesWithoutEconomy() throws Exception {
        // All three files exist after an ordinary start.
        assertTrue(data("config.yml").isFile() && data("search.yml").isFile() && data("auction.db").isFile());

        File other = new File(dir, "other");
        // A second server on its own folder, with every service removed so no economy is found.
        StandInServer noEconomy = new StandInServer(other, line -> { });
        noEconomy.getServicesManager().unregisterAll();
        JavaPlugin plugin = noEconomy.enable(getClass().getClassLoader());
        assertFalse(plugin.isEnabled());
        assertFalse(new File(other, "plugins/OutAuction/auction.db").exists());
    }

    @Test
    void restartKeepsListingsAndHistoryAndDropsOldHistory() throws Exception {
        // Under newest first, the earlier diamond sits at slot 1, so bob's clicks buy it and leave
        // the Rock stone listed.
        act("join alice\njoin bob\nmoney bob 1000\ngive alice DIAMOND 2\nalice /ah sell 300\nwait 0.05\n"
                + "give alice STONE 1 Rock\nalice /ah sell 150\nbob /ah\nclick bob 1\nclick bob 0\nwait 0.3");
        stop();
        // Written while stopped, so the start that follows has this 31-day-old row to prune.
        insertHistory("alice", 1, System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        start();
        // The wait lets the loaded listings arrive. The stone keeps its display name.
        assertHas(act("wait 0.5\njoin carol\ncarol /ah"), "  0 STONE x1 \"Rock\" |  | Price: 150 | Seller: alice");
        assertHas(act("join alice\nalice /ah history"), "  0 DIAMOND x2 | SOLD |  | Price: 300 | Amount: 2");
        assertHas(act("join bob\nbob /ah history"), "  0 DIAMOND x2 | BOUGHT");
        // Only alice's SOLD row and bob's BOUGHT row are left.
        assertEquals(2, rows("history"));
    }

    @Test
    void guardsRefuseConsoleMissingPermissionAndUnknownSubcommand() {
        assertHas(act("console /ah"), "[console] [Auction] Only players can use this command.");
        // Taking away outauction.use refuses /ah before any screen opens.
        String refused = act("join bob\nperm bob outauction.use false\nbob /ah");
        assertHas(refused, "[bob] [Auction] You do not have permission to do that.", "sound ENTITY_VILLAGER_NO");
        assertFalse(refused.contains("inventory:"), refused);
        assertHas(act("join alice\nalice /ah bid"), "[alice] [Auction] Unknown subcommand.");
    }

    @Test
    void reloadNeedsAdminAndAppliesTheChangedConfig() throws Exception {
        act("join alice\ngive alice DIAMOND");
        assertHas(act("alice /ah reload"), "You do not have permission to do that.");
        // Changed only in the file, so it counts only after the admin reload.
        editConfig("min-price: 100.0", "min-price: 10.0");
        assertHas(act("op alice\nalice /ah reload"), "Configuration reloaded.", "sound BLOCK_NOTE_BLOCK_PLING");
        assertHas(act("alice /ah sell 50"), "Listed Diamond for 50.");
    }

    @Test
    void tabCompletesSubcommandsPricesTimesAndOwnListingIds() {
        act("join alice\njoin bob\ngive alice DIAMOND\nalice /ah sell 500\ngive bob STONE\nbob /ah sell 500");
        assertHas(act("tab alice /ah s"), "tab: sell search");
        // With nothing typed, every subcommand is offered in this order.
        assertHas(act("tab alice /ah "), "tab: my history sell cancel search reload");
        assertHas(act("tab alice /ah sell "), "tab: 100 500 1000 5000 10000");
        // Times in seconds: an hour, a day, two days and a week.
        assertHas(act("tab alice /ah sell 100 "), "tab: 3600 86400 172800 604800");
        // Only alice's own listing id is offered, although bob has one too.
        String id = act("tab alice /ah cancel ").replaceAll("(?s).*tab: ", "");
        assertTrue(id.matches("[0-9a-f-]{36}"), id);
        assertHas(act("alice /ah cancel " + id), "[alice] [Auction] Item was removed from the auction house.");
    }

    @Test
    void actionsPlayTheirSoundUnlessSoundsAreOff() throws Exception {
        assertHas(act("join alice\nalice /ah my"), "[alice] sound UI_BUTTON_CLICK", "[alice] sound BLOCK_CHEST_OPEN");
        stop();
        // Changed while stopped, so the next start reads sounds.enabled as false.
        editConfig("sounds:\n  enabled: true", "sounds:\n  enabled: false");
        start();
        // Neither the screen nor the refusal of an unknown subcommand plays anything.
        assertFalse(act("join bob\nbob /ah my\nbob /ah bid").contains("sound"));
    }
}
