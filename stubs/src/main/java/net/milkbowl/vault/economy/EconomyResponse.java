// Stand-in for Vault's economy API (stubs/): only what InviteRewards calls.
package net.milkbowl.vault.economy;

/** The outcome of a transaction. */
public class EconomyResponse {

    /** Why the transaction failed, or null. */
    public final String errorMessage;
    private final boolean success;

    /**
     * Vault's takes amount, balance and a ResponseType instead.
     */
    public EconomyResponse(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return success;
    }
}
