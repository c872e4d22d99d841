/*
 * Base for the plugin tests. A StandInServer is started on a JUnit temporary folder before each
 * test and stopped after it, and every printed line goes into one list. act runs script lines and
 * returns only the lines added since it began. The helpers read and edit the plugin's data folder
 * and open auction.db directly over SQLite JDBC.
 */
package studio.talviren;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plugin from the test class path on the stand-in server in stubs/, on a temporary
 * folder. Tests act as players do, in the server's console language, and read what it prints.
 */
abstract class StandInTest {
    /**
     * Fresh for each test but shared by a stop and start within one, so files outlive a restart.
     */
    @TempDir
    File dir;
    StandInServer server;
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void start() throws Exception {
        // Builds a new server on each call, which lets a test restart on the same folder.
        server = new StandInServer(dir, out::add);
        server.enable(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs the actions, one a line, and returns what they printed. */
    String act(String actions) {
        int from = out.size();
        for (String line : actions.split("\n")) {
            server.execute(line);
        }
        // A synchronizedList's subList view must be read while holding the list's lock.
        synchronized (out) {
            return String.join("\n", out.subList(from, out.size()));
        }
    }

    static void assertHas(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), () -> "no \"" + part + "\" in:\n" + output);
        }
    }

    File data(String name) {
        return new File(dir, "plugins/OutAuction/" + name);
    }

    void editConfig(String from, String to) throws Exception {
        Path config = data("config.yml").toPath();
        // A plain text replace. When from is missing, the file stays as it was.
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    /** Writes history rows of one coal each straight into auction.db, while the server is stopped. */
    void insertHistory(String player, int rows, long time) throws Exception {
        // The coal stack is serialised and Base64-encoded. The plugin reads these rows back as
        // COAL in the history screen.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream stream = new BukkitObjectOutputStream(bytes)) {
            stream.writeObject(new ItemStack(Material.COAL));
        }
        String id = Server.uuidOf(player).toString();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data("auction.db"));
             PreparedStatement insert = db.prepareStatement("INSERT INTO history (id, player_id, seller, item, "
                     + "price, amount, type, transaction_time) VALUES (?, ?, ?, ?, 10, 1, 'EXPIRED', ?)")) {
            for (int i = 0; i < rows; i++) {
                insert.setString(1, UUID.randomUUID().toString());
                insert.setString(2, id);
                // The same player appears as both the owner of the row and the seller.
                insert.setString(3, id);
                insert.setString(4, Base64.getEncoder().encodeToString(bytes.toByteArray()));
                // Each row is a millisecond older than the last, so 27 rows run from time down to
                // time - 26.
                insert.setLong(5, time - i);
                insert.executeUpdate();
            }
        }
    }

    int rows(String table) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data("auction.db"));
             ResultSet rows = db.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rows.getInt(1);
        }
    }
}
