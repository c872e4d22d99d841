/*
 * Reads the plugin's configuration into typed fields when constructed and again on reload, and
 * hands those cached values out through getters. Text lookups such as messages, GUI titles, button
 * names, lore, sounds and sort options instead read the live configuration on every call and fall
 * back to built-in defaults. The config reference and the cached fields are replaced together, so
 * a reload changes both kinds of lookup at once. Price formatting for display is kept here as
 * well.
 */
package studio.talviren.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

import studio.talviren.OutAuction;

/**
 * ConfigManager - Handles loading and providing access to plugin configuration
 */
public class ConfigManager {

    /**
     * Owner of the configuration file; reload asks it to reread the file and then takes the new
     * configuration object from it.
     */
    private final OutAuction plugin;

    /**
     * Must be fetched again after the plugin reloads its config, because Bukkit replaces the
     * configuration object and an old reference would keep the stale values.
     */
    private FileConfiguration config;

    // Config values
    private long defaultDuration;
    private int maxListingsPerPlayer;
    private double commission;
    private double minPrice;
    private double maxPrice;
    private boolean allowBidding;
    private boolean allowDirectBuy;

    private boolean sellEntireStack;

    // Notifications
    private boolean notifyOnSell;
    private boolean notifyOnExpire;
    private boolean notifyOutbid;

    private int updateInterval;
    private String borderMaterial;
    private List<Integer> confirmSlots;
    private List<Integer> cancelSlots;
    private List<Integer> borderSlots;
    private int itemSlot;
    private int itemsPerPage;
    private int maxHistoryPages;
    private int keepHistoryDays;

    // Auto-vacuum setting
    private boolean autoVacuum;

    private boolean soundsEnabled;
    private String pluginPrefix;
    /**
     * Holds only names that matched a Material constant; it is rebuilt from scratch on each load.
     */
    private Set<Material> blacklistedItems;

    /**
     * Loads at once, so every getter returns a parsed value as soon as construction finishes.
     */
    public ConfigManager(OutAuction plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        loadConfig();
    }

    /**
     * Each lookup supplies its own default, so a missing key never leaves a field unset, except
     * the slot lists, which have no default.
     */
    private void loadConfig() {
        // Load database settings
        this.keepHistoryDays = config.getInt("database.sqlite.keep-history-days", 30);
        this.autoVacuum = config.getBoolean("database.sqlite.auto-vacuum", true);

        // Auction settings
        this.defaultDuration = config.getLong("auction.default-duration", 108600L);
        this.maxListingsPerPlayer = config.getInt("auction.max-listings-per-player", 5);
        this.commission = config.getDouble("auction.commission", 0.05);
        this.minPrice = config.getDouble("auction.min-price", 100.0);
        // The default is beyond the int range, which is one reason prices are kept as doubles.
        this.maxPrice = config.getDouble("auction.max-price", 9999999999.0);
        this.allowBidding = config.getBoolean("auction.allow-bidding", false);
        this.allowDirectBuy = config.getBoolean("auction.allow-direct-buy", true);

        // Stack selling option in config (enabled by default)
        this.sellEntireStack = config.getBoolean("auction.sell-entire-stack", true);

        // Notifications
        this.notifyOnSell = config.getBoolean("notifications.notify-on-sell", true);
        this.notifyOnExpire = config.getBoolean("notifications.notify-on-expire", true);
        this.notifyOutbid = config.getBoolean("notifications.notify-outbid", true);

        // GUI settings
        this.updateInterval = config.getInt("gui.update-interval", 400);
        this.borderMaterial = config.getString("gui.border-material", "BLACK_STAINED_GLASS_PANE");
        // A missing key gives an empty list rather than null, so callers receive no slots instead
        // of a failure.
        this.confirmSlots = config.getIntegerList("gui.confirm.confirm-slots");
        this.cancelSlots = config.getIntegerList("gui.confirm.cancel-slots");
        this.borderSlots = config.getIntegerList("gui.confirm.border-slots");
        this.itemSlot = config.getInt("gui.confirm.item-slot", 13);

        // Pagination
        // The screens have 27 slots for entries, so a larger page size is cut to 27.
        this.itemsPerPage = Math.min(27, config.getInt("pagination.items-per-page", 27));
        this.maxHistoryPages = config.getInt("pagination.max-history-pages", 12);

        // Sounds
        this.soundsEnabled = config.getBoolean("sounds.enabled", true);

        // Plugin prefix
        this.pluginPrefix = config.getString("plugin-prefix", "&f[&6Auction&f] ");

        // Blacklisted items
        List<String> blacklist = config.getStringList("items.blacklist");
        // A new set on each load means names removed from the file stop being blacklisted after a
        // reload.
        this.blacklistedItems = new HashSet<>();
        for (String itemName : blacklist) {
            // A name that is not a Material constant makes valueOf throw, and it is skipped, so a
            // typo blocks nothing and reports nothing.
            try {
                Material material = Material.valueOf(itemName.toUpperCase());
                blacklistedItems.add(material);
            } catch (IllegalArgumentException e) {
                // Ignore invalid material names
            }
        }
    }

    /**
     * Order matters: the file is reread first, then the fresh object is taken, then the fields are
     * parsed from it.
     */
    public void reload() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        loadConfig();
    }

    /**
     * Format a price: whole numbers without decimals, otherwise up to two decimals without trailing zeros
     */
    public String formatPrice(double price) {
        // The cast drops any fraction, so the two sides are equal only for whole values: 150.0
        // prints as "150", while 150.5 goes on to the decimal branch.
        if (price == (long) price) {
            return String.format("%d", (long) price);
        }

        // Locale.ROOT fixes the decimal separator as a dot, which the regex below relies on.
        String formatted = String.format(Locale.ROOT, "%.2f", price);
        // Strips trailing zeros and then the dot if nothing remains after it: "12.50" becomes
        // "12.5", and 12.999 rounds to "13.00", which becomes "13".
        formatted = formatted.replaceAll("\\.?0*$", "");
        return formatted;
    }

    /**
     * Get prefixed message with {key} placeholder replacements given as key/value pairs
     */
    public String getMessage(String path, String... replacements) {
        String message = config.getString("messages." + path);

        if (message == null) {
            // A missing key yields visible text naming the path instead of null, so callers can
            // always send the result.
            return pluginPrefix + "&cMessage not found: " + path;
        }

        String result = pluginPrefix + message;

        // Handle replacements
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                result = result.replace("{" + replacements[i] + "}", replacements[i + 1]);
            }
        }

        return result;
    }

    // Helper methods for GUI
    public String getGuiTitle(String path) {
        // With no configured title, the path itself is shown bold gray in upper case, e.g. "main"
        // becomes "&7&lMAIN".
        return config.getString("gui.titles." + path, "&7&l" + path.toUpperCase());
    }

    public String getButtonName(String path) {
        // Hyphens become spaces in the fallback, so "next-page" becomes "&7&lNEXT PAGE".
        return config.getString("gui.buttons." + path, "&7&l" + path.replace("-", " ").toUpperCase());
    }

    public String getLore(String path) {
        return config.getString("gui.lore." + path, "&7" + path);
    }

    public String getHistoryType(String path) {
        return config.getString("gui.history.type." + path, "&7&l" + path.toUpperCase());
    }

    /**
     * Get sound string (not a Sound object)
     */
    public String getSound(String path) {
        // Returned as unparsed text; the default holds a sound name followed by two numbers,
        // separated by commas.
        return config.getString("sounds." + path, "UI_BUTTON_CLICK, 0.5, 1.0");
    }

    /**
     * Get plugin prefix
     */
    public String getPluginPrefix() {
        return pluginPrefix;
    }

    public String getSortButtonMaterial() {
        return config.getString("sorting.button.material", "ANVIL");
    }

    public String getSortButtonName() {
        return config.getString("sorting.button.name", "&6⚡ ꜱᴏʀᴛ ⚡");
    }

    public List<String> getSortButtonLore() {
        List<String> lore = config.getStringList("sorting.button.lore");
        // An absent key also gives an empty list, so this one check covers both a missing and an
        // empty entry.
        if (lore.isEmpty()) {
            // Default lore if not in config
            lore = Arrays.asList(
                    "&7", "{0}", "{1}", "{2}", "{3}", "{4}", "{5}", "{6}", "{7}", "{8}", "{9}", "{10}", "{11}",
                    "&7",
                    "&e↓ ʟᴍʙ | ↑ ʀᴍʙ"
            );
        }
        return lore;
    }

    public String getSortOption(int sortType, boolean isActive) {
        // For example, type 3 while active gives "3_active", looked up under
        // "sorting.options.3_active".
        String key = sortType + "_" + (isActive ? "active" : "inactive");

        // Default values
        String defaultValue;
        switch(sortType) {
            case 0: // NAME_AZ
                defaultValue = isActive ? "&a▪ &a ɴᴀᴍᴇ (ᴀ-ᴢ)" : "&7▪ &7 ɴᴀᴍᴇ (ᴀ-ᴢ)";
                break;
            case 1: // NAME_ZA
                defaultValue = isActive ? "&a▪ &a ɴᴀᴍᴇ (ᴢ-ᴀ)" : "&7▪ &7 ɴᴀᴍᴇ (ᴢ-ᴀ)";
                break;
            case 2: // LOW_PRICE
                defaultValue = isActive ? "&a▪ &a ʟᴏᴡ ᴘʀɪᴄᴇ" : "&7▪ &7 ʟᴏᴡ ᴘʀɪᴄᴇ";
                break;
            case 3: // HIGH_PRICE
                defaultValue = isActive ? "&a▪ &a ʜɪɢʜ ᴘʀɪᴄᴇ" : "&7▪ &7 ʜɪɢʜ ᴘʀɪᴄᴇ";
                break;
            case 4: // NEWEST
                defaultValue = isActive ? "&a▪ &a ɴᴇᴡᴇꜱᴛ" : "&7▪ &7 ɴᴇᴡᴇꜱᴛ";
                break;
            case 5: // OLDEST
                defaultValue = isActive ? "&a▪ &a ᴏʟᴅᴇꜱᴛ" : "&7▪ &7 ᴏʟᴅᴇꜱᴛ";
                break;
            case 6: // FOOD
                defaultValue = isActive ? "&a▪ &a ꜰᴏᴏᴅ" : "&7▪ &7 ꜰᴏᴏᴅ";
                break;
            case 7: // TOOLS
                defaultValue = isActive ? "&a▪ &a ᴛᴏᴏʟꜱ" : "&7▪ &7 ᴛᴏᴏʟꜱ";
                break;
            case 8: // ARMOR
                defaultValue = isActive ? "&a▪ &a ᴀʀᴍᴏʀ" : "&7▪ &7 ᴀʀᴍᴏʀ";
                break;
            case 9: // WEAPONS
                defaultValue = isActive ? "&a▪ &a ᴡᴇᴀᴘᴏɴꜱ" : "&7▪ &7 ᴡᴇᴀᴘᴏɴꜱ";
                break;
            case 10: // POTIONS
                defaultValue = isActive ? "&a▪ &a ᴘᴏᴛɪᴏɴꜱ" : "&7▪ &7 ᴘᴏᴛɪᴏɴꜱ";
                break;
            case 11: // BLOCKS
                defaultValue = isActive ? "&a▪ &a ʙʟᴏᴄᴋꜱ" : "&7▪ &7 ʙʟᴏᴄᴋꜱ";
                break;
            // Any type outside 0 to 11 gets this text whatever isActive is, unless the config
            // defines that key.
            default:
                defaultValue = "&7▪ &7Unknown";
        }

        // A configured entry always wins; the switch only supplies the fallback.
        return config.getString("sorting.options." + key, defaultValue);
    }

    // Getters
    public long getDefaultDuration() { return defaultDuration; }
    public int getMaxListingsPerPlayer() { return maxListingsPerPlayer; }
    public double getCommission() { return commission; }
    public double getMinPrice() { return minPrice; }
    public double getMaxPrice() { return maxPrice; }
    public boolean isAllowBidding() { return allowBidding; }
    public boolean isAllowDirectBuy() { return allowDirectBuy; }
    public boolean isSellEntireStack() { return sellEntireStack; }
    public boolean isNotifyOnSell() { return notifyOnSell; }
    public boolean isNotifyOnExpire() { return notifyOnExpire; }
    public boolean isNotifyOutbid() { return notifyOutbid; }

    public int getUpdateInterval() { return updateInterval; }
    public String getBorderMaterial() { return borderMaterial; }
    public List<Integer> getConfirmSlots() { return confirmSlots; }
    public List<Integer> getCancelSlots() { return cancelSlots; }
    public List<Integer> getBorderSlots() { return borderSlots; }
    public int getItemSlot() { return itemSlot; }
    public int getItemsPerPage() { return itemsPerPage; }
    public int getMaxHistoryPages() { return maxHistoryPages; }
    public int getKeepHistoryDays() { return keepHistoryDays; }
    public boolean isAutoVacuum() { return autoVacuum; }
    public boolean isSoundsEnabled() { return soundsEnabled; }
    /**
     * Lookup in the set built at load time; a Material outside it, or null, gives false.
     */
    public boolean isBlacklisted(Material material) { return blacklistedItems.contains(material); }
}
