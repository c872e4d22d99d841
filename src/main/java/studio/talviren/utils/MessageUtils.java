package studio.talviren.utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

import studio.talviren.OutAuction;

/**
 * Message sending and text formatting shared by the commands and screens.
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    /**
     * Sends the configured message at path, with {key} placeholders replaced by the key/value
     * pairs that follow.
     */
    public static void sendMessage(CommandSender sender, String path, String... replacements) {
        sender.sendMessage(colorize(OutAuction.getInstance().getConfigManager().getMessage(path, replacements)));
    }

    /**
     * Turns & colour codes into the server's colour codes.
     */
    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * "DIAMOND_SWORD" gives "Diamond Sword".
     */
    public static String formatItemName(String name) {
        StringBuilder result = new StringBuilder();
        for (String word : name.toLowerCase().split("_")) {
            if (word.isEmpty()) continue;
            if (result.length() > 0) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    /**
     * Milliseconds as the two largest units: 90,061,000 gives "1d 1h", 3,723,000 gives "1h 2m"
     * and 5,000 gives "5s".
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        long days = seconds / 86400;
        long hours = seconds / 3600 % 24;
        long minutes = seconds / 60 % 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m " + seconds % 60 + "s";
        return seconds + "s";
    }
}
