package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Stand-in for an economy plug-in behind Vault: balances per player UUID, in memory only. Every
 * method is synchronized, as any thread may call it.
 */
public class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public synchronized void setBalance(UUID id, double amount) {
        balances.put(id, amount);
    }

    @Override
    public synchronized boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    /** A negative amount, or one above the balance, fails and changes nothing. */
    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || amount > balance) {
            return new EconomyResponse(false);
        }
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(true);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(false);
        }
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(true);
    }

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public String format(double amount) {
        return String.format(java.util.Locale.ROOT, "%.2f", amount);
    }
}
