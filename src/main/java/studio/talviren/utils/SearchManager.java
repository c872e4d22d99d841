/*
 * Matches auction items against a player's search text. When loading, it first copies a default
 * search.yml if none exists. It then compiles one regex per material from the aliases section. A
 * query matches if it is part of the material or display name, or if it contains the material name
 * or one of its aliases.
 */
package studio.talviren.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import studio.talviren.OutAuction;

public class SearchManager {
    private final OutAuction plugin;
    private FileConfiguration searchConfig;
    private final Map<Material, Pattern> searchPatterns = new HashMap<>();

    public SearchManager(OutAuction plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    private void loadConfig() {
        File searchFile = new File(plugin.getDataFolder(), "search.yml");
        if (!searchFile.exists()) {
            plugin.saveResource("search.yml", false);
        }
        searchConfig = YamlConfiguration.loadConfiguration(searchFile);
        // Clearing first makes a reload drop materials that were removed from the file.
        searchPatterns.clear();

        // Preload regex patterns
        for (String key : searchConfig.getConfigurationSection("aliases").getKeys(false)) {
            try {
                // The key must be an exact enum name. Otherwise valueOf throws, and the entry is
                // logged and skipped.
                Material material = Material.valueOf(key);
                String aliases = searchConfig.getString("aliases." + key);
                // For key DIAMOND_SWORD with aliases "miecz, sword" this gives
                // (diamond_sword|miecz|sword). Only a comma followed by one space separates
                // aliases.
                String patternString = "(" + key.toLowerCase() + "|" + aliases.toLowerCase().replace(", ", "|") + ")";
                Pattern pattern = Pattern.compile(patternString);
                searchPatterns.put(material, pattern);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material in search.yml: " + key);
            }
        }
    }

    public boolean matchesSearch(ItemStack item, String query) {
        if (item == null || item.getType() == Material.AIR) return false;

        // A blank query becomes "", which every name contains, so every non-air item matches.
        String lowerQuery = query.toLowerCase().trim();
        Material type = item.getType();

        // Check material name
        if (type.name().toLowerCase().contains(lowerQuery)) {
            return true;
        }

        // Check display name
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName() && meta.getDisplayName().toLowerCase().contains(lowerQuery)) {
                return true;
            }
        }

        // Check alias patterns
        Pattern pattern = searchPatterns.get(type);
        if (pattern != null) {
            // The pattern is searched in the query, so "old sword" matches a sword whose names do
            // not contain that text.
            return pattern.matcher(lowerQuery).find();
        }

        return false;
    }

    public void reload() {
        loadConfig();
    }
}
