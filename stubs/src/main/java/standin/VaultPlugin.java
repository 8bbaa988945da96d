/*
 * Stand-in for the Vault plugin with an economy behind it: it registers an Economy of per-player
 * balances (starting at 0) with the services manager. A payment is refused like a real economy
 * refuses one: a negative amount, a withdrawal above the balance, or a deposit that would take the
 * balance above the maximum.
 */
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

final class VaultPlugin extends JavaPlugin {

    /** The highest balance an account may reach. */
    static final double MAX_BALANCE = 10_000_000_000_000.0;

    private final Bank bank;

    VaultPlugin(Bank bank) {
        this.bank = bank;
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, bank, this, ServicePriority.Normal);
    }

    /** The balances; they outlast a restart of the plugins, as an economy's own storage would. */
    static final class Bank implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String getName() {
            return "StandInEconomy";
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balance(player.getUniqueId());
        }

        double balance(UUID player) {
            return balances.getOrDefault(player, 0.0);
        }

        void set(UUID player, double amount) {
            balances.put(player, amount);
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return getBalance(player) >= amount;
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
            }
            if (balance < amount) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
            }
            set(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
            }
            if (balance + amount > MAX_BALANCE) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE,
                        "The balance may not exceed " + String.format(Locale.ROOT, "%,.2f", MAX_BALANCE));
            }
            set(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
        }
    }
}
