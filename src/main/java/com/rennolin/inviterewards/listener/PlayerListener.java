/*
 * Reacts to a player joining the server. On an async task it looks up the player's link by UUID
 * and, if a link exists, updates the stored name and re-evaluates rewards for the linked Discord
 * ID. Separately, it asks RewardService to hand over any queued items. Player data is read on the
 * event thread before the async task starts.
 */
package com.rennolin.inviterewards.listener;

import com.rennolin.inviterewards.InviteRewards;
import com.rennolin.inviterewards.reward.RewardService;
import com.rennolin.inviterewards.storage.Dao;
import com.rennolin.inviterewards.storage.LinkRow;

import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PlayerListener implements Listener {

  private final InviteRewards plugin;
  private final Dao dao;
  private final RewardService rewards;

  public PlayerListener(InviteRewards plugin, Dao dao, RewardService rewards) {
    this.plugin = plugin;
    this.dao = dao;
    this.rewards = rewards;
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    UUID uuid = player.getUniqueId();
    String name = player.getName();

    // Database lookups and rewards.evaluate block, so they run through plugin.async instead of
    // inside the event handler.
    plugin.async(
        () -> {
          try {
            LinkRow link = dao.findLinkByUuid(uuid);
            if (link == null) {
              return;
            }
            // Keep the stored name fresh.
            dao.refreshLinkName(uuid, name);
            // Catch up on grants/revocations missed while the player was offline.
            rewards.evaluate(link.discordId());
          } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Join lookup failed for " + name, e);
          }
        });

    // This runs for every joining player, linked or not, and does not wait for the lookup above.
    // deliverPending schedules its own async work.
    rewards.deliverPending(uuid);
  }
}
