package studio.talviren.utils;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

import studio.talviren.OutAuction;

/**
 * Plays the sounds named in config.yml's sounds section, as "NAME, volume, pitch".
 */
public class SoundManager {
    private final OutAuction plugin;
    private boolean enabled;

    public SoundManager(OutAuction plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Nothing plays while sounds.enabled is false. An unknown sound name or a bad number is
     * logged and skipped.
     */
    public void playSound(Player player, String key) {
        if (!enabled) return;

        String value = plugin.getConfigManager().getSound(key);
        String[] parts = value.split(",");
        try {
            Sound sound = Sound.valueOf(parts[0].trim());
            float volume = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 1.0f;
            float pitch = parts.length > 2 ? Float.parseFloat(parts[2].trim()) : 1.0f;
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound for " + key + ": " + value);
        }
    }

    /**
     * Reads sounds.enabled again; the config manager must be reloaded first.
     */
    public void reload() {
        this.enabled = plugin.getConfigManager().isSoundsEnabled();
    }
}
