/*
 * Maps a Discord user's confirmed credit count to reward tiers and applies or removes them for the
 * linked Minecraft UUID. evaluate runs on a worker thread; grant and revoke record each tier's
 * state through claimGrant and the grant-status calls. deliver and revoke then switch to the main
 * thread through plugin.sync to change groups, money, commands, items and messages. Items for
 * offline players are stored as pending thresholds. deliverPending resolves them against the
 * current tiers on a later join and requeues them if the player has left again.
 */
package com.rennolin.inviterewards.reward;

import com.rennolin.inviterewards.InviteRewards;
import com.rennolin.inviterewards.config.ItemSpec;
import com.rennolin.inviterewards.config.PluginConfig;
import com.rennolin.inviterewards.config.RewardTier;
import com.rennolin.inviterewards.hook.LuckPermsHook;
import com.rennolin.inviterewards.hook.VaultHook;
import com.rennolin.inviterewards.storage.Dao;
import com.rennolin.inviterewards.storage.LinkRow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Turns confirmed invite credits into rewards. evaluate() grants every tier the credit count
 * reaches and revokes active tiers it no longer reaches.
 *
 * <p>Ordering: the grant claim is written to the database BEFORE delivery, so nothing is ever
 * delivered a second time.
 */
public final class RewardService {

  /**
   * One shared MiniMessage instance parses every item name and lore line.
   */
  private static final MiniMessage MM = MiniMessage.miniMessage();

  private final InviteRewards plugin;
  private final Dao dao;
  private final LuckPermsHook luckPerms;
  private final VaultHook vault;
  /**
   * The field is volatile so that setConfig can swap the tier list and messages while async and
   * sync tasks read them.
   */
  private volatile PluginConfig config;

  public RewardService(
      InviteRewards plugin,
      Dao dao,
      PluginConfig config,
      LuckPermsHook luckPerms,
      VaultHook vault) {
    this.plugin = plugin;
    this.dao = dao;
    this.config = config;
    this.luckPerms = luckPerms;
    this.vault = vault;
  }

  public void setConfig(PluginConfig config) {
    this.config = config;
  }

  /** Synchronous database work — run off the main thread. */
  public void evaluate(String discordId) {
    try {
      LinkRow link = dao.findLinkByDiscord(discordId);
      if (link == null) {
        return; // not linked to Minecraft yet
      }
      int confirmed = dao.countConfirmedCredits(discordId);
      for (RewardTier tier : config.tiers()) {
        // A threshold equal to the count counts as reached. For example, with tiers 1, 5 and 10
        // and confirmed = 5, tiers 1 and 5 go to grant and tier 10 goes to revoke. revoke does
        // nothing unless tier 10 is active.
        if (tier.threshold() <= confirmed) {
          grant(link, tier);
        } else {
          revoke(link, tier);
        }
      }
    } catch (SQLException e) {
      plugin.getLogger().log(Level.SEVERE, "Failed to evaluate rewards for " + discordId, e);
    }
  }

  /** Worker thread: persist first, deliver later. */
  private void grant(LinkRow link, RewardTier tier) throws SQLException {
    UUID uuid = link.mcUuid();
    // When claimGrant returns true, a full delivery follows, including commands and items.
    // Otherwise the stored status decides what happens.
    if (dao.claimGrant(uuid, tier.threshold(), System.currentTimeMillis())) {
      deliver(link, tier, true);
      return;
    }
    // Granted before but revoked since — reactivate and re-apply group/money.
    // Items and commands never repeat.
    if (Dao.GRANT_REVOKED.equals(dao.grantStatus(uuid, tier.threshold()))) {
      dao.setGrantStatus(uuid, tier.threshold(), Dao.GRANT_ACTIVE);
      deliver(link, tier, false);
    }
  }

  /** Worker thread: persist first, then pull the entitlements. */
  private void revoke(LinkRow link, RewardTier tier) throws SQLException {
    UUID uuid = link.mcUuid();
    // Tiers that were never granted, or are already revoked, are skipped.
    if (!Dao.GRANT_ACTIVE.equals(dao.grantStatus(uuid, tier.threshold()))) {
      return;
    }
    // The status changes before the main-thread task is queued. Only the group and the money are
    // taken back; commands and items given earlier stay with the player.
    dao.setGrantStatus(uuid, tier.threshold(), Dao.GRANT_REVOKED);

    plugin.sync(
        () -> {
          if (tier.luckPermsGroup() != null) {
            revokeGroup(uuid, tier.luckPermsGroup());
          }
          if (tier.money() > 0) {
            withdrawMoney(uuid, tier.money());
          }
          Player player = Bukkit.getPlayer(uuid);
          if (player != null) {
            player.sendMessage(
                config
                    .messages()
                    .get("reward-revoked", Placeholder.unparsed("threshold", Integer.toString(tier.threshold()))));
          }
        });
  }

  /** Applies the tier on the main thread; commands and items only on a full grant. */
  private void deliver(LinkRow link, RewardTier tier, boolean fullGrant) {
    UUID uuid = link.mcUuid();

    plugin.sync(
        () -> {
          Player player = Bukkit.getPlayer(uuid);
          // When the player is offline, the name stored with the link is used for the %player%
          // substitution.
          String name = player != null ? player.getName() : link.mcName();

          if (tier.luckPermsGroup() != null) {
            grantGroup(uuid, tier.luckPermsGroup());
          }
          if (tier.money() > 0) {
            depositMoney(uuid, tier.money());
          }
          // On a reactivation (fullGrant false), only the group, the money and the granted message
          // are applied.
          if (fullGrant) {
            for (String command : tier.commands()) {
              dispatch(command.replace("%player%", name));
            }
            // Items are offline-safe: if the player is offline they wait
            // for the player's next join.
            if (!tier.items().isEmpty()) {
              if (player != null) {
                giveItems(player, tier.items());
              } else {
                // This lambda runs on the main thread, so the pending-queue write is moved to an
                // async task. Only the threshold is stored, and the items are looked up again from
                // the config at delivery time.
                plugin.async(
                    () -> {
                      try {
                        dao.queuePending(uuid, tier.threshold(), System.currentTimeMillis());
                      } catch (SQLException e) {
                        plugin.getLogger()
                            .log(Level.SEVERE, "Failed to queue reward items for " + uuid, e);
                      }
                    });
              }
            }
          }
          if (player != null) {
            player.sendMessage(
                config
                    .messages()
                    .get("reward-granted", Placeholder.unparsed("threshold", Integer.toString(tier.threshold()))));
          }
        });
  }

  /** Delivers any pending items to a player who just logged in. */
  public void deliverPending(UUID uuid) {
    plugin.async(
        () -> {
          try {
            // The thresholds are matched against the tiers in the current config. A threshold
            // missing from the config adds no items, and if nothing matches, the method returns
            // without requeuing.
            List<Integer> thresholds = dao.takePending(uuid);
            if (thresholds.isEmpty()) {
              return;
            }
            List<ItemSpec> specs = new ArrayList<>();
            // For example, thresholds [5] and a tier 5 with two item specs yield both specs. A
            // threshold shared by several tiers collects the items of each.
            for (int threshold : thresholds) {
              for (RewardTier tier : config.tiers()) {
                if (tier.threshold() == threshold) {
                  specs.addAll(tier.items());
                }
              }
            }
            if (specs.isEmpty()) {
              return;
            }
            plugin.sync(
                () -> {
                  Player player = Bukkit.getPlayer(uuid);
                  // Between the async lookup and this main-thread task the player may have
                  // disconnected. In that case every taken threshold is written back.
                  if (player == null) {
                    requeue(uuid, thresholds); // raced with a disconnect
                    return;
                  }
                  giveItems(player, specs);
                  player.sendMessage(config.messages().get("items-pending"));
                });
          } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to deliver pending items for " + uuid, e);
          }
        });
  }

  /**
   * Each threshold is queued separately with a new timestamp. A failure is logged and the loop
   * moves on to the remaining thresholds.
   */
  private void requeue(UUID uuid, List<Integer> thresholds) {
    plugin.async(
        () -> {
          long now = System.currentTimeMillis();
          for (int threshold : thresholds) {
            try {
              dao.queuePending(uuid, threshold, now);
            } catch (SQLException e) {
              plugin.getLogger()
                  .log(Level.SEVERE, "Lost pending reward " + threshold + " for " + uuid, e);
            }
          }
        });
  }

  // --- delivery hooks (sync thread) -----------------------------------------

  private void grantGroup(UUID uuid, String group) {
    // When the hook is missing, granting logs a warning, but revokeGroup and withdrawMoney skip
    // silently.
    if (luckPerms != null) {
      luckPerms.addGroup(uuid, group);
    } else {
      plugin.getLogger()
          .warning("Reward wants group '" + group + "' but LuckPerms is not installed.");
    }
  }

  private void revokeGroup(UUID uuid, String group) {
    if (luckPerms != null) {
      luckPerms.removeGroup(uuid, group);
    }
  }

  private void depositMoney(UUID uuid, double amount) {
    if (vault != null) {
      vault.deposit(uuid, amount);
    } else {
      plugin.getLogger().warning("Reward wants to pay " + amount + " but Vault is not installed.");
    }
  }

  private void withdrawMoney(UUID uuid, double amount) {
    if (vault != null) {
      vault.withdraw(uuid, amount);
    }
  }

  /**
   * RuntimeException is caught so that one failing command does not stop the rest of the tier's
   * commands or the item and message steps after them.
   */
  private void dispatch(String command) {
    try {
      Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    } catch (RuntimeException e) {
      plugin.getLogger().log(Level.WARNING, "Reward command failed: " + command, e);
    }
  }

  /**
   * Specs that build rejects are dropped. Whatever does not fit is dropped at the player's feet,
   * with one inventory-full message per call.
   */
  private void giveItems(Player player, List<ItemSpec> specs) {
    List<ItemStack> stacks = new ArrayList<>();
    for (ItemSpec spec : specs) {
      ItemStack stack = build(spec);
      if (stack != null) {
        stacks.add(stack);
      }
    }
    if (stacks.isEmpty()) {
      return;
    }

    // addItem returns the stacks that did not fit, so an empty map means everything was added.
    Map<Integer, ItemStack> leftover = player.getInventory().addItem(stacks.toArray(new ItemStack[0]));
    if (!leftover.isEmpty()) {
      for (ItemStack stack : leftover.values()) {
        player.getWorld().dropItemNaturally(player.getLocation(), stack);
      }
      player.sendMessage(config.messages().get("inventory-full"));
    }
  }

  /**
   * Returns null for an unknown or air material. The name and lore lines are parsed as
   * MiniMessage.
   */
  private ItemStack build(ItemSpec spec) {
    Material material = Material.matchMaterial(spec.material());
    if (material == null || material.isAir()) {
      plugin.getLogger().warning("Unknown material in rewards: " + spec.material());
      return null;
    }
    ItemStack stack = new ItemStack(material, spec.amount());
    // With no name and no lore, the plain stack is returned without touching its meta.
    if (spec.name() == null && spec.lore().isEmpty()) {
      return stack;
    }

    ItemMeta meta = stack.getItemMeta();
    // If the stack has no meta, the plain stack is returned and the name and lore are not applied.
    if (meta == null) {
      return stack;
    }
    if (spec.name() != null) {
      // Force italics off so display names don't pick up the default rendering.
      meta.displayName(MM.deserialize(spec.name()).decoration(TextDecoration.ITALIC, false));
    }
    if (!spec.lore().isEmpty()) {
      List<Component> lore = new ArrayList<>();
      for (String line : spec.lore()) {
        lore.add(MM.deserialize(line).decoration(TextDecoration.ITALIC, false));
      }
      meta.lore(lore);
    }
    stack.setItemMeta(meta);
    return stack;
  }
}
