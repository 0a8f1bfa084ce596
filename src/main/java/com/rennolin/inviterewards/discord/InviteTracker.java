/*
 * Works out who invited a newly joined Discord member by comparing the guild's invites with a
 * snapshot taken before the join. bootstrap must run first: it sets the in-memory baseline, and it
 * may record members who joined while the server was offline. After that, each resolve fetches the
 * invites again, finds which invite's uses rose, moves the baseline forward and saves it through
 * the Dao, so a restart can pick up from the same point. insertMember and ensureMember store
 * member rows with whatever attribution was found.
 */
package com.rennolin.inviterewards.discord;

import com.rennolin.inviterewards.InviteRewards;
import com.rennolin.inviterewards.config.PluginConfig;
import com.rennolin.inviterewards.storage.CachedInvite;
import com.rennolin.inviterewards.storage.Dao;
import com.rennolin.inviterewards.storage.MemberRow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Invite;
import net.dv8tion.jda.api.entities.Member;

/**
 * Tells who invited a member by comparing the guild's invite uses with the last snapshot.
 *
 * <p>Every call comes on the plugin's worker thread, one at a time, and its REST calls block.
 */
public final class InviteTracker {

    /** Who invited a member, and through which code; both null when it cannot be told. */
    public record Attribution(String inviterId, String code) {
    }

    /** An invite used since the last snapshot, and by how many uses. */
    private record Use(CachedInvite invite, int rise) {
    }

    /**
     * Shared result for "cannot tell": both fields are null, so the stored member row gets no
     * inviter and no code.
     */
    private static final Attribution UNKNOWN = new Attribution(null, null);

    private final InviteRewards plugin;
    private final Dao dao;
    /**
     * Volatile, so a config passed to setConfig from another thread is seen by the worker's next
     * read.
     */
    private volatile PluginConfig config;

    /** The invites as last seen, by code. */
    private Map<String, CachedInvite> baseline = Map.of();

    public InviteTracker(InviteRewards plugin, Dao dao, PluginConfig config) {
        this.plugin = plugin;
        this.dao = dao;
        this.config = config;
    }

    public void setConfig(PluginConfig config) {
        this.config = config;
    }

    /**
     * Takes the guild's invites as the baseline. Members who joined since the saved baseline are
     * recorded first, with an inviter only when the invites leave no doubt.
     */
    public void bootstrap(Guild guild) throws SQLException {
        // The saved cache and its timestamp are read before the current invites are fetched, so
        // the comparison below sees the uses from both sides of the downtime.
        Map<String, CachedInvite> saved = dao.loadInviteCache();
        long savedAt = dao.cacheUpdatedAt();
        Map<String, CachedInvite> current = fetch(guild);
        long now = System.currentTimeMillis();

        // Recovery runs only when it is enabled, when a cache was saved before (savedAt above 0),
        // and when the guild is small enough to load every member; otherwise it just takes the new
        // baseline.
        if (config.recoverMissedJoins() && savedAt > 0
                && guild.getMemberCount() <= config.recoveryMaxGuildSize()) {
            List<Member> missed = new ArrayList<>();
            // loadMembers().get() blocks until the whole member list is loaded. Bots, members who
            // joined before the saved snapshot and members already stored are skipped.
            for (Member member : guild.loadMembers().get()) {
                if (!member.getUser().isBot()
                        && member.getTimeJoined().toInstant().toEpochMilli() > savedAt
                        && dao.findMember(member.getId()) == null) {
                    missed.add(member);
                }
            }
            // Example: two members joined offline and invite abc went from 2 to 4 uses. Then
            // missed has size 2 and the rise is 2, so both are stored with UNKNOWN instead of
            // being credited to abc's inviter.
            List<Use> used = used(saved, current);
            // One join and one invite used once: that invite is the one. Anything more is a guess.
            Attribution attribution = missed.size() == 1 && used.size() == 1 && used.get(0).rise() == 1
                    ? attribution(used) : UNKNOWN;
            for (Member member : missed) {
                insertMember(member, attribution, now);
            }
            if (!missed.isEmpty()) {
                plugin.getLogger().info("Recorded " + missed.size() + " member(s) who joined while "
                        + "the server was offline" + (attribution.inviterId() == null
                        ? "; set their inviters with /invitereward attribute." : "."));
            }
        }
        // The baseline moves on and is saved even when recovery was skipped, so the next join is
        // compared with the invites as they stand now.
        baseline = current;
        dao.replaceInviteCache(current.values(), now);
    }

    /** The invite whose uses rose since the baseline, which then moves on to the current invites. */
    public Attribution resolve(Guild guild) throws SQLException {
        // The baseline is replaced before the result is chosen, so a join that cannot be
        // attributed still does not spill its uses into the next comparison.
        Map<String, CachedInvite> current = fetch(guild);
        List<Use> used = used(baseline, current);
        baseline = current;
        dao.replaceInviteCache(current.values(), System.currentTimeMillis());
        // Unlike bootstrap, this does not check that the rise is exactly 1. One invite whose uses
        // went from 3 to 5 is still attributed, while two invites that both rose give UNKNOWN.
        return used.size() == 1 ? attribution(used) : UNKNOWN;
    }

    public void insertMember(Member member, Attribution attribution, long now) throws SQLException {
        // insertMemberIfAbsent leaves an existing row as it is, so a member seen twice keeps the
        // first inviter stored.
        dao.insertMemberIfAbsent(member.getId(), attribution.inviterId(), attribution.code(),
                member.getTimeCreated().toInstant().toEpochMilli(), now);
    }

    /** The member's row, stored first with no inviter when the member joined before the bot. */
    public MemberRow ensureMember(Member member) throws SQLException {
        MemberRow row = dao.findMember(member.getId());
        if (row == null) {
            insertMember(member, UNKNOWN, System.currentTimeMillis());
            // The row is read back after the insert, so callers always get what storage holds
            // rather than a value built here.
            row = dao.findMember(member.getId());
        }
        return row;
    }

    /** The guild's invites by code. A vanity URL has no inviter and is left out. */
    private static Map<String, CachedInvite> fetch(Guild guild) {
        Map<String, CachedInvite> invites = new LinkedHashMap<>();
        // complete() blocks the worker until the REST call returns. The LinkedHashMap keeps the
        // order Discord listed the invites in.
        for (Invite invite : guild.retrieveInvites().complete()) {
            // Invites without an inviter never enter the map, so their uses can never rise in used
            // and they are never attributed.
            if (invite.getInviter() != null) {
                invites.put(invite.getCode(), new CachedInvite(invite.getCode(),
                        invite.getInviter().getId(), invite.getUses(), invite.getMaxUses()));
            }
        }
        return invites;
    }

    /**
     * The invites used since {@code before}: uses rose (a new invite counts from 0), or the invite
     * vanished one use short of its max uses, which its last use does.
     */
    private static List<Use> used(Map<String, CachedInvite> before, Map<String, CachedInvite> after) {
        List<Use> used = new ArrayList<>();
        for (CachedInvite now : after.values()) {
            CachedInvite then = before.get(now.code());
            // An invite missing from before counts from 0: a new invite seen with 1 use gives a
            // rise of 1. A drop in uses gives a rise of 0 or less and is ignored.
            int rise = now.uses() - (then == null ? 0 : then.uses());
            if (rise > 0) {
                used.add(new Use(now, rise));
            }
        }
        for (CachedInvite then : before.values()) {
            // A vanished invite counts only when it had a use limit and stood one short of it.
            // With maxUses 5 and 4 uses it counts as one use; one with maxUses 0 (no limit) is
            // taken as deleted and never counts.
            if (!after.containsKey(then.code()) && then.maxUses() > 0 && then.uses() == then.maxUses() - 1) {
                used.add(new Use(then, 1));
            }
        }
        return used;
    }

    /**
     * Callers pass a list with at least one entry, and only its first entry is read.
     */
    private static Attribution attribution(List<Use> used) {
        CachedInvite invite = used.get(0).invite();
        return new Attribution(invite.inviterId(), invite.code());
    }
}
