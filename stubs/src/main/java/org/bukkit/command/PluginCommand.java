package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bukkit API: a command from plugin.yml, handed to its executor and completer.
 */
public class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** A false result prints the usage line, as a real server does. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor != null && executor.onCommand(sender, this, label, args)) {
            return true;
        }
        sender.sendMessage(usage);
        return false;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? new ArrayList<>() : completer.onTabComplete(sender, this, alias, args);
    }
}
