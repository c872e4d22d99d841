/*
 * Wraps a Vault Economy so the plugin checks, takes and pays money through one object. Each
 * operation has two overloads: one takes an online Player, the other takes a UUID and first
 * resolves it to an OfflinePlayer through the server, so accounts can be used while their owner is
 * away. Withdraw and deposit report only whether Vault marked the transaction successful, so
 * callers must check the boolean.
 */
package studio.talviren.economy;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import studio.talviren.OutAuction;

public class EconomyManager {

    private final OutAuction plugin;
    private final Economy economy;

    public EconomyManager(OutAuction plugin, Economy economy) {
        this.plugin = plugin;
        this.economy = economy;
    }

    public boolean has(Player player, double amount) {
        return economy.has(player, amount);
    }

    public boolean has(UUID playerId, double amount) {
        // Bukkit returns an OfflinePlayer for any UUID, online or not, and Vault's account methods
        // accept that type.
        OfflinePlayer player = plugin.getServer().getOfflinePlayer(playerId);
        return economy.has(player, amount);
    }

    public boolean withdraw(Player player, double amount) {
        // Only the success flag of the EconomyResponse is kept; its amount, new balance and error
        // message are discarded.
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean withdraw(UUID playerId, double amount) {
        OfflinePlayer player = plugin.getServer().getOfflinePlayer(playerId);
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(Player player, double amount) {
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(UUID playerId, double amount) {
        OfflinePlayer player = plugin.getServer().getOfflinePlayer(playerId);
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    /**
     * Runs on the caller's thread, the main one, and tells whether the deposit succeeded.
     */
    public boolean offlineDeposit(UUID playerId, double amount) {
        return deposit(playerId, amount);
    }

    public double getBalance(Player player) {
        return economy.getBalance(player);
    }

    public double getBalance(UUID playerId) {
        OfflinePlayer player = plugin.getServer().getOfflinePlayer(playerId);
        return economy.getBalance(player);
    }

    public String format(double amount) {
        return economy.format(amount);
    }
}
