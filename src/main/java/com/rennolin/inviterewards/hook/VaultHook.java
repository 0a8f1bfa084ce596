/*
 * Pays and charges money rewards through the Economy service that Vault registers with Bukkit.
 * tryLoad returns null when no economy is registered, so callers must check before use. Each
 * transaction goes to the player's offline record by UUID. A failed response is only logged as a
 * warning and never thrown.
 */
package com.rennolin.inviterewards.hook;

import java.util.UUID;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;

/** Money rewards through the economy that Vault exposes. Only created when Vault is present. */
public final class VaultHook {

    private final Economy economy;
    private final Logger log;

    private VaultHook(Economy economy, Logger log) {
        this.economy = economy;
        this.log = log;
    }

    /** The hook, or null when no economy plugin is registered with Vault. */
    public static VaultHook tryLoad(Logger log) {
        Economy economy = Bukkit.getServicesManager().load(Economy.class);
        if (economy == null) {
            log.warning("Vault is installed but no economy plugin is registered - money rewards are off.");
            return null;
        }
        return new VaultHook(economy, log);
    }

    public void deposit(UUID uuid, double amount) {
        // getOfflinePlayer lets a player who is not online be paid or charged by UUID alone.
        report("pay", amount, uuid, economy.depositPlayer(Bukkit.getOfflinePlayer(uuid), amount));
    }

    public void withdraw(UUID uuid, double amount) {
        report("withdraw", amount, uuid, economy.withdrawPlayer(Bukkit.getOfflinePlayer(uuid), amount));
    }

    /**
     * Only failures are reported. A failed withdraw, for example for lack of funds, is logged as
     * "Could not withdraw 500.0 for <uuid>: <error>" and the caller carries on.
     */
    private void report(String action, double amount, UUID uuid, EconomyResponse response) {
        if (!response.transactionSuccess()) {
            log.warning("Could not " + action + " " + amount + " for " + uuid + ": " + response.errorMessage);
        }
    }
}
