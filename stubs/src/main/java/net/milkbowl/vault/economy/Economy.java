// Stand-in for Vault's economy API (stubs/): only what InviteRewards calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy plug-in's accounts, as registered in the server's ServicesManager. */
public interface Economy {

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
