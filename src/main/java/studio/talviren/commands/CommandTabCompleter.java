/*
 * Offers completions for /ah to players: subcommand names matching the typed prefix, sample prices
 * and durations for sell, and the ids of the sender's active listings for cancel. Non-players get
 * an empty list.
 */
package studio.talviren.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import studio.talviren.OutAuction;

public class CommandTabCompleter implements TabCompleter {
    
    /**
     * Only one alias per subcommand is offered; mylistings and hist are not.
     */
    private final List<String> commands = Arrays.asList("my", "history", "sell", "cancel", "search", "reload");
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player)) return new ArrayList<>();
        
        if (args.length == 1) {
            return commands.stream()
                .filter(cmd -> cmd.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("sell")) {
                // Sample total prices, offered whatever the player has typed.
                return Arrays.asList("100", "500", "1000", "5000", "10000");
            }
            if (args[0].equalsIgnoreCase("cancel")) {
                Player player = (Player) sender;
                // Lists the whole ID of each of the sender's active listings, as /ah cancel
                // takes it.
                return OutAuction.getInstance().getAuctionManager()
                    .getPlayerListings(player.getUniqueId())
                    .stream()
                    .map(item -> item.getId().toString())
                    .collect(Collectors.toList());
            }
        }
        
        if (args.length == 3 && args[0].equalsIgnoreCase("sell")) {
            // Durations in seconds: one hour, one day, two days and one week.
            return Arrays.asList("3600", "86400", "172800", "604800");
        }
        
        return new ArrayList<>();
    }
}
