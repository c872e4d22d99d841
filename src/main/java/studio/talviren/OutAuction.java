/*
 * Starts the auction plugin and holds its managers for the rest of the code. onEnable saves the
 * default config and looks up a Vault Economy registration. When one is found it builds the
 * managers in a fixed order, wires /ah and the listeners, schedules the expiry check and the
 * screen refresh, and prunes old history. Other classes reach the managers through the static
 * getInstance and the getters. onDisable saves the auctions and closes the database connection,
 * but only for managers that were built.
 */
package studio.talviren;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import studio.talviren.auction.AuctionManager;
import studio.talviren.commands.AuctionCommand;
import studio.talviren.commands.CommandTabCompleter;
import studio.talviren.config.ConfigManager;
import studio.talviren.database.DatabaseManager;
import studio.talviren.economy.EconomyManager;
import studio.talviren.listeners.AuctionListeners;
import studio.talviren.utils.SearchManager;
import studio.talviren.utils.SoundManager;

/**
 * The plugin's start. Without a Vault economy the plugin disables itself.
 */
public class OutAuction extends JavaPlugin {

    /**
     * Set first in onEnable, before any manager exists, so code holding no plugin reference, such
     * as MessageUtils, can reach the managers.
     */
    private static OutAuction instance;

    private ConfigManager configManager;
    private AuctionManager auctionManager;
    private DatabaseManager databaseManager;
    private EconomyManager economyManager;
    private SoundManager soundManager;
    private SearchManager searchManager;

    @Override
    public void onEnable() {
        instance = this;
        // Runs before the economy check, so config.yml is written even on a start that then
        // disables itself. PluginTest shows that auction.db is not created in that case.
        saveDefaultConfig();

        RegisteredServiceProvider<Economy> economy = getServer().getServicesManager().getRegistration(Economy.class);
        // Returning here leaves every manager field null, and onDisable relies on that.
        if (economy == null) {
            getLogger().severe("No Vault economy found, disabling the plugin!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Comes first because the SoundManager constructor reads sounds.enabled through
        // getConfigManager.
        configManager = new ConfigManager(this);
        // The auction manager must exist before the database manager's loaded rows reach the
        // main thread.
        auctionManager = new AuctionManager(this);
        databaseManager = new DatabaseManager(this);
        economyManager = new EconomyManager(this, economy.getProvider());
        // Reads sounds.enabled only here and on reload. A changed config takes effect after a
        // restart or a reload.
        soundManager = new SoundManager(this);
        searchManager = new SearchManager(this);

        PluginCommand command = getCommand("ah");
        command.setExecutor(new AuctionCommand(this));
        command.setTabCompleter(new CommandTabCompleter());
        getServer().getPluginManager().registerEvents(new AuctionListeners(this), this);

        // Expiry is checked every second (20 ticks); open screens refresh every
        // gui.update-interval ticks.
        getServer().getScheduler().runTaskTimer(this, auctionManager::checkExpiredAuctions, 20L, 20L);
        // The value counts server ticks and serves as both the first delay and the period.
        long updateInterval = configManager.getUpdateInterval();
        getServer().getScheduler().runTaskTimer(this, auctionManager::updateAllGUIs, updateInterval, updateInterval);

        // Runs only at start. In PluginTest's restart case, a history row 31 days old is gone
        // after start, while the fresh rows stay.
        databaseManager.cleanupOldHistory(configManager.getKeepHistoryDays());
    }

    @Override
    public void onDisable() {
        // Both are null when the plugin disabled itself at start.
        if (auctionManager != null) {
            // This save is what lets listings come back after a restart.
            auctionManager.saveAllAuctions();
        }
        if (databaseManager != null) {
            databaseManager.closeConnection();
        }
    }

    public static OutAuction getInstance() { return instance; }

    public ConfigManager getConfigManager() { return configManager; }
    public AuctionManager getAuctionManager() { return auctionManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public EconomyManager getEconomyManager() { return economyManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public SearchManager getSearchManager() { return searchManager; }
}
