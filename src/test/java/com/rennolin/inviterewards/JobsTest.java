/*
 * Runs the plug-in end to end through Harness, one test for each job. Each test builds a Harness
 * in a fresh temporary folder with or without the Discord config, starts it, drives Discord events
 * and game or console commands, then checks three things: lines printed by the server, rows read
 * through a second Dao connection, and Mockito verifications on the JDA, LuckPerms and Vault
 * mocks. The field h is closed after every test, including a test that reassigns it.
 */
package com.rennolin.inviterewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyDouble;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.components.MessageTopLevelComponent;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.requests.restaction.CommandListUpdateAction;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the plug-in, numbered as in JOBS.md. */
class JobsTest {

    /**
     * JUnit gives each test an empty folder, so no data.db carries over between tests.
     */
    @TempDir
    Path dir;
    private Harness h;

    @AfterEach
    void close() throws Exception {
        h.close();
    }

    @Test
    void job01EnableWritesTheDefaultsAndWorksWithoutDiscord() throws Exception {
        h = new Harness(dir, null);
        h.server.addPlugin("LuckPerms");
        h.server.addPlugin("Vault");
        h.start();
        Path folder = dir.resolve("plugins/InviteRewards");
        assertTrue(Files.readString(folder.resolve("config.yml")).contains("link-success"));
        assertTrue(Files.exists(folder.resolve("data.db")));
        assertTrue(h.printed("Discord is not configured yet"));
        assertTrue(h.printed("LuckPerms is installed but its API is not registered"));
        assertTrue(h.printed("Vault is installed but no economy plugin is registered"));
        h.console("invitereward status Nobody");
        assertTrue(h.printed("[Console] Unknown player: Nobody"));
    }

    @Test
    void job01FailedDiscordLoginIsLoggedAndTheRestWorks() throws Exception {
        h = new Harness(dir, Harness::discord);
        // build throwing stands for a refused login; the plug-in must carry on without a bot, and
        // reload must still work.
        when(h.builder.build()).thenThrow(new IllegalStateException("login refused"));
        h.start();
        assertNull(h.plugin.bot());
        assertTrue(h.printed("Could not connect to Discord"));
        h.console("invitereward reload");
        assertTrue(h.printed("[Console] Rewards and messages reloaded."));
    }

    @Test
    void job02ReadyRegistersLinkTakesTheBaselineAndPostsOrAdoptsTheVerifyMessage() throws Exception {
        h = new Harness(dir, Harness::discord);
        // The command update must be stubbed before start, since ready registers /link on the
        // guild.
        CommandListUpdateAction update = Harness.action(CommandListUpdateAction.class, null);
        when(h.guild.updateCommands()).thenReturn(update);
        h.invite("abc", h.member("1", 30), 2, 0);
        h.start();
        verify(update).addCommands(argThat((CommandData command) -> command.getName().equals("link")));
        // The baseline saved at ready holds the invite's 2 uses.
        assertEquals(2, h.dao().loadInviteCache().get("abc").uses());
        verify(h.channel).sendMessage(any(MessageCreateData.class));
        assertEquals("900", h.dao().getMeta("verify_message_id"));
        h.close();

        // After a restart, with the stored message deleted, our own message in the channel is adopted.
        h = new Harness(dir, Harness::discord);
        // The button id carries the stored installation id, which marks the message as this
        // installation's own and lets it be adopted. With no message stored under 900, the channel
        // scan finds this one.
        Message own = h.message("901", "inviterewards:verify:" + h.dao().getMeta("installation_id") + ":old");
        h.history.add(own);
        h.start();
        assertTrue(h.printed("Adopted the verification message"));
        assertEquals("901", h.dao().getMeta("verify_message_id"));
        verify(own).editMessageComponents(any(MessageTopLevelComponent[].class));
        verify(h.channel, never()).sendMessage(any(MessageCreateData.class));
        assertFalse(h.printed("token conflict"));
        h.close();

        // Without Manage Server only invite tracking is off: /link and the verify message still come.
        h = new Harness(dir.resolve("unmanaged"), Harness::discord);
        when(h.guild.getSelfMember().hasPermission(Permission.MANAGE_SERVER)).thenReturn(false);
        update = Harness.action(CommandListUpdateAction.class, null);
        when(h.guild.updateCommands()).thenReturn(update);
        h.invite("abc", h.member("1", 30), 2, 0);
        h.start();
        assertTrue(h.printed("Invite tracking is disabled"));
        verify(update).addCommands(argThat((CommandData command) -> command.getName().equals("link")));
        // With tracking off no invites are fetched, so no cache is saved.
        assertTrue(h.dao().loadInviteCache().isEmpty());
        verify(h.channel).sendMessage(any(MessageCreateData.class));
    }

    @Test
    void job03JoinStoresTheInviterWhoseInviteUsesRose() throws Exception {
        // At start, abc has 2 uses, other 5 and vanity 7 with no inviter, which fetch drops. Only
        // abc then rises to 3, a rise of 1, so the join is credited to member 1 through abc.
        h = new Harness(dir, Harness::discord);
        Member inviter = h.member("1", 30);
        h.invite("abc", inviter, 2, 0);
        h.invite("other", h.member("2", 30), 5, 0);
        h.invite("vanity", null, 7, 0);
        h.start();
        h.invite("abc", inviter, 3, 0);
        Member joined = h.member("3", 30);
        h.join(joined);
        var row = h.dao().findMember("3");
        assertEquals("1", row.inviterId());
        assertEquals("abc", row.inviteCode());
        assertEquals(joined.getTimeCreated().toInstant().toEpochMilli(), row.accountCreated());
    }

    @Test
    void job04VerifyGivesTheRoleAndCreditsTheInviter() throws Exception {
        // No invites exist at start, so the baseline is empty, and invited's new invite at 1 use
        // is the single rise that identifies the inviter.
        h = new Harness(dir, Harness::discord).start();
        Member member = h.invited(h.member("2", 30), h.member("1", 30));
        assertEquals("You are verified, and your inviter has been credited.", h.verify(member));
        verify(h.guild).addRoleToMember(member, h.role);
        assertTrue(h.dao().findMember("2").isVerified());
        assertEquals(1, h.dao().countConfirmedCredits("1"));
    }

    @Test
    void job05LeavingInsideTheHoldWindowRevokesTheCreditAndPullsGroupAndMoney() throws Exception {
        h = new Harness(dir, Harness::discord).withHooks().start();
        // Withdrawals fail from here on, so leaving must still pull the group, try the 500 and
        // only log the failure.
        when(h.economy.withdrawPlayer(any(), anyDouble())).thenReturn(new EconomyResponse(false, "no funds"));
        Member inviter = h.member("1", 30);
        h.link(inviter);
        Member member = h.invited(h.member("2", 30), inviter);
        h.verify(member);
        h.leave(member);
        assertEquals(0, h.dao().countConfirmedCredits("1"));
        assertEquals("LEFT", h.dao().findMember("2").state());
        verify(h.nodes).remove(h.node);
        verify(h.economy).withdrawPlayer(any(), eq(500.0));
        assertTrue(h.printed("Could not withdraw 500.0 for"));
        // The inviter is linked as Steve, so Steve is told in game that the tier was lost.
        assertTrue(h.printed("[Steve] You no longer have 1 confirmed invites"));
    }

    @Test
    void job06DiscordLinkGivesAFreshCodeOrSaysAlreadyLinked() throws Exception {
        h = new Harness(dir, Harness::discord).start();
        Member member = h.member("1", 30);
        // Two requests from the same account give different codes, and per the later check only
        // the newest is accepted.
        String first = h.slash(member);
        String second = h.slash(member);
        assertNotEquals(first, second);
        // replies holds both answers in order, so index 1 is the second code's message.
        assertTrue(h.replies.get(1).endsWith("in game within 10 minutes."));
        Player steve = h.server.join("Steve");
        h.command(steve, "link " + first);
        assertTrue(h.printed("[Steve] That code is unknown or has expired."));
        h.command(steve, "link " + second);
        assertEquals("You are already linked to **Steve**.", h.slash(member));
    }

    @Test
    void job07GameLinkLinksTheAccountsOrSaysWhyNot() throws Exception {
        h = new Harness(dir, Harness::discord).start();
        // The console gets a refusal, and a player without a code gets the usage line.
        h.console("link ABCDEF");
        assertTrue(h.printed("[Console] Only players can link an account."));
        Player steve = h.server.join("Steve");
        h.command(steve, "link");
        assertTrue(h.printed("[Steve] Usage: /link <code>"));
        h.link(h.member("1", 30));
        assertTrue(h.printed("[Steve] Linked to Discord account user1."));
        h.command(steve, "link " + h.slash(h.member("2", 30)));
        assertTrue(h.printed("[Steve] Your account is already linked."));
        String code = h.slash(h.member("3", 30));
        // Member 3's Discord account is linked directly in the database, so Alex's code runs into
        // an account already taken.
        h.dao().insertLink("3", UUID.randomUUID(), "Other", 0);
        h.command(h.server.join("Alex"), "link " + code);
        assertTrue(h.printed("[Alex] That Discord account is already linked to another player."));
    }

    @Test
    void job08AReachedTierDeliversEverythingOnce() throws Exception {
        h = new Harness(dir, Harness::discord).withHooks().start();
        Member inviter = h.member("1", 30);
        // The credit comes before Steve is linked, so the tier's rewards wait and are all
        // delivered when the link is made.
        h.verify(h.invited(h.member("2", 30), inviter));
        h.link(inviter);
        assertTrue(h.printed("[server] console command: say Steve invited a friend to Discord!"));
        assertTrue(h.printed("[Steve] received 3 x DIAMOND \"Inviter's Diamond\" [Thanks for growing the community.]"));
        assertTrue(h.printed("[Steve] You reached 1 invites - enjoy your reward!"));
        verify(h.nodes).add(h.node);
        Player steve = h.server.getPlayerExact("Steve");
        verify(h.economy).depositPlayer(argThat(p -> p.getUniqueId().equals(steve.getUniqueId())), eq(500.0));

        // Quitting and rejoining must not repeat the delivery: the command, the items and the
        // deposit each stay at one.
        h.server.quit("Steve");
        h.server.join("Steve");
        h.settle();
        assertEquals(1, h.count("console command: say"));
        assertEquals(1, h.count("received 3 x DIAMOND"));
        verify(h.economy, times(1)).depositPlayer(any(), eq(500.0));
    }

    @Test
    void job09JoiningRefreshesTheNameAndDeliversWaitingItems() throws Exception {
        h = new Harness(dir, Harness::discord).start();
        Member inviter = h.member("1", 30);
        h.link(inviter);
        UUID steve = h.server.getPlayerExact("Steve").getUniqueId();
        h.server.quit("Steve");
        // The stored name is changed while Steve is offline, so the broadcast shows the stored
        // name instead of a live one.
        h.dao().refreshLinkName(steve, "OldName");
        h.verify(h.invited(h.member("2", 30), inviter));
        assertTrue(h.printed("console command: say OldName invited a friend"));
        // No hooks are registered here, so the group and the money are only logged, and the items
        // wait because Steve is offline.
        assertTrue(h.printed("but LuckPerms is not installed"));
        assertTrue(h.printed("but Vault is not installed"));
        assertFalse(h.printed("received"));

        Player player = h.server.join("Steve");
        // 36 stacks of 64 stone fill every main inventory slot, so the waiting diamonds must be
        // dropped at Steve's feet.
        for (int i = 0; i < 36; i++) {
            player.getInventory().addItem(new ItemStack(Material.STONE, 64));
        }
        h.settle();
        assertTrue(h.printed("[Steve] dropped at their feet: 3 x DIAMOND"));
        assertTrue(h.printed("[Steve] Your inventory was full"));
        assertTrue(h.printed("[Steve] Your waiting reward items have been delivered."));
        // Rejoining writes the current name back into the link.
        assertEquals("Steve", h.dao().findLinkByUuid(steve).mcName());
    }

    @Test
    void job10ReloadRereadsRewardsAndMessages() throws Exception {
        h = new Harness(dir, Harness::discord).start();
        h.link(h.member("1", 30));
        Path config = dir.resolve("plugins/InviteRewards/config.yml");
        // Tier 1 becomes tier 7 and the usage message is rewritten on disk; only reload makes the
        // plug-in use the new text.
        Files.writeString(config, Files.readString(config).replace("rewards:\n  1:", "rewards:\n  7:")
                .replace("<red>Usage: /link <code></red>", "Type /link and your code."));
        h.console("invitereward reload");
        h.console("invitereward status Steve");
        assertTrue(h.printed("\n  7: not granted"));
        h.command(h.server.getPlayerExact("Steve"), "link");
        assertTrue(h.printed("[Steve] Type /link and your code."));
    }

    @Test
    void job11StatusShowsTheDiscordIdInvitesAndTiers() throws Exception {
        h = new Harness(dir, Harness::discord).start();
        Member inviter = h.member("1", 30);
        h.verify(h.invited(h.member("2", 30), inviter));
        h.link(inviter);
        h.console("invitereward status Steve");
        // The expected line is matched exactly: the Discord id, one confirmed invite, and tier 1
        // shown as active.
        assertTrue(h.printed("[Console] Steve -> Discord 1, confirmed invites: 1\n  1: active"));
    }

    @Test
    void job12UnlinkRemovesTheLink() throws Exception {
        h = new Harness(dir, Harness::discord).start();
        h.link(h.member("1", 30));
        h.console("invitereward unlink Steve");
        assertTrue(h.printed("[Console] Unlinked Steve."));
        // After unlink, no link is found for the Discord id.
        assertNull(h.dao().findLinkByDiscord("1"));
    }

    @Test
    void job13AttributeStoresAnInviterOnlyWhenThereIsNone() throws Exception {
        h = new Harness(dir, Harness::discord).start();
        // Member 2 joins with no invites in the guild, so it is stored without an inviter.
        h.join(h.member("2", 30));
        h.console("invitereward attribute 2 2");
        assertTrue(h.printed("[Console] A member cannot invite themselves."));
        h.console("invitereward attribute 2 1");
        assertTrue(h.printed("[Console] Attributed 2 to 1."));
        assertEquals("1", h.dao().findMember("2").inviterId());
        // Member 2 already has inviter 1 now, so a second attribution is refused.
        h.console("invitereward attribute 2 3");
        assertTrue(h.printed("[Console] That member is unknown, or already has an inviter."));
    }

    @Test
    void job14TabCompletesSubcommandsThenOnlinePlayers() throws Exception {
        h = new Harness(dir, null).start();
        h.server.join("Steve");
        h.server.join("Alex");
        var console = h.server.getConsoleSender();
        // The first argument completes against subcommand names, the second against online player
        // names, and attribute gets no suggestions.
        assertEquals(List.of("status"), h.server.tabComplete(console, "invitereward st"));
        assertEquals(List.of("Steve"), h.server.tabComplete(console, "invitereward unlink st"));
        assertEquals(List.of(), h.server.tabComplete(console, "invitereward attribute "));
    }

    @Test
    void job15TimersPurgeExpiredCodesAndReclaimTheVerifyButton() throws Exception {
        h = new Harness(dir, Harness::discord).start();
        // A link code is stored directly with 1 as its last argument, the value the purge timer is
        // expected to clear.
        h.dao().upsertLinkCode("OLDONE", "5", 1);
        // The stored verify message 900 now carries a button from another installation, so the
        // timer must log the claim and edit the button back.
        Message claimed = h.message("900", "inviterewards:verify:elsewhere:other");
        h.messages.put("900", claimed);
        // 12000 ticks are run at once, so the repeating timers fire before settle waits for the
        // work they queued.
        h.server.tick(12_000);
        h.settle();
        assertNull(h.dao().consumeLinkCode("OLDONE", 0));
        assertTrue(h.printed("being claimed by another installation (elsewhere)"));
        verify(claimed, atLeastOnce()).editMessageComponents(any(MessageTopLevelComponent[].class));
    }

    @Test
    void job16DisableShutsTheBotDrainsTheWorkerAndClosesTheDatabase() throws Exception {
        h = new Harness(dir, Harness::discord).start();
        AtomicBoolean ran = new AtomicBoolean();
        // A slow task is queued just before shutdown; it must have finished by the time shutdown
        // returns.
        h.plugin.async(() -> {
            try {
                Thread.sleep(200);
                ran.set(true);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        h.server.shutdown();
        assertTrue(ran.get());
        verify(h.jda).shutdown();
        // No WAL file left beside data.db shows that the database was closed cleanly.
        assertFalse(Files.exists(dir.resolve("plugins/InviteRewards/data.db-wal")));
    }
}
