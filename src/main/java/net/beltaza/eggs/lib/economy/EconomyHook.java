/*
 * Money through Vault. hook takes the Economy that the services manager offers once Vault is
 * enabled; Vault's classes are touched only then, so the plugin also runs without Vault. Every
 * credit or debit comes back as a Booking whose Outcome says what happened; without an economy
 * the provider is looked up again on each booking, so one that arrives later is used. Amounts are
 * shown with the configured number of decimals, cut down rather than rounded up.
 */
package net.beltaza.eggs.lib.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class EconomyHook {

    public enum Outcome {
        DONE,
        /** A debit above the balance. */
        NOT_ENOUGH,
        /** The economy turned the booking down; its message is the reason. */
        REFUSED,
        NO_ECONOMY
    }

    /** The result of one credit or debit; the reason is empty unless the economy gave one. */
    public record Booking(Outcome outcome, String reason) {

        public boolean done() {
            return outcome == Outcome.DONE;
        }

        public boolean refused() {
            return outcome == Outcome.REFUSED;
        }
    }

    /** Decimals of format, from income.money-decimals. */
    private static volatile int decimals;

    private final Plugin plugin;
    private volatile Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    public void hook() {
        economy = find();
        if (economy == null) {
            plugin.getLogger().warning("No Vault economy found - money is kept until one is there.");
        } else {
            plugin.getLogger().info("Economy: " + economy.getName() + " (through Vault).");
        }
    }

    private Economy find() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Vault")) {
            return null;
        }
        RegisteredServiceProvider<Economy> provider = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        return provider == null ? null : provider.getProvider();
    }

    /** The economy, looked up again while there is none. */
    private Economy economy() {
        Economy current = economy;
        if (current == null) {
            current = find();
            if (current != null) {
                plugin.getLogger().info("Economy: " + current.getName() + " (through Vault).");
            }
            economy = current;
        }
        return current;
    }

    public Booking credit(OfflinePlayer player, double amount) {
        Economy current = economy();
        if (current == null) {
            return new Booking(Outcome.NO_ECONOMY, "");
        }
        return booked(current.depositPlayer(player, amount));
    }

    public Booking debit(OfflinePlayer player, double amount) {
        Economy current = economy();
        if (current == null) {
            return new Booking(Outcome.NO_ECONOMY, "");
        }
        if (!current.has(player, amount)) {
            return new Booking(Outcome.NOT_ENOUGH, "");
        }
        return booked(current.withdrawPlayer(player, amount));
    }

    private static Booking booked(EconomyResponse response) {
        if (response.transactionSuccess()) {
            return new Booking(Outcome.DONE, "");
        }
        return new Booking(Outcome.REFUSED, response.errorMessage == null ? "" : response.errorMessage);
    }

    /** Example with 2 decimals: 12345.678 gives "12,345.67". */
    public static String format(double amount) {
        int places = decimals;
        double scale = Math.pow(10, places);
        // Floored like EggsPlugin.cents, with the same tolerance for float noise: 1.15 stays 1.15.
        double floored = Double.isFinite(amount) ? Math.floor(amount * scale + 1e-6) / scale : 0;
        BigDecimal cut = BigDecimal.valueOf(floored).setScale(places, RoundingMode.DOWN);
        DecimalFormat format = new DecimalFormat(places > 0 ? "#,##0." + "0".repeat(places) : "#,##0",
                DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        return format.format(cut);
    }

    public static void nachkomma(int places) {
        decimals = Math.max(0, places);
    }
}
