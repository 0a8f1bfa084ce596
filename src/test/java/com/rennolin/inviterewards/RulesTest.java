/*
 * Checks the plug-in's rules end to end: the message verify returns for each refused credit, that
 * a ban revokes a credit while a late leave does not, how link codes redeem, which reward tiers
 * and items the config keeps, and how joins are attributed to invites both live and at startup.
 * Most tests build a Harness over the JUnit temporary directory, sometimes after editing its
 * Discord YAML text, and set up invites and members before calling start. The test that restarts
 * several times closes each earlier run itself, so the after-each hook closes only the last.
 */
package com.rennolin.inviterewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.rennolin.inviterewards.config.ItemSpec;
import com.rennolin.inviterewards.config.PluginConfig;
import com.rennolin.inviterewards.config.RewardTier;
import com.rennolin.inviterewards.link.LinkService;
import com.rennolin.inviterewards.link.LinkService.Status;
import com.rennolin.inviterewards.storage.Dao;
import com.rennolin.inviterewards.storage.Database;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

import net.dv8tion.jda.api.entities.Member;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: credit refusals, revocation, link codes, config parsing, attribution. */
class RulesTest {

    /**
     * JUnit supplies a new empty directory for each test, so files written there in one test are
     * never seen by another.
     */
    @TempDir
    Path dir;
    private Harness h;

    /**
     * JUnit makes a new instance of the class for each test, so tests that never build a Harness
     * leave the field null, hence the check.
     */
    @AfterEach
    void close() throws Exception {
        if (h != null) {
            h.close();
        }
    }

    @Test
    void eachRuleRefusesTheCredit() throws Exception {
        // The cap drops from 10 to 1 by rewriting the YAML text, which only takes effect if that
        // exact line is present; with it, the second credited join for inviter 1 in this test is
        // refused.
        h = new Harness(dir, yaml -> Harness.discord(yaml).replace("daily-credit-cap: 10", "daily-credit-cap: 1"))
                .start();
        Member inviter = h.member("1", 30);
        // Joined before the bot was there, so nobody is known to have invited them.
        assertEquals("You are verified. We could not tell who invited you, so nobody was credited.",
                h.verify(h.member("2", 30)));
        Member self = h.member("3", 30);
        // A self-invite verifies with the bare message, giving no reason for the missing credit.
        assertEquals("You are verified.", h.verify(h.invited(self, self)));
        // Member 4 is created with 1 where every other member has 30, and the message blames the
        // account's age.
        assertEquals("You are verified. Your Discord account is too new for your inviter to be credited.",
                h.verify(h.invited(h.member("4", 1), inviter)));
        // This first real credit for inviter 1 uses the whole cap of 1, so member 6 is refused
        // next.
        Member first = h.invited(h.member("5", 30), inviter);
        assertEquals("You are verified, and your inviter has been credited.", h.verify(first));
        assertEquals("You are verified. Your inviter has hit their daily invite limit.",
                h.verify(h.invited(h.member("6", 30), inviter)));
        // Leaving and rejoining must not credit a second time: verifying member 5 again gives only
        // the bare message.
        h.leave(first);
        h.join(first);
        assertEquals("You are verified.", h.verify(first));
        Member gone = h.member("7", 30);
        Member invitedByGone = h.invited(h.member("8", 30), gone);
        // Removing 7 after the invite was set up means member 8's inviter is absent by the time of
        // verify.
        h.members.remove("7");
        assertEquals("You are verified. Whoever invited you is no longer in this server.", h.verify(invitedByGone));
    }

    @Test
    void leavingAfterTheHoldWindowKeepsTheCreditButABanRevokesIt() throws Exception {
        // With a hold window of 0 days, a leave right after verifying already falls after the
        // window, so the count stays at 2.
        h = new Harness(dir, yaml -> Harness.discord(yaml).replace("hold-window-days: 7", "hold-window-days: 0"))
                .start();
        Member inviter = h.member("1", 30);
        Member leaver = h.invited(h.member("2", 30), inviter);
        Member banned = h.invited(h.member("3", 30), inviter);
        h.verify(leaver);
        h.verify(banned);
        h.leave(leaver);
        assertEquals(2, h.dao().countConfirmedCredits("1"));
        // A ban still revokes, dropping the count from 2 to 1 and marking member 3 BANNED.
        h.ban(banned);
        assertEquals(1, h.dao().countConfirmedCredits("1"));
        assertEquals("BANNED", h.dao().findMember("3").state());
    }

    @Test
    void redeemingACode() throws Exception {
        // Runs against the database and DAO directly, with no Harness; try-with-resources closes
        // the database at the end.
        try (Database database = new Database(dir.resolve("data.db").toFile())) {
            Dao dao = new Dao(database);
            LinkService links = new LinkService(dao, PluginConfig.load(new FileConfiguration(), mock(Logger.class)));
            UUID steve = UUID.randomUUID();
            UUID alex = UUID.randomUUID();
            String code = links.issueCode("1");
            // Redeeming the lower-cased code still succeeds, so codes must match without regard to
            // case.
            assertEquals(Status.OK, links.redeem(code.toLowerCase(Locale.ROOT), steve, "Steve").status());
            // Steve is already linked, so even a fresh, valid code for Discord account 2 is
            // refused.
            assertEquals(Status.MC_ALREADY_LINKED, links.redeem(links.issueCode("2"), steve, "Steve").status());
            // The first code was consumed by the successful redeem, so it is now unknown.
            assertEquals(Status.UNKNOWN_CODE, links.redeem(code, alex, "Alex").status());
            String taken = links.issueCode("3");
            // Linking Discord account 3 behind the pending code's back makes redeeming that code
            // give DISCORD_TAKEN.
            dao.insertLink("3", UUID.randomUUID(), "Other", 0);
            assertEquals(Status.DISCORD_TAKEN, links.redeem(taken, alex, "Alex").status());
            // Stored with a time one millisecond before now, which the test expects redeem to
            // treat as expired and report as an unknown code rather than a separate status.
            dao.upsertLinkCode("OLDONE", "4", System.currentTimeMillis() - 1);
            assertEquals(Status.UNKNOWN_CODE, links.redeem("OLDONE", alex, "Alex").status());
        }
    }

    @Test
    void configKeepsOnlyValidTiersAndItems() throws Exception {
        FileConfiguration yaml = new FileConfiguration();
        // Expected fate of each entry: ten and 0 are rejected as thresholds, 4 is a plain value
        // and 6 an empty map, so neither has a reward, and 4 must go without a warning since
        // exactly five are counted. Within 2, STONE's amount 2.7 becomes 2 and lore [1, x] becomes
        // the strings 1 and x, DIRT's quoted amount "3" is not a number and becomes 1, and
        // EMERALD's 0 is replaced by 1.
        yaml.load(new ByteArrayInputStream("""
                rewards:
                  ten: {commands: [a]}
                  0: {commands: [a]}
                  4: plain
                  6: {}
                  2:
                    items:
                      - DIAMOND
                      - {amount: 2}
                      - {material: STONE, amount: 2.7, name: "<red>N", lore: [1, x]}
                      - {material: DIRT, amount: "3"}
                      - {material: EMERALD, amount: 0}
                  1: {money: 1.5}
                """.getBytes(StandardCharsets.UTF_8)));
        Logger log = mock(Logger.class);
        List<RewardTier> tiers = PluginConfig.load(yaml, log).tiers();
        // The YAML lists 2 before 1, but tiers come back sorted ascending by threshold.
        assertEquals(List.of(1, 2), tiers.stream().map(RewardTier::threshold).toList());
        assertEquals(List.of(new ItemSpec("STONE", 2, "<red>N", List.of("1", "x")),
                new ItemSpec("DIRT", 1, null, List.of()), new ItemSpec("EMERALD", 1, null, List.of())),
                tiers.get(1).items());
        // ten, 0, 6 with no reward, DIAMOND that is no map, and the item with no material.
        verify(log, times(5)).warning(anyString());
    }

    @Test
    void anInviteThatVanishedAtItsLastUseCountsButTwoRisingAtOnceCreditNobody() throws Exception {
        // The Harness is built without start so the invites can be set up first.
        h = new Harness(dir, Harness::discord);
        Member a = h.member("1", 30);
        Member b = h.member("2", 30);
        h.invite("last", a, 4, 5);
        h.invite("x", b, 0, 0);
        h.invite("y", a, 0, 0);
        h.start();
        // 'last' was set with 4 and 5, one short of its limit, and is removed after start; the
        // next join is still attributed to it, as an invite that vanished at its final use.
        h.invites.remove("last");
        h.join(h.member("3", 30));
        assertEquals("last", h.dao().findMember("3").inviteCode());
        // Both x and y rise by one for a single join, so which was used is ambiguous and member 4
        // gets no inviter.
        h.invite("x", b, 1, 0);
        h.invite("y", a, 1, 0);
        h.join(h.member("4", 30));
        assertNull(h.dao().findMember("4").inviterId());
    }

    @Test
    void joinsWhileOfflineAreRecoveredWithAnInviterOnlyWhenThereIsNoDoubt() throws Exception {
        // Three runs share one temporary directory and so one database; each earlier run is closed
        // by hand before the next Harness replaces the field.
        h = new Harness(dir, Harness::discord);
        h.invite("abc", h.member("1", 30), 2, 0);
        h.start();
        // Recording member 1's own join here means later runs treat only newer members as missed.
        h.join(h.members.get("1"));
        h.close();

        h = new Harness(dir, Harness::discord);
        // The second run sees abc up by one and exactly one unrecorded member, so start attributes
        // member 2 to 1 and the later verify credits them.
        h.invite("abc", h.member("1", 30), 3, 0);
        Member missed = h.member("2", 30);
        h.start();
        assertEquals("1", h.dao().findMember("2").inviterId());
        assertEquals("You are verified, and your inviter has been credited.", h.verify(missed));
        h.close();

        h = new Harness(dir, Harness::discord);
        // The third run sees abc up by only one but two unrecorded members, 3 and 4, so neither
        // gets an inviter.
        h.invite("abc", h.member("1", 30), 4, 0);
        h.member("3", 30);
        h.member("4", 30);
        h.start();
        assertNull(h.dao().findMember("3").inviterId());
        assertNull(h.dao().findMember("4").inviterId());
    }
}
