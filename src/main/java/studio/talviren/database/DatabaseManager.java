/*
 * Stores auction listings and transaction history for the plugin in a SQLite file in the plugin's
 * data folder, and reloads them into the auction manager at startup. The constructor loads the
 * driver, connects, creates the tables and then starts both loads. Each load runs on a background
 * thread and hands its results to the server thread through the Bukkit scheduler. Writes run off
 * the calling thread: auction saves, updates and deletes share one single-threaded executor, while
 * history inserts, cleanup and vacuum use the common pool. All of them share one connection, and
 * the isShuttingDown flag, set only by closeConnection, turns every write into a no-op.
 */
package studio.talviren.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

import studio.talviren.OutAuction;
import studio.talviren.auction.AuctionItem;

public class DatabaseManager {
  private final OutAuction plugin;
  /**
   * Stays null when the driver or the connection fails, and every public method checks for null
   * first, so the manager then does nothing rather than throwing.
   */
  private Connection connection;
  /** Saves, updates and deletes of auctions run here one at a time, in the order they were made. */
  private final ExecutorService auctionWrites = Executors.newSingleThreadExecutor();
  /**
   * Checked both before a task is submitted and again inside it, so tasks already queued when
   * closeConnection runs return without touching the connection.
   */
  private boolean isShuttingDown = false;

  public DatabaseManager(OutAuction plugin) {
    this.plugin = plugin;
    
    try {
      // Loading the class registers the SQLite driver with DriverManager; if it is absent, the
      // constructor returns with connection still null.
      Class.forName("org.sqlite.JDBC");
    } catch (ClassNotFoundException e) {
      plugin.getLogger().severe("SQLite JDBC Driver not found!");
      e.printStackTrace();
      return;
    }
    
    connect();
    if (connection != null) {
      // Tables must exist before the loads below query them; both loads return at once and finish
      // later on other threads.
      createTables();
      loadAllAuctions();
      loadAllHistory();
    } else {
      plugin.getLogger().severe("Failed to connect to database!");
    }
  }

  private void connect() {
    try {
      File dataFolder = plugin.getDataFolder();
      if (!dataFolder.exists()) {
        dataFolder.mkdirs();
      }
      
      File dbFile = new File(dataFolder, "auction.db");
      // Backslashes from Windows paths become forward slashes in the JDBC URL, e.g.
      // C:\srv\plugins\X\auction.db gives jdbc:sqlite:C:/srv/plugins/X/auction.db.
      String url = "jdbc:sqlite:" + dbFile.getAbsolutePath().replace("\\", "/");
      
      connection = DriverManager.getConnection(url);
      
      if (connection != null) {
        try (Statement stmt = connection.createStatement()) {
          stmt.execute("PRAGMA foreign_keys = ON");
          // A statement that finds the database locked waits up to 5000 ms instead of failing at
          // once; WAL lets the load queries read while writes proceed, and synchronous NORMAL
          // syncs to disk less often than the default FULL.
          stmt.execute("PRAGMA busy_timeout = 5000");
          stmt.execute("PRAGMA journal_mode = WAL");
          stmt.execute("PRAGMA synchronous = NORMAL");
        }
        plugin.getLogger().info("SQLite database connected successfully!");
      }
    } catch (SQLException e) {
      plugin.getLogger().severe("Failed to connect to SQLite database!");
      e.printStackTrace();
    }
  }

  private void createTables() {
    if (connection == null) return;
    
    // start_time and end_time hold whatever the AuctionItem gives; created_at defaults to Unix
    // seconds from strftime, unlike transaction_time in history, which holds milliseconds.
    String auctionsTable = "CREATE TABLE IF NOT EXISTS auctions ("
        + "id TEXT PRIMARY KEY, "
        + "seller TEXT NOT NULL, "
        + "item TEXT NOT NULL, "
        + "price REAL NOT NULL, "
        + "start_time INTEGER NOT NULL, "
        + "end_time INTEGER NOT NULL, "
        + "is_bid INTEGER DEFAULT 0, "
        + "buyer TEXT, "
        + "current_bid REAL, "
        + "last_bidder TEXT, "
        + "expired INTEGER DEFAULT 0, "
        + "sold INTEGER DEFAULT 0, "
        + "created_at INTEGER DEFAULT (strftime('%s', 'now'))"
        + ")";

    // Each row is one player's record of a transaction, keyed by player_id; loadAllHistory matches
    // type against BOUGHT, SOLD and EXPIRED.
    String historyTable = "CREATE TABLE IF NOT EXISTS history ("
        + "id TEXT PRIMARY KEY, "
        + "player_id TEXT NOT NULL, "
        + "seller TEXT NOT NULL, "
        + "buyer TEXT, "
        + "item TEXT NOT NULL, "
        + "price REAL NOT NULL, "
        + "amount INTEGER NOT NULL, "
        + "type TEXT NOT NULL, "
        + "transaction_time INTEGER NOT NULL, "
        + "created_at INTEGER DEFAULT (strftime('%s', 'now'))"
        + ")";

    try (Statement stmt = connection.createStatement()) {
      stmt.execute(auctionsTable);
      stmt.execute(historyTable);
      // The column order matches the startup query's filter on expired and sold; the
      // transaction_time index covers the cutoff delete in cleanupOldHistory.
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_auctions_active ON auctions(expired, sold, end_time)");
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_auctions_seller ON auctions(seller)");
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_history_player ON history(player_id)");
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_history_time ON history(transaction_time)");
      plugin.getLogger().info("Database tables created/verified successfully!");
    } catch (SQLException e) {
      plugin.getLogger().severe("Failed to create database tables!");
      e.printStackTrace();
    }
  }

  public void saveAuction(AuctionItem item) {
    if (connection == null || isShuttingDown) return;

    // Runs on auctionWrites, so saves, updates and deletes apply in call order; a delete issued
    // after a save for the same id cannot overtake it.
    CompletableFuture.runAsync(() -> {
      if (connection == null || isShuttingDown) return;
      
      // INSERT OR REPLACE acts as an upsert on the id primary key: an existing row is deleted and
      // written again, so created_at, which is not in the column list, takes a fresh default.
      String sql = "INSERT OR REPLACE INTO auctions (id, seller, item, price, start_time, end_time, is_bid, buyer, current_bid, last_bidder, expired, sold) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
      try (PreparedStatement stmt = connection.prepareStatement(sql)) {
        stmt.setString(1, item.getId().toString());
        stmt.setString(2, item.getSeller().toString());
        // If serialisation fails, itemToBase64 gives null, the NOT NULL item column rejects the
        // row, and the catch logs the auction id.
        stmt.setString(3, itemToBase64(item.getItem()));
        stmt.setDouble(4, item.getPrice());
        stmt.setLong(5, item.getStartTime());
        stmt.setLong(6, item.getEndTime());
        stmt.setInt(7, item.isBid() ? 1 : 0);
        stmt.setString(8, item.getBuyer() != null ? item.getBuyer().toString() : null);
        stmt.setDouble(9, item.getCurrentBid());
        stmt.setString(10, item.getLastBidder() != null ? item.getLastBidder().toString() : null);
        stmt.setInt(11, item.isExpired() ? 1 : 0);
        stmt.setInt(12, item.isSold() ? 1 : 0);
        stmt.executeUpdate();
      } catch (SQLException e) {
        if (!isShuttingDown) {
          plugin.getLogger().severe("Failed to save auction: " + item.getId());
        }
      }
    }, auctionWrites);
  }

  public void saveToHistory(UUID playerId, UUID seller, UUID buyer, ItemStack item, double price, String type) {
    if (connection == null || isShuttingDown) return;

    // Runs on the common pool, not auctionWrites, so history inserts are not ordered against
    // auction writes.
    CompletableFuture.runAsync(() -> {
      if (connection == null || isShuttingDown) return;
      
      String sql = "INSERT INTO history (id, player_id, seller, buyer, item, price, amount, type, transaction_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
      try (PreparedStatement stmt = connection.prepareStatement(sql)) {
        // Each history row gets a new random id, so two calls for the same sale store two rows.
        stmt.setString(1, UUID.randomUUID().toString());
        stmt.setString(2, playerId.toString());
        stmt.setString(3, seller.toString());
        stmt.setString(4, buyer != null ? buyer.toString() : null);
        stmt.setString(5, itemToBase64(item));
        stmt.setDouble(6, price);
        // The stack's amount is stored apart from the item and put back onto the decoded item when
        // loading.
        stmt.setInt(7, item.getAmount());
        stmt.setString(8, type);
        // Stamped with the write time in milliseconds, which cleanupOldHistory compares against
        // and loadAllHistory sorts by.
        stmt.setLong(9, System.currentTimeMillis());
        stmt.executeUpdate();
      } catch (SQLException e) {
        if (!isShuttingDown) {
          plugin.getLogger().severe("Failed to save to history!");
        }
      }
    });
  }

  public void updateAuction(AuctionItem item) {
    if (connection == null || isShuttingDown) return;

    CompletableFuture.runAsync(() -> {
      if (connection == null || isShuttingDown) return;
      
      // Only the fields that change are written; seller, item and start_time keep their stored
      // values, and an id with no row updates nothing, without error.
      String sql = "UPDATE auctions SET price = ?, end_time = ?, is_bid = ?, buyer = ?, current_bid = ?, last_bidder = ?, expired = ?, sold = ? WHERE id = ?";
      try (PreparedStatement stmt = connection.prepareStatement(sql)) {
        stmt.setDouble(1, item.getPrice());
        stmt.setLong(2, item.getEndTime());
        stmt.setInt(3, item.isBid() ? 1 : 0);
        stmt.setString(4, item.getBuyer() != null ? item.getBuyer().toString() : null);
        stmt.setDouble(5, item.getCurrentBid());
        stmt.setString(6, item.getLastBidder() != null ? item.getLastBidder().toString() : null);
        stmt.setInt(7, item.isExpired() ? 1 : 0);
        stmt.setInt(8, item.isSold() ? 1 : 0);
        stmt.setString(9, item.getId().toString());
        stmt.executeUpdate();
      } catch (SQLException e) {
        if (!isShuttingDown) {
          plugin.getLogger().severe("Failed to update auction: " + item.getId());
        }
      }
    }, auctionWrites);
  }

  public void deleteAuction(UUID id) {
    if (connection == null || isShuttingDown) return;

    CompletableFuture.runAsync(() -> {
      if (connection == null || isShuttingDown) return;
      
      String sql = "DELETE FROM auctions WHERE id = ?";
      try (PreparedStatement stmt = connection.prepareStatement(sql)) {
        stmt.setString(1, id.toString());
        stmt.executeUpdate();
      } catch (SQLException e) {
        if (!isShuttingDown) {
          plugin.getLogger().severe("Failed to delete auction: " + id);
        }
      }
    }, auctionWrites);
  }

  public void loadAllAuctions() {
    if (connection == null) return;

    CompletableFuture.runAsync(() -> {
      if (connection == null) return;
      
      // Rows flagged expired or sold stay in the table but are not loaded.
      String sql = "SELECT * FROM auctions WHERE expired = 0 AND sold = 0";
      try (Statement stmt = connection.createStatement();
           ResultSet rs = stmt.executeQuery(sql)) {
          
        int count = 0;
        while (rs.next()) {
          // A bad UUID or other failure in one row is logged and skipped so the remaining rows
          // still load; base64ToItem returns null instead of throwing, so an undecodable item
          // still yields an auction with a null stack.
          try {
            UUID id = UUID.fromString(rs.getString("id"));
            UUID seller = UUID.fromString(rs.getString("seller"));
            ItemStack item = base64ToItem(rs.getString("item"));
            double price = rs.getDouble("price");
            long startTime = rs.getLong("start_time");
            long endTime = rs.getLong("end_time");
            boolean isBid = rs.getInt("is_bid") == 1;
            String buyerStr = rs.getString("buyer");
            UUID buyer = buyerStr != null ? UUID.fromString(buyerStr) : null;
            double currentBid = rs.getDouble("current_bid");
            String lastBidderStr = rs.getString("last_bidder");
            UUID lastBidder = lastBidderStr != null ? UUID.fromString(lastBidderStr) : null;
            boolean expired = rs.getInt("expired") == 1;
            boolean sold = rs.getInt("sold") == 1;
            
            AuctionItem auctionItem = new AuctionItem(id, seller, item, price, startTime, endTime);
            auctionItem.setBid(isBid);
            auctionItem.setBuyer(buyer);
            auctionItem.setCurrentBid(currentBid);
            auctionItem.setLastBidder(lastBidder);
            auctionItem.setExpired(expired);
            auctionItem.setSold(sold);
            
            // Each put is scheduled on the server thread, so this code writes the active map only
            // there; the count logged below is reported before these tasks may have run.
            Bukkit.getScheduler().runTask(plugin, () -> {
              plugin.getAuctionManager().getActiveAuctionsMap().put(id, auctionItem);
            });
            count++;
          } catch (Exception e) {
            plugin.getLogger().warning("Failed to load auction from database");
          }
        }
        plugin.getLogger().info("Loaded " + count + " active auctions from database");
      } catch (SQLException e) {
        plugin.getLogger().severe("Failed to load auctions from database!");
      }
    });
  }

  public void loadAllHistory() {
    if (connection == null) return;

    CompletableFuture.runAsync(() -> {
      if (connection == null) return;
      
      String sql = "SELECT * FROM history ORDER BY transaction_time DESC";
      try (Statement stmt = connection.createStatement();
           ResultSet rs = stmt.executeQuery(sql)) {
          
        Map<UUID, List<AuctionItem>> historyMap = new HashMap<>();
        int count = 0;
        
        while (rs.next()) {
          try {
            UUID playerId = UUID.fromString(rs.getString("player_id"));
            UUID seller = UUID.fromString(rs.getString("seller"));
            String buyerStr = rs.getString("buyer");
            UUID buyer = buyerStr != null ? UUID.fromString(buyerStr) : null;
            ItemStack item = base64ToItem(rs.getString("item"));
            double price = rs.getDouble("price");
            int amount = rs.getInt("amount");
            String type = rs.getString("type");
            long transactionTime = rs.getLong("transaction_time");
            
            // A null item from base64ToItem throws here, and the catch skips the row.
            item.setAmount(amount);
            
            // History rows store no start time, so one is set one day (86,400,000 ms) before the
            // transaction; the random id means these entries get new ids on every load.
            AuctionItem historyItem = new AuctionItem(UUID.randomUUID(), seller, item, price, transactionTime - 86400000L, transactionTime);
            if (buyer != null) {
              historyItem.setBuyer(buyer);
            }
            // BOUGHT and SOLD both set sold, EXPIRED sets expired, and any other type leaves both
            // false.
            if (type.equals("BOUGHT")) {
              historyItem.setSold(true);
            } else if (type.equals("SOLD")) {
              historyItem.setSold(true);
            } else if (type.equals("EXPIRED")) {
              historyItem.setExpired(true);
            }
            
            historyMap.computeIfAbsent(playerId, k -> new ArrayList<>()).add(historyItem);
            count++;
          } catch (Exception e) {
            plugin.getLogger().warning("Failed to load history from database");
          }
        }
        
        // The map is built off-thread and handed to the server thread in one scheduled task.
        Bukkit.getScheduler().runTask(plugin, () -> {
          for (Map.Entry<UUID, List<AuctionItem>> entry : historyMap.entrySet()) {
            UUID playerId = entry.getKey();
            List<AuctionItem> playerHistory = entry.getValue();
            // Rows already arrive newest first from ORDER BY; sorting by end time, which equals
            // the transaction time here, keeps each player's entries newest first before they are
            // added one by one.
            playerHistory.sort((a, b) -> Long.compare(b.getEndTime(), a.getEndTime()));
            for (AuctionItem historyItem : playerHistory) {
              plugin.getAuctionManager().addToHistoryDirect(playerId, historyItem);
            }
          }
        });
        
        plugin.getLogger().info("Loaded " + count + " history records for " + historyMap.size() + " players");
      } catch (SQLException e) {
        plugin.getLogger().severe("Failed to load history from database!");
      }
    });
  }

  public void cleanupOldHistory(int daysToKeep) {
    // Zero days would put the cutoff at the current time and a negative count would put it in the
    // future, deleting every row, so both are rejected.
    if (daysToKeep <= 0 || connection == null || isShuttingDown) return;
    
    CompletableFuture.runAsync(() -> {
      if (connection == null || isShuttingDown) return;
      
      String sql = "DELETE FROM history WHERE transaction_time < ?";
      try (PreparedStatement stmt = connection.prepareStatement(sql)) {
        // The long literals keep the product from overflowing int: 30 days gives 2,592,000,000 ms,
        // above the int maximum of 2,147,483,647.
        long cutoffTime = System.currentTimeMillis() - (daysToKeep * 24L * 60L * 60L * 1000L);
        stmt.setLong(1, cutoffTime);
        int deleted = stmt.executeUpdate();
        if (deleted > 0) {
          plugin.getLogger().info("Cleaned up " + deleted + " old history records");
        }
      } catch (SQLException e) {
        if (!isShuttingDown) {
          e.printStackTrace();
        }
      }
    });
  }

  public void vacuum() {
    if (connection == null || isShuttingDown) return;
    
    CompletableFuture.runAsync(() -> {
      if (connection == null || isShuttingDown) return;
      
      try (Statement stmt = connection.createStatement()) {
        // VACUUM rebuilds the file to reclaim free pages; it runs on the common pool, unordered
        // with queued auction writes.
        stmt.execute("VACUUM");
        plugin.getLogger().info("Database vacuum completed");
      } catch (SQLException e) {
        if (!isShuttingDown) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Writes the whole ItemStack, with its metadata, through Bukkit's object stream, and
   * base64ToItem reverses it; an IOException gives null.
   */
  private String itemToBase64(ItemStack item) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      BukkitObjectOutputStream boos = new BukkitObjectOutputStream(baos);
      boos.writeObject(item);
      boos.close();
      return Base64.getEncoder().encodeToString(baos.toByteArray());
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Any failure, such as bad Base64, an unknown class or a wrong type, gives null rather than an
   * exception, so callers must handle a null stack.
   */
  private ItemStack base64ToItem(String data) {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(data));
      BukkitObjectInputStream bois = new BukkitObjectInputStream(bais);
      ItemStack item = (ItemStack) bois.readObject();
      bois.close();
      return item;
    } catch (Exception e) {
      return null;
    }
  }

  public void closeConnection() {
    // Set first so queued tasks see it and return; shutdown then refuses new submissions without
    // cancelling queued ones.
    isShuttingDown = true;
    auctionWrites.shutdown();
    
    try {
      // Gives statements already running on other threads half a second to finish before the
      // connection closes; no task is actually awaited.
      Thread.sleep(500);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    
    try {
      if (connection != null && !connection.isClosed()) {
        // The optional VACUUM runs on this thread before closing, and a failure is ignored so the
        // close still happens.
        if (plugin.getConfigManager().isAutoVacuum()) {
          try (Statement stmt = connection.createStatement()) {
            stmt.execute("VACUUM");
          } catch (SQLException e) {
          }
        }
        connection.close();
        plugin.getLogger().info("Database connection closed");
      }
    } catch (SQLException e) {
      plugin.getLogger().info("Database connection closed with warnings");
    }
  }
}
