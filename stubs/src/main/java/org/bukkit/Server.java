package org.bukkit;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Bukkit API's server: online players, the names of every player seen, ops and
 * permissions, commands, the scheduler and the services. Everything a player would see is
 * printed as a line of text.
 */
public class Server {
    protected final Map<UUID, Player> players = new LinkedHashMap<>();
    protected final Map<UUID, String> names = new ConcurrentHashMap<>();
    protected final Set<String> ops = new HashSet<>();
    /** Explicit permissions, keyed "NAME PERMISSION". */
    protected final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    /** Defaults from plugin.yml: "true", "false" or "op". */
    protected final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    protected final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final World world = new World(this);
    private final Consumer<String> out;

    public Server(Consumer<String> out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        return online != null ? online : new OfflinePlayer(id, names.get(id));
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public World getWorld() {
        return world;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public boolean hasPermission(String name, String permission) {
        Boolean set = permissions.get(name + " " + permission);
        if (set != null) {
            return set;
        }
        // Only the defaults true, false and op are recognised; any other value, such as not op,
        // which Bukkit grants to non-ops, denies the permission.
        String def = permissionDefaults.getOrDefault(permission, "op");
        return def.equals("true") || def.equals("op") && ops.contains(name);
    }

    /** Prints one line, colour codes stripped; any thread may call it. */
    public synchronized void print(String line) {
        out.accept(ChatColor.stripColor(line));
    }

    /** Prints the title and one line per filled slot: SLOT MATERIAL xAMOUNT "name" | lore. */
    public void show(String who, Inventory inventory) {
        print("[" + who + "] inventory: " + inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder("  " + slot + " " + item.getType() + " x" + item.getAmount());
            if (meta.hasDisplayName()) {
                line.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta.hasLore()) {
                for (String lore : meta.getLore()) {
                    line.append(" | ").append(lore);
                }
            }
            print(line.toString());
        }
    }
}
