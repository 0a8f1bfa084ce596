/*
 * Redeems a Discord-issued link code for the player who runs /link. Only players may use it, and
 * exactly one argument is required. LinkService.redeem runs on the worker thread, and each result
 * status maps to a config message key sent back on the main thread. After a successful link,
 * rewards for that Discord account are evaluated straight away on the worker.
 */
package com.rennolin.inviterewards.command;

import com.rennolin.inviterewards.InviteRewards;
import com.rennolin.inviterewards.discord.DiscordBot;
import com.rennolin.inviterewards.link.LinkService;
import com.rennolin.inviterewards.reward.RewardService;

import java.sql.SQLException;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /link &lt;code&gt; - redeems a code issued on Discord.
 */
public final class LinkCommand implements CommandExecutor {

    private final InviteRewards plugin;
    private final LinkService links;
    private final RewardService rewards;

    public LinkCommand(InviteRewards plugin, LinkService links, RewardService rewards) {
        this.plugin = plugin;
        this.links = links;
        this.rewards = rewards;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get plain text, since there is no player account to link.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can link an account."));
            return true;
        }
        if (args.length != 1) {
            player.sendMessage(plugin.config().messages().get("link-usage"));
            return true;
        }

        // The code is passed on exactly as typed, with no trimming or case change here.
        String code = args[0];
        plugin.async(() -> {
            try {
                LinkService.Result result = links.redeem(code,
                        player.getUniqueId(), player.getName());

                switch (result.status()) {
                    case OK -> {
                        // Without a running bot the raw Discord id is shown
                        // instead of the user's name.
                        DiscordBot bot = plugin.bot();
                        // The name is resolved on the worker before scheduling, so the main-thread
                        // lambda only captures a finished string.
                        String name = bot == null ? result.discordId()
                                : bot.userName(result.discordId());
                        plugin.sync(() -> player.sendMessage(plugin.config().messages()
                                .get("link-success", Placeholder.unparsed("user", name))));
                        // Award any tiers the newly linked member now qualifies for.
                        rewards.evaluate(result.discordId());
                    }
                    case UNKNOWN_CODE -> send(player, "link-unknown-code");
                    case MC_ALREADY_LINKED -> send(player, "link-already-linked");
                    case DISCORD_TAKEN -> send(player, "link-discord-taken");
                    // Any other status sends the player nothing.
                    default -> {
                    }
                }
            } catch (SQLException e) {
                // The failure reply is fixed text rather than a config message.
                plugin.getLogger().log(Level.SEVERE, "Failed to redeem link code", e);
                plugin.sync(() -> player.sendMessage(
                        Component.text("Linking failed. Tell an admin.")));
            }
        });
        return true;
    }

    private void send(Player player, String key) {
        // The message is looked up when the main-thread task runs, so a reload in between uses the
        // new text.
        plugin.sync(() -> player.sendMessage(plugin.config().messages().get(key)));
    }
}
