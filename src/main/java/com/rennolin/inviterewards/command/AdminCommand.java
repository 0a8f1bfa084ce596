/*
 * Handles /invitereward with four subcommands: reload, status, unlink and attribute. Argument
 * checks and name resolution happen on the main thread. Database work then goes through
 * plugin.async, and every reply returns through plugin.sync via reply. Names resolve to UUIDs
 * without network lookups, so a player who is neither online nor in the offline cache is reported
 * as unknown.
 */
package com.rennolin.inviterewards.command;

import com.rennolin.inviterewards.InviteRewards;
import com.rennolin.inviterewards.config.RewardTier;
import com.rennolin.inviterewards.reward.RewardService;
import com.rennolin.inviterewards.storage.Dao;
import com.rennolin.inviterewards.storage.LinkRow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * /invitereward support commands. Everything that touches storage runs on the
 * plugin's worker thread, and the reply is scheduled back to the main thread.
 */
public final class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Also the order in which tab completion offers the subcommands.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "status", "unlink", "attribute");

    private final InviteRewards plugin;
    private final Dao dao;
    private final RewardService rewards;

    public AdminCommand(InviteRewards plugin, Dao dao, RewardService rewards) {
        this.plugin = plugin;
        this.dao = dao;
        this.rewards = rewards;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after the usage text stops Bukkit from also printing the plugin.yml
        // usage.
        if (args.length == 0) {
            sender.sendMessage(Component.text("/invitereward <reload|status <player>"
                    + "|unlink <player>|attribute <discordId> <inviterId>>"));
            return true;
        }
        // Lowercasing with Locale.ROOT keeps matching stable under locales with special case
        // rules, such as Turkish dotted i.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> reload(sender);
            case "status" -> status(sender, args);
            case "unlink" -> unlink(sender, args);
            case "attribute" -> attribute(sender, args);
            default -> sender.sendMessage(Component.text("Unknown subcommand."));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // copyPartialMatches keeps entries that start with the typed text, ignoring case. For
            // example, "ST" yields "status".
            return StringUtil.copyPartialMatches(args[0], SUBCOMMANDS, new ArrayList<>());
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Only online names are offered here, although resolve also accepts cached offline
            // players.
            if (sub.equals("status") || sub.equals("unlink")) {
                List<String> names = new ArrayList<>();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    names.add(player.getName());
                }
                return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
            }
        }
        return List.of();
    }

    private void reload(CommandSender sender) {
        // Runs on the main thread. The new config reaches the services before the reply is sent.
        plugin.reloadPluginConfig();
        sender.sendMessage(Component.text("Rewards and messages reloaded. "
                + "Discord settings need a server restart."));
    }

    private void status(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sender.sendMessage(Component.text("Usage: /invitereward status <player>"));
            return;
        }
        // Resolved on the main thread, before going async, because resolve calls the Bukkit API.
        UUID uuid = resolve(args[1]);
        if (uuid == null) {
            sender.sendMessage(Component.text("Unknown player: " + args[1]));
            return;
        }
        plugin.async(() -> {
            try {
                LinkRow link = dao.findLinkByUuid(uuid);
                if (link == null) {
                    reply(sender, args[1] + " is not linked to Discord.");
                    return;
                }
                // Confirmed credits are counted by Discord id, but grants below are looked up by
                // player UUID and tier threshold.
                int confirmed = dao.countConfirmedCredits(link.discordId());
                StringBuilder sb = new StringBuilder();
                sb.append(args[1]).append(" -> Discord ").append(link.discordId())
                        .append(", confirmed invites: ").append(confirmed);
                for (RewardTier tier : plugin.config().tiers()) {
                    // A null status means no grant is recorded for that tier. Otherwise the stored
                    // state is shown in lower case, one tier per line.
                    String state = dao.grantStatus(uuid, tier.threshold());
                    sb.append("\n  ").append(tier.threshold()).append(": ").append(
                            state == null ? "not granted" : state.toLowerCase(Locale.ROOT));
                }
                reply(sender, sb.toString());
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "status lookup failed", e);
                reply(sender, "Lookup failed - see the console.");
            }
        });
    }

    private void unlink(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sender.sendMessage(Component.text("Usage: /invitereward unlink <player>"));
            return;
        }
        UUID uuid = resolve(args[1]);
        if (uuid == null) {
            sender.sendMessage(Component.text("Unknown player: " + args[1]));
            return;
        }
        plugin.async(() -> {
            try {
                // Returns false when no link existed. The action is logged either way, and only
                // the reply tells the two cases apart.
                boolean removed = dao.deleteLinkByUuid(uuid);
                plugin.getLogger().info("Admin " + sender.getName() + " unlinked " + args[1]);
                reply(sender, removed ? "Unlinked " + args[1] + "." : args[1] + " was not linked.");
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "unlink failed", e);
                reply(sender, "Unlink failed - see the console.");
            }
        });
    }

    private void attribute(CommandSender sender, String[] args) {
        if (args.length != 3) {
            sender.sendMessage(Component.text("Usage: /invitereward attribute <discordId> <inviterId>"));
            return;
        }
        // Both ids are taken as typed, with no format check. Only an exact self-invite is
        // rejected, before any database work.
        String invited = args[1];
        String inviter = args[2];
        if (invited.equals(inviter)) {
            sender.sendMessage(Component.text("A member cannot invite themselves."));
            return;
        }
        plugin.async(() -> {
            try {
                // A false result covers both an unknown invited member and one who already has an
                // inviter. Either way nothing is changed and no rewards are evaluated.
                if (!dao.setInviterIfAbsent(invited, inviter)) {
                    reply(sender, "That member is unknown, or already has an inviter.");
                    return;
                }
                plugin.getLogger().info("Admin " + sender.getName()
                        + " attributed " + invited + " to " + inviter);
                // Only the inviter is re-evaluated, because the new attribution can only raise
                // that member's count. For example, "attribute 111 222" evaluates "222".
                rewards.evaluate(inviter);
                reply(sender, "Attributed " + invited + " to " + inviter + ".");
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "attribute failed", e);
                reply(sender, "Attribution failed - see the console.");
            }
        });
    }

    /** Online first, then the offline-player cache - never a blocking lookup. */
    private UUID resolve(String name) {
        // Tries online players first, then the server's offline cache, and returns null when
        // neither knows the name.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached == null ? null : cached.getUniqueId();
    }

    /**
     * Messages are built on the worker, but sending is always scheduled on the main thread. The
     * sender may be the console.
     */
    private void reply(CommandSender sender, String message) {
        plugin.sync(() -> sender.sendMessage(Component.text(message)));
    }
}
