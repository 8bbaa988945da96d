/* Stand-in for Vault's class net.milkbowl.vault.economy.EconomyResponse: the outcome of a balance change. */
package net.milkbowl.vault.economy;

public class EconomyResponse {

    /** The kind of outcome. */
    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    /** The amount changed. */
    public final double amount;
    /** The balance afterwards. */
    public final double balance;
    public final ResponseType type;
    /** Why it failed; empty or null on success. */
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
