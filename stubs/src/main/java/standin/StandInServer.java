/*
 * Runs one plug-in as if on a server: enable reads plugin.yml through the given class loader to
 * register its commands and permission defaults, then builds and enables the main class. main
 * reads standard input on a daemon thread into a queue. Its own loop hands each line to execute
 * and calls the scheduler's tick once at least 50 ms have passed since the last tick. Players,
 * names and the economy are held here and shared by every action, and stop ends that loop.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server, not a real one: it loads one plug-in, gives it the Bukkit API
 * stand-in and an in-memory Vault economy, runs 20 ticks a second and reads players' actions, one
 * a line, from standard input (see the README for the actions). Tests drive it in-process.
 */
public class StandInServer extends Server {
    private final File root;
    private final File namesFile;
    private final MemoryEconomy economy = new MemoryEconomy();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "console";
        }
    };
    private JavaPlugin plugin;
    private boolean running = true;

    /** The plug-in's data folder is root/plugins/NAME; names of players ever seen are kept in root/players.txt. */
    public StandInServer(File root, Consumer<String> out) throws Exception {
        super(out);
        this.root = root;
        this.namesFile = new File(root, "players.txt");
        if (namesFile.exists()) {
            for (String name : Files.readAllLines(namesFile.toPath())) {
                names.put(uuidOf(name), name);
            }
        }
        getServicesManager().register(Economy.class, economy);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."), System.out::println);
        URL jar = new File(args[0]).toURI().toURL();
        server.enable(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            input.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long lastTick = System.nanoTime();
        while (server.running) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) {
                server.execute(line);
            }
            if (System.nanoTime() - lastTick >= 50_000_000L) {
                server.getScheduler().tick();
                lastTick = System.nanoTime();
            }
        }
        System.exit(0);
    }

    /** Reads plugin.yml through the loader, then creates the main class and enables it. */
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        ((Map<?, ?>) description.get("commands")).forEach((name, value) ->
                commands.put(String.valueOf(name), new PluginCommand(String.valueOf(name),
                        String.valueOf(((Map<?, ?>) value).get("usage")))));
        ((Map<?, ?>) description.get("permissions")).forEach((name, value) -> {
            Object def = ((Map<?, ?>) value).get("default");
            permissionDefaults.put(String.valueOf(name), String.valueOf(def == null ? "op" : def));
        });
        String name = String.valueOf(description.get("name"));
        plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        plugin.setEnabled(true);
        return plugin;
    }

    /** Runs one action of the console language; a failing one prints "error: ...". */
    public void execute(String line) {
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "quit" -> quit(player(words[1]));
                case "op" -> ops.add(words[1]);
                case "perm" -> permissions.put(words[1] + " " + words[2], Boolean.parseBoolean(words[3]));
                case "money" -> economy.setBalance(uuidOf(words[1]), Double.parseDouble(words[2]));
                case "inv" -> inventory(words[1]);
                case "give" -> give(player(words[1]), words);
                case "tab" -> tab(player(words[1]), line.substring(line.indexOf('/') + 1));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]),
                        words.length > 3 && words[3].equals("right"));
                case "close" -> player(words[1]).closeInventory();
                case "view" -> show(words[1], openInventory(player(words[1])));
                case "wait" -> runFor(Double.parseDouble(words[1]));
                case "stop" -> stop();
                default -> {
                    if (words.length < 2 || !words[1].startsWith("/")) {
                        throw new IllegalArgumentException("unknown action: " + line);
                    }
                    command(words[0].equals("console") ? console : player(words[0]),
                            line.substring(line.indexOf('/') + 1));
                }
            }
        } catch (Exception e) {
            print("error: " + e.getMessage());
        }
    }

    /** Runs the ticks of that many seconds on the calling thread, 20 a second. */
    public void runFor(double seconds) throws InterruptedException {
        for (long i = Math.round(seconds * 20); i > 0; i--) {
            Thread.sleep(50);
            getScheduler().tick();
        }
    }

    /** The plug-in is disabled, and the console stand-in's main loop ends. */
    public void stop() {
        if (plugin != null && plugin.isEnabled()) {
            getPluginManager().disablePlugin(plugin);
        }
        running = false;
    }

    /** A slot at or past the screen's size is in the player's own inventory below it. */
    public InventoryClickEvent click(Player player, int slot, boolean rightClick) {
        Inventory top = openInventory(player);
        boolean inTop = slot < top.getSize();
        return getPluginManager().callEvent(new InventoryClickEvent(player, top,
                inTop ? top : player.getInventory(), inTop ? slot : slot - top.getSize(), rightClick));
    }

    private Player player(String name) {
        Player player = players.get(uuidOf(name));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Inventory openInventory(Player player) {
        if (player.getOpenInventory() == null) {
            throw new IllegalStateException(player.getName() + " has no open inventory");
        }
        return player.getOpenInventory();
    }

    private void join(String name) throws Exception {
        UUID id = uuidOf(name);
        if (players.containsKey(id)) {
            throw new IllegalStateException(name + " is online already");
        }
        Player player = new Player(this, name);
        players.put(id, player);
        if (names.put(id, name) == null) {
            Files.write(namesFile.toPath(), List.of(name), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        print("[" + name + "] joined");
        getPluginManager().callEvent(new PlayerJoinEvent());
    }

    private void quit(Player player) {
        getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        players.remove(player.getUniqueId());
        print("[" + player.getName() + "] left");
    }

    private void inventory(String name) {
        OfflinePlayer player = getOfflinePlayer(uuidOf(name));
        print("[" + name + "] balance " + economy.format(economy.getBalance(player)));
        if (player instanceof Player) {
            show(name, ((Player) player).getInventory());
        }
    }

    /** give NAME MATERIAL [AMOUNT] [DISPLAY NAME...] puts the stack into the main hand. */
    private void give(Player player, String[] words) {
        ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase()),
                words.length > 3 ? Integer.parseInt(words[3]) : 1);
        if (words.length > 4) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&',
                    String.join(" ", Arrays.copyOfRange(words, 4, words.length))));
            item.setItemMeta(meta);
        }
        player.getInventory().setItemInMainHand(item);
    }

    private void command(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** A line ending in a space completes an empty last argument. */
    private void tab(Player player, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        List<String> completions = getPluginCommand(parts[0])
                .tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("[" + player.getName() + "] tab: " + String.join(" ", completions));
    }
}
