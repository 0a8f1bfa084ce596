package com.rennolin.inviterewards.discord;

import com.rennolin.inviterewards.InviteRewards;
import com.rennolin.inviterewards.config.PluginConfig;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.guild.GuildBanEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder;
import com.rennolin.inviterewards.link.LinkService;
import com.rennolin.inviterewards.reward.RewardService;
import com.rennolin.inviterewards.storage.Dao;
import com.rennolin.inviterewards.storage.LinkRow;
import com.rennolin.inviterewards.storage.MemberRow;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * The Discord side of the plugin: invite tracking, member lifecycle, the
 * verification button and the `/link` command.
 */
public final class DiscordBot extends ListenerAdapter {

    /**
     * Button ids take the form prefix:installation:session. The prefix already holds two colon
     * segments, which marker() relies on.
     */
    private static final String VERIFY_BUTTON_PREFIX = "inviterewards:verify";

    /** {@code app_meta} key holding the verify message's discord id. */
    private static final String META_VERIFY_MESSAGE = "verify_message_id";

    /** {@code app_meta} key holding the installation id: survives restarts, not copies. */
    private static final String META_INSTALLATION = "installation_id";

    /** Unique per process. */
    private final String sessionId = shortId();

    /** Stable per installation. Two servers from one folder copy collide. Read at start. */
    private volatile String installationId = "unknown";

    private final InviteRewards plugin;
    private final Dao dao;
    private final RewardService rewards;
    private final LinkService links;
    private final InviteTracker tracker;

    /**
     * setConfig replaces this while gateway and async threads read it. Marking it volatile makes
     * the new snapshot visible to them.
     */
    private volatile PluginConfig config;
    /**
     * This stays null until start(), so guild() and userName() check for null.
     */
    private JDA jda;

    public DiscordBot(InviteRewards plugin, Dao dao, PluginConfig config,
            RewardService rewards, LinkService links) {
        this.plugin = plugin;
        this.dao = dao;
        this.config = config;
        this.rewards = rewards;
        this.links = links;
        // The tracker gets its own reference to the config, so setConfig must update both.
        this.tracker = new InviteTracker(plugin, dao, config);
    }

    /** Swaps in a new config, for this bot and its invite tracker. */
    public void setConfig(PluginConfig config) {
        this.config = config;
        tracker.setConfig(config);
    }

    /** Resolves a Discord user's name over REST. Blocking - call off-thread. */
    public String userName(String discordId) {
        if (jda == null) {
            return discordId;
        }
        try {
            return jda.retrieveUserById(discordId).complete().getName();
        } catch (RuntimeException e) {
            return discordId;
        }
    }

    public void start() {
        // No message content, no presences. Verification is button-only and the
        // invite fingerprint needs only usage counts, so both stay private.
        jda = JDABuilder.createLight(config.token(),
                        EnumSet.of(GatewayIntent.GUILD_MEMBERS, GatewayIntent.GUILD_MODERATION))
                .addEventListeners(this)
                .build();
    }

    public void shutdown() {
        if (jda == null) {
            return;
        }
        // The bot first shuts down gracefully and is forced after 10 s. When interrupted, it
        // forces shutdown and restores the interrupt flag.
        jda.shutdown();
        try {
            if (!jda.awaitShutdown(10, TimeUnit.SECONDS)) {
                jda.shutdownNow();
            }
        } catch (InterruptedException e) {
            jda.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private Guild guild() {
        return jda == null ? null : jda.getGuildById(config.guildId());
    }

    @Override
    public void onReady(ReadyEvent event) {
        Guild guild = guild();
        if (guild == null) {
            plugin.getLogger().severe("Guild " + config.guildId()
                    + " not found. Is the bot invited to it, and is discord.guild-id correct?");
            return;
        }

        // Without it only the baseline is skipped; /link and the verify message are still set up.
        boolean tracking = guild.getSelfMember().hasPermission(Permission.MANAGE_SERVER);
        if (!tracking) {
            plugin.getLogger().severe("The bot lacks the Manage Server permission, "
                    + "so it cannot read invites. Invite tracking is disabled.");
        }

        guild.updateCommands().addCommands(
                Commands.slash("link", "Get a code to link your Minecraft account")).queue();

        // Baseline snapshot + verify button both touch the network, so neither
        // may block the gateway thread.
        plugin.async(() -> {
            try {
                // This must run before ensureVerifyMessage. Otherwise buttonId() would write the
                // placeholder "unknown" into the button. If it fails, the placeholder stays.
                installationId = loadInstallationId();
                if (tracking) {
                    tracker.bootstrap(guild);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to build the invite baseline", e);
            }
            // This runs even when the baseline failed, so members can still verify.
            ensureVerifyMessage(guild);
        });
    }

    /** The stable id for this install, created once and then kept in data.db. */
    private String loadInstallationId() throws SQLException {
        // The first run writes a fresh id, and every later start reads it back.
        String existing = dao.getMeta(META_INSTALLATION);
        if (existing != null) {
            return existing;
        }
        String fresh = shortId();
        dao.setMeta(META_INSTALLATION, fresh);
        return fresh;
    }

    /** {@code custom_id} is capped at 100 chars; both segments are 8 already. */
    private static String shortId() {
        // The first 8 characters of a UUID string are hex digits before its first hyphen, so no
        // colon gets into the id. The full id is 20 + 1 + 8 + 1 + 8 = 38 characters.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Encodes {@code installation/session} into the persistent button.
     *
     * <p>A second server copied from this folder reuses the installation id but
     * generates its own session, which is what lets the two tell they are not
     * the same process.
     */
    private String buttonId() {
        return VERIFY_BUTTON_PREFIX + ":" + installationId + ":" + sessionId;
    }

    private record Marker(String installation, String session) {
    }

    /** Reads a button id back into its two parts, or null if it has too few segments. */
    private static Marker marker(String customId) {
        // For example, "inviterewards:verify:1a2b3c4d:5e6f7a8b" splits into four parts, so
        // parts[2] is the installation and parts[3] the session.
        var parts = customId.split(":");
        // A bare prefix gives two parts and returns null, which callers treat as a button with no
        // known owner.
        if (parts.length < 4) {
            return null;
        }
        return new Marker(parts[2], parts[3]);
    }

    /**
     * Makes the verification message ours.
     *
     * <p>Uses the stored message if it still exists, otherwise adopts our own
     * message already in the channel, and only posts a new one when neither is
     * found.
     */
    private void ensureVerifyMessage(Guild guild) {
        TextChannel channel = guild.getTextChannelById(config.verifyChannelId());
        if (channel == null) {
            plugin.getLogger().severe("Verify channel " + config.verifyChannelId()
                    + " not found - members will not be able to verify.");
            return;
        }

        Message message = retrieveStored(channel);

        if (message == null) {
            // Nothing stored or the stored message is gone. Look for our own
            // message before posting a duplicate.
            message = findVerifyMessage(channel);
            if (message != null) {
                storeVerifyMessage(message.getId());
                plugin.getLogger().info("Adopted the verification message already in the channel.");
            }
        }

        if (message == null) {
            postVerifyMessage(channel);
            return;
        }

        // The stored message is also claimed, so after a restart it points at the new session.
        claim(message);
    }

    /** The stored verify message, or null if it is gone or unreadable. */
    private Message retrieveStored(TextChannel channel) {
        try {
            String storedId = dao.getMeta(META_VERIFY_MESSAGE);
            if (storedId == null) {
                return null;
            }
            // complete() blocks on REST, so this is only called from async work.
            return channel.retrieveMessageById(storedId).complete();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to read the verify message id", e);
            return null;
        } catch (RuntimeException gone) {
            // ErrorResponseException: the message was deleted by hand.
            return null;
        }
    }

    /**
     * Scans recent history for our verification message.
     *
     * <p>Only reached when the stored id is missing or stale. Requires
     * Read Message History; without it the scan fails and we post anew.
     */
    private Message findVerifyMessage(TextChannel channel) {
        try {
            // Only the last 50 messages are scanned. An older verify message is missed, and a new
            // one gets posted.
            var history = channel.getHistory().retrievePast(50).complete();
            for (Message message : history) {
                // Messages from other bots are ignored, even when they carry a button with the
                // same prefix.
                if (!message.getAuthor().equals(message.getJDA().getSelfUser())) {
                    continue;
                }
                if (verifyButton(message) != null) {
                    return message;
                }
            }
            return null;
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not scan the verify channel: "
                    + e.getMessage());
            return null;
        }
    }

    /** The verification button on {@code message}, or null if it has none. */
    private Button verifyButton(Message message) {
        return message.getComponentTree()
                .find(Button.class, b -> b.getCustomId() != null
                        && b.getCustomId().startsWith(VERIFY_BUTTON_PREFIX))
                .orElse(null);
    }

    /**
     * Points the message's button at this session, so every click is routed
     * to this process from then on. Warns when the button belonged to another
     * installation.
     */
    private void claim(Message message) {
        Button current = verifyButton(message);
        Marker held = current == null ? null : marker(current.getCustomId());

        // A different session from the same installation is the normal restart case, so it is
        // claimed without a warning.
        if (held != null && !held.installation().equals(installationId)) {
            warnConflict("another installation (" + held.installation() + ")");
        }

        // All components are replaced by one row. This also picks up a changed button label from
        // the config.
        message.editMessageComponents(ActionRow.of(
                        Button.success(buttonId(), config.verifyButton())))
                .queue(ok -> {
                }, e -> plugin.getLogger().warning(
                        "Could not claim the verification message: " + e.getMessage()));
    }

    /**
     * Re-reads the stored button and, if another process holds it, warns and
     * takes it back.
     */
    public void checkForConflict() {
        Guild guild = guild();
        if (guild == null) {
            return;
        }
        TextChannel channel = guild.getTextChannelById(config.verifyChannelId());
        if (channel == null) {
            return;
        }

        Message message = retrieveStored(channel);
        if (message == null) {
            return;
        }

        Button current = verifyButton(message);
        Marker held = current == null ? null : marker(current.getCustomId());
        // onReady has already claimed the message for this session. Any other session found later
        // has claimed it since.
        if (held == null || held.session().equals(sessionId)) {
            // Still ours, or no button we can read.
            return;
        }

        // Same installation but a different session means another process started from a copy of
        // this data.db.
        boolean localCopy = held.installation().equals(installationId);
        warnConflict(localCopy
                ? "a second copy of this same installation - the plugin folder was copied"
                : "another installation (" + held.installation() + ")");
        claim(message);
    }

    /** Loud, repeated: every new member is handled twice while this stands. */
    private void warnConflict(String who) {
        plugin.getLogger().severe("Discord bot token conflict: the verification message is "
                + "being claimed by " + who + ".");
        plugin.getLogger().severe("Two servers appear to be sharing one bot token. Each keeps "
                + "its own data.db, so invite attribution and rewards will diverge between "
                + "them, and members will be handled twice.");
        plugin.getLogger().severe("Give every server its own Discord application and token.");
    }

    /** Stores the message id, logging - but not throwing - on failure. */
    private void storeVerifyMessage(String id) {
        try {
            dao.setMeta(META_VERIFY_MESSAGE, id);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to store the verify message id", e);
        }
    }

    private void postVerifyMessage(TextChannel channel) {
        channel.sendMessage(new MessageCreateBuilder()
                        .addContent("**" + config.verifyTitle() + "**\n" + config.verifyBody())
                        .addComponents(ActionRow.of(Button.success(buttonId(), config.verifyButton())))
                        .build())
                .queue(message -> plugin.async(() -> storeVerifyMessage(message.getId())),
                        e -> plugin.getLogger().severe("Could not post the verify message: "
                                + e.getMessage()));
    }

    @Override
    public void onGuildMemberJoin(GuildMemberJoinEvent event) {
        if (!event.getGuild().getId().equals(config.guildId())) {
            return;
        }
        if (event.getUser().isBot()) {
            return;
        }
        // Resolution hits the network; keep it off the gateway thread. The
        // MemberRow + inviter mapping must outlive this event, because a member
        // can verify days later.
        Member member = event.getMember();
        plugin.async(() -> {
            try {
                // Attribution is resolved before the row is written, and the join time is taken
                // after resolving.
                InviteTracker.Attribution attribution = tracker.resolve(event.getGuild());
                tracker.insertMember(member, attribution, System.currentTimeMillis());
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Failed to record join of " + member.getId(), e);
            } catch (RuntimeException e) {
                // Most likely a Discord REST failure from resolve(); logged so
                // an unrecorded attribution does not go unnoticed.
                plugin.getLogger().log(Level.SEVERE,
                        "Failed to resolve the inviter of " + member.getId(), e);
            }
        });
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Matching on the prefix alone means buttons from an older session or another installation
        // still verify members here.
        if (!event.getComponentId().startsWith(VERIFY_BUTTON_PREFIX)) {
            return;
        }
        Member member = event.getMember();
        Guild guild = event.getGuild();
        // These are null when the interaction did not come from a guild.
        if (member == null || guild == null) {
            return;
        }

        Role role = guild.getRoleById(config.verifiedRoleId());
        if (role == null) {
            event.reply("Verification is misconfigured - the verified role does not exist.")
                    .setEphemeral(true).queue();
            plugin.getLogger().severe("Verified role " + config.verifiedRoleId() + " not found.");
            return;
        }

        // A managed role can never be assigned, whatever the bot's permissions,
        // so it gets its own message.
        if (role.isManaged()) {
            event.reply("Verification is misconfigured - tell an admin.")
                    .setEphemeral(true).queue();
            plugin.getLogger().severe("The verified role '" + role.getName()
                    + "' is managed by an integration (a bot or booster role) and cannot be"
                    + " assigned to members. Set verified-role-id to a normal role.");
            return;
        }

        Member self = guild.getSelfMember();
        if (!self.hasPermission(Permission.MANAGE_ROLES) || !self.canInteract(role)) {
            // Missing permission, or the bot's own role is not above the
            // verified role in the hierarchy.
            event.reply("Verification is misconfigured - tell an admin.")
                    .setEphemeral(true).queue();
            plugin.getLogger().severe("Cannot assign the verified role '" + role.getName()
                    + "': give the InviteRewards bot the Manage Roles permission and move"
                    + " its own role above the verified role in Server Settings > Roles.");
            return;
        }

        // REST round-trips plus DAO work follow, so answer later.
        event.deferReply(true).queue();

        // Nothing is written to the database unless the role was added. A failed role call only
        // reports an error.
        guild.addRoleToMember(member, role).queue(ok -> plugin.async(() -> {
            String message;
            try {
                message = processVerification(guild, member);
            } catch (RuntimeException e) {
                // The role is already on, so the user must still hear back
                // something - an unanswered deferred reply just spins.
                plugin.getLogger().log(Level.SEVERE,
                        "Verification failed for " + member.getId(), e);
                message = "You are verified, but something went wrong. Tell an admin.";
            }
            event.getHook().sendMessage(message).setEphemeral(true).queue();
        }), error -> {
            plugin.getLogger().severe("Could not assign the verified role: "
                    + error.getMessage() + " (is the bot's role above it?)");
            event.getHook().sendMessage("Could not assign your role. Tell an admin.")
                    .setEphemeral(true).queue();
        });
    }

    /**
     * Marks the member verified and credits their inviter if eligible.
     *
     * @return the message shown to the user
     */
    private String processVerification(Guild guild, Member member) {
        try {
            // This row supplies the inviter and the account creation time used by the credit
            // checks.
            MemberRow row = tracker.ensureMember(member);

            long at = System.currentTimeMillis();
            // Persist verification whether or not anyone is credited.
            dao.markVerified(member.getId(), at);

            String inviterId = row.inviterId();
            String rejection = creditRejection(guild, member, row, inviterId, at);
            if (rejection != null) {
                return rejection.isEmpty() ? "You are verified." : "You are verified. " + rejection;
            }

            // When no credit row is inserted, the inviter's rewards are not re-evaluated.
            if (!dao.insertCredit(member.getId(), inviterId, at)) {
                // No credit was inserted.
                return "You are verified.";
            }

            // Evaluation runs after the insert, so the inviter's count includes this member.
            rewards.evaluate(inviterId);
            return "You are verified, and your inviter has been credited.";
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Verification failed for " + member.getId(), e);
            return "You are verified, but something went wrong on the server. Tell an admin.";
        }
    }

    /**
     * Returns why credit cannot be granted, or null when it can.
     *
     * <p>The empty string means nobody is credited but no explanation is shown.
     */
    private String creditRejection(Guild guild, Member member, MemberRow row, String inviterId, long now)
            throws SQLException {
        if (inviterId == null) {
            return "We could not tell who invited you, so nobody was credited.";
        }
        // Inviting yourself is rejected without an explanation.
        if (inviterId.equals(member.getId())) {
            return "";
        }
        // A member who already has a credit row gets no second one, with no explanation shown.
        if (dao.hasCredit(member.getId())) {
            // Already credited once.
            return "";
        }
        // With a 7-day minimum, an account created 3 days ago gives 259,200,000 < 604,800,000, so
        // it is rejected.
        if (now - row.accountCreated() < config.minAccountAgeMillis()) {
            return "Your Discord account is too new for your inviter to be credited.";
        }
        if (config.dailyCreditCap() > 0) {
            // This is a rolling 24-hour window, not a calendar day. With a cap of 10, the 11th
            // credit inside the window is refused because 10 >= 10.
            long since = now - TimeUnit.DAYS.toMillis(1);
            if (dao.countCreditsSince(inviterId, since) >= config.dailyCreditCap()) {
                return "Your inviter has hit their daily invite limit.";
            }
        }
        // Checked last: it is the one check that calls the REST API.
        if (!isStillMember(guild, inviterId)) {
            return "Whoever invited you is no longer in this server.";
        }
        return null;
    }

    private boolean isStillMember(Guild guild, String userId) {
        try {
            // This blocks on REST. It is only reached from async verification work.
            return guild.retrieveMemberById(userId).complete() != null;
        } catch (RuntimeException e) {
            // Unknown member or Missing Access - treat as not a member.
            return false;
        }
    }

    @Override
    public void onGuildMemberRemove(GuildMemberRemoveEvent event) {
        if (!event.getGuild().getId().equals(config.guildId())) {
            return;
        }
        if (event.getUser().isBot()) {
            return;
        }
        String userId = event.getUser().getId();
        // Leaving only revokes the credit within the hold window.
        plugin.async(() -> revoke(userId, MemberRow.LEFT, false));
    }

    @Override
    public void onGuildBan(GuildBanEvent event) {
        if (!event.getGuild().getId().equals(config.guildId())) {
            return;
        }
        if (event.getUser().isBot()) {
            return;
        }
        String userId = event.getUser().getId();
        // A ban revokes the credit whatever the hold window.
        plugin.async(() -> revoke(userId, MemberRow.BANNED, true));
    }

    /**
     * Revokes the member's credit and re-evaluates their inviter.
     *
     * @param immediate true for a ban, which revokes regardless of the hold window
     */
    private void revoke(String userId, String exitType, boolean immediate) {
        try {
            long now = System.currentTimeMillis();
            // The exit is recorded even when no credit is revoked.
            dao.markGone(userId, now, exitType);

            boolean revoked = immediate
                    ? dao.revokeAlways(userId, now, Dao.REASON_BANNED)
                    : dao.revokeIfWithinWindow(userId, now, config.holdWindowMillis());
            if (!revoked) {
                return;
            }

            // After revoking, the inviter is re-evaluated so their tiers are checked against the
            // lower count.
            String inviterId = dao.creditInviter(userId);
            if (inviterId != null) {
                rewards.evaluate(inviterId);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to revoke the credit for " + userId, e);
        }
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        if (!"link".equals(event.getName())) {
            return;
        }
        String discordId = event.getUser().getId();

        // We are still on the gateway thread; everything past deferReply()
        // runs on the executor.
        event.deferReply(true).queue();

        plugin.async(() -> {
            try {
                LinkRow existing = dao.findLinkByDiscord(discordId);
                // Each Discord account links to at most one player, so an already linked user gets
                // no new code.
                if (existing != null) {
                    event.getHook().sendMessage("You are already linked to **"
                            + existing.mcName() + "**.").queue();
                    return;
                }

                String code = links.issueCode(discordId);
                // For example, 600,000 ms shows as 10 minutes. The config floor of 1 minute keeps
                // this from showing 0.
                long minutes = TimeUnit.MILLISECONDS.toMinutes(config.codeExpiryMillis());
                event.getHook().sendMessage("Run `/link " + code + "` in game within "
                        + minutes + " minutes.").queue();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to issue a link code", e);
                event.getHook().sendMessage("Something went wrong. Tell an admin.").queue();
            }
        });
    }
}
