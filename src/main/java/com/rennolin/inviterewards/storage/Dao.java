/*
 * Runs the plugin's queries for meta values, the invite cache, members, credits, links, link
 * codes, reward grants and pending deliveries against the single connection taken from Database.
 * Each method prepares and closes its own statement, and results come back as the CachedInvite,
 * MemberRow and LinkRow records, or null for a missing row. Deduplication relies on the schema's
 * keys: INSERT OR IGNORE and conditional UPDATEs report through their affected-row count whether
 * this call won. The three multi-statement methods turn auto-commit off, commit or roll back, then
 * restore whatever mode the connection had before.
 */
package com.rennolin.inviterewards.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All SQL, in one place. Races on unique rows are settled with
 * {@code INSERT OR IGNORE}; multi-statement replacements run in transactions.
 */
public final class Dao {

    /** Claim statuses for reward delivery. */
    public static final String GRANT_ACTIVE = "ACTIVE";
    public static final String GRANT_REVOKED = "REVOKED";

    /** Reasons a credit is withdrawn. */
    public static final String REASON_LEFT = "LEFT";
    /**
     * Only REASON_LEFT is written inside this class, by revokeIfWithinWindow; the other reasons
     * reach the table through the reason argument of revokeAlways.
     */
    public static final String REASON_BANNED = "BANNED";
    public static final String REASON_MANUAL = "MANUAL";

    /**
     * Meta key under which replaceInviteCache stores its timestamp and from which cacheUpdatedAt
     * reads it back.
     */
    private static final String META_CACHE_UPDATED = "invite_cache_updated_at";

    /**
     * Shared by every method; while a transactional method has auto-commit off, any other
     * statement run on this connection joins its transaction.
     */
    private final Connection db;

    public Dao(Database database) {
        // Dao has no close method, so the connection's lifetime belongs to Database.
        this.db = database.connection();
    }

    // ---------------------------------------------------------------- meta

    /** Timestamp of the last persisted invite-cache snapshot, 0 if never or unreadable. */
    public long cacheUpdatedAt() throws SQLException {
        String value = getMeta(META_CACHE_UPDATED);
        // A missing key means no snapshot was ever saved.
        if (value == null) {
            return 0L;
        }
        try {
            // The value is stored as text; a malformed one is treated like a missing one, so a
            // stored "abc" yields 0 rather than an exception.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Returns the stored value, or null when no row has that key; v is NOT NULL in the schema, so
     * null here always means absent.
     */
    public String getMeta(String key) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT v FROM meta WHERE k = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public void setMeta(String key, String value) throws SQLException {
        // Upsert: inserts the pair, or when k already exists overwrites only v.
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT INTO meta (k, v) VALUES (?, ?) ON CONFLICT(k) DO UPDATE SET v = excluded.v")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        }
    }

    // --------------------------------------------------------- invite cache

    public Map<String, CachedInvite> loadInviteCache() throws SQLException {
        Map<String, CachedInvite> result = new HashMap<>();
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT code, inviter_id, uses, max_uses FROM invite_cache");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // code is the table's primary key, so each map entry corresponds to exactly one
                // row; an empty table gives an empty map.
                result.put(rs.getString(1),
                        new CachedInvite(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getInt(4)));
            }
        }
        return result;
    }

    /** Replaces the whole invite cache in one transaction and stamps {@code now}. */
    public void replaceInviteCache(Collection<CachedInvite> invites, long now) throws SQLException {
        // Remembers the caller's auto-commit mode so the finally block restores it rather than
        // forcing it on.
        boolean autoCommit = db.getAutoCommit();
        db.setAutoCommit(false);
        try {
            // Deleting everything first makes invites absent from the new collection vanish; an
            // empty collection leaves the table empty but still stamps now.
            try (PreparedStatement ps = db.prepareStatement("DELETE FROM invite_cache")) {
                ps.executeUpdate();
            }
            try (PreparedStatement ps = db.prepareStatement(
                    "INSERT INTO invite_cache (code, inviter_id, uses, max_uses, updated_at) VALUES (?, ?, ?, ?, ?)")) {
                for (CachedInvite invite : invites) {
                    ps.setString(1, invite.code());
                    ps.setString(2, invite.inviterId());
                    ps.setInt(3, invite.uses());
                    ps.setInt(4, invite.maxUses());
                    ps.setLong(5, now);
                    ps.addBatch();
                }
                // All rows are sent as one batch inside the open transaction.
                ps.executeBatch();
            }
            // Same upsert as setMeta, run inside this transaction so the stamp commits or rolls
            // back together with the cache rows.
            try (PreparedStatement ps = db.prepareStatement(
                    "INSERT INTO meta (k, v) VALUES (?, ?) ON CONFLICT(k) DO UPDATE SET v = excluded.v")) {
                ps.setString(1, META_CACHE_UPDATED);
                ps.setString(2, Long.toString(now));
                ps.executeUpdate();
            }
            db.commit();
        } catch (SQLException e) {
            // Undoes the delete as well, so a failed insert, for example two entries with the same
            // code clashing on the primary key, leaves the previous snapshot intact before the
            // exception propagates.
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(autoCommit);
        }
    }

    // -------------------------------------------------------------- members

    public MemberRow findMember(String discordId) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT discord_id, inviter_id, invite_code, account_created, first_joined_at, "
                        + "verified_at, left_at, state FROM members WHERE discord_id = ?")) {
            ps.setString(1, discordId);
            try (ResultSet rs = ps.executeQuery()) {
                // Null when the member has never joined.
                return rs.next() ? readMember(rs) : null;
            }
        }
    }

    private static MemberRow readMember(ResultSet rs) throws SQLException {
        // wasNull has to be checked right after each getLong, because getLong returns 0 for SQL
        // NULL; reading the two nullable columns first ties each check to its own column.
        long verified = rs.getLong(6);
        boolean verifiedNull = rs.wasNull();
        long left = rs.getLong(7);
        boolean leftNull = rs.wasNull();
        return new MemberRow(
                rs.getString(1), rs.getString(2), rs.getString(3),
                rs.getLong(4), rs.getLong(5),
                verifiedNull ? null : verified,
                leftNull ? null : left,
                rs.getString(8));
    }

    /**
     * Records a join. An existing row (rejoin) keeps its attribution; only
     * {@code left_at} is cleared and the state reset from its verification.
     */
    public void insertMemberIfAbsent(String discordId, String inviterId, String inviteCode,
                                     long accountCreated, long now) throws SQLException {
        // On conflict, inviter_id, invite_code, account_created and first_joined_at are left
        // untouched, so the first join's attribution survives a rejoin.
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT INTO members (discord_id, inviter_id, invite_code, account_created, "
                        + "first_joined_at, state) VALUES (?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT(discord_id) DO UPDATE SET left_at = NULL, "
                        + "state = CASE WHEN members.verified_at IS NULL THEN ? ELSE ? END")) {
            ps.setString(1, discordId);
            ps.setString(2, inviterId);
            ps.setString(3, inviteCode);
            ps.setLong(4, accountCreated);
            ps.setLong(5, now);
            // Parameter 6 is the state for a new row; parameters 7 and 8 feed the CASE for an
            // existing row: JOINED when it was never verified, VERIFIED otherwise.
            ps.setString(6, MemberRow.JOINED);
            ps.setString(7, MemberRow.JOINED);
            ps.setString(8, MemberRow.VERIFIED);
            ps.executeUpdate();
        }
    }

    /** Marks a member verified, keeping the time of the first verification. */
    public void markVerified(String discordId, long now) throws SQLException {
        // COALESCE keeps an existing verified_at, so only the first call stamps the time, while
        // state is set to VERIFIED on every call; an unknown id updates nothing.
        try (PreparedStatement ps = db.prepareStatement(
                "UPDATE members SET verified_at = COALESCE(verified_at, ?), state = ? WHERE discord_id = ?")) {
            ps.setLong(1, now);
            ps.setString(2, MemberRow.VERIFIED);
            ps.setString(3, discordId);
            ps.executeUpdate();
        }
    }

    /**
     * Overwrites left_at on every call; state is whatever the caller passes, such as
     * MemberRow.LEFT or MemberRow.BANNED, and insertMemberIfAbsent resets both on rejoin.
     */
    public void markGone(String discordId, long now, String state) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(
                "UPDATE members SET left_at = ?, state = ? WHERE discord_id = ?")) {
            ps.setLong(1, now);
            ps.setString(2, state);
            ps.setString(3, discordId);
            ps.executeUpdate();
        }
    }

    /**
     * Fills in the inviter only if nothing is recorded yet.
     * Returns true when a value was actually set.
     */
    public boolean setInviterIfAbsent(String discordId, String inviterId) throws SQLException {
        // Returns false both when the member row does not exist and when an inviter is already
        // set, since either way no row matches.
        try (PreparedStatement ps = db.prepareStatement(
                "UPDATE members SET inviter_id = ? WHERE discord_id = ? AND inviter_id IS NULL")) {
            ps.setString(1, inviterId);
            ps.setString(2, discordId);
            return ps.executeUpdate() > 0;
        }
    }

    // --------------------------------------------------------------- credits

    /** Whether a credit row exists for this invitee, revoked or not. */
    public boolean hasCredit(String invitedId) throws SQLException {
        // invited_id is the primary key, so at most one row can match.
        try (PreparedStatement ps = db.prepareStatement("SELECT 1 FROM invite_credits WHERE invited_id = ?")) {
            ps.setString(1, invitedId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Inserts a credit. The unique {@code invited_id} makes a duplicate a no-op,
     * so two code paths racing to credit the same verification cannot both count.
     *
     * @return true when this call created the credit
     */
    public boolean insertCredit(String invitedId, String inviterId, long now) throws SQLException {
        // OR IGNORE turns a primary-key clash into zero affected rows, which surfaces as false
        // rather than an SQLException.
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT OR IGNORE INTO invite_credits (invited_id, inviter_id, credited_at) VALUES (?, ?, ?)")) {
            ps.setString(1, invitedId);
            ps.setString(2, inviterId);
            ps.setLong(3, now);
            return ps.executeUpdate() > 0;
        }
    }

    /** The credited inviter for an invitee, or null. */
    public String creditInviter(String invitedId) throws SQLException {
        // Still returns the inviter after the credit is revoked, because revoked_at is not
        // checked.
        try (PreparedStatement ps = db.prepareStatement("SELECT inviter_id FROM invite_credits WHERE invited_id = ?")) {
            ps.setString(1, invitedId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Withdraws a credit only if it is still unrevoked AND was credited within
     * the dispute window. Returns true when a revocation actually happened.
     * Re-checking the unrevoked condition makes duplicate leave events harmless.
     */
    public boolean revokeIfWithinWindow(String invitedId, long now, long windowMillis) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(
                "UPDATE invite_credits SET revoked_at = ?, revoke_reason = ? "
                        + "WHERE invited_id = ? AND revoked_at IS NULL AND credited_at > ?")) {
            ps.setLong(1, now);
            ps.setString(2, REASON_LEFT);
            ps.setString(3, invitedId);
            // The cutoff is strict: with now = 1,000,000 and windowMillis = 600,000 it is 400,000,
            // so a credit at 400,001 is revoked but one at exactly 400,000 is kept.
            ps.setLong(4, now - windowMillis);
            return ps.executeUpdate() > 0;
        }
    }

    /** Withdraws a credit unconditionally (bans and admin actions). */
    public boolean revokeAlways(String invitedId, long now, String reason) throws SQLException {
        // COALESCE keeps the first revocation time but the reason is always overwritten: a credit
        // revoked as LEFT at t1 and then banned at t2 keeps revoked_at = t1 with reason BANNED.
        // Returns true whenever the credit row exists, even if it was already revoked.
        try (PreparedStatement ps = db.prepareStatement(
                "UPDATE invite_credits SET revoked_at = COALESCE(revoked_at, ?), revoke_reason = ? "
                        + "WHERE invited_id = ?")) {
            ps.setLong(1, now);
            ps.setString(2, reason);
            ps.setString(3, invitedId);
            return ps.executeUpdate() > 0;
        }
    }

    public int countConfirmedCredits(String inviterId) throws SQLException {
        // Counts only unrevoked credits; COUNT(*) without GROUP BY returns a single row, which
        // holds 0 for an inviter with no credits.
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT COUNT(*) FROM invite_credits WHERE inviter_id = ? AND revoked_at IS NULL")) {
            ps.setString(1, inviterId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** Credits granted at or after {@code since}, revoked ones included. */
    public int countCreditsSince(String inviterId, long since) throws SQLException {
        // Inclusive lower bound, unlike the strict cutoff in revokeIfWithinWindow: a credit at
        // exactly since is counted.
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT COUNT(*) FROM invite_credits WHERE inviter_id = ? AND credited_at >= ?")) {
            ps.setString(1, inviterId);
            ps.setLong(2, since);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    // ---------------------------------------------------------------- links

    public LinkRow findLinkByDiscord(String discordId) throws SQLException {
        // Null when the Discord account has no link.
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT discord_id, mc_uuid, mc_name, linked_at FROM links WHERE discord_id = ?")) {
            ps.setString(1, discordId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readLink(rs) : null;
            }
        }
    }

    public LinkRow findLinkByUuid(UUID uuid) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT discord_id, mc_uuid, mc_name, linked_at FROM links WHERE mc_uuid = ?")) {
            // UUIDs are stored in their canonical string form, the same form insertLink writes.
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readLink(rs) : null;
            }
        }
    }

    private static LinkRow readLink(ResultSet rs) throws SQLException {
        // UUID.fromString throws IllegalArgumentException if the stored mc_uuid is not a valid
        // UUID string.
        return new LinkRow(rs.getString(1), UUID.fromString(rs.getString(2)), rs.getString(3), rs.getLong(4));
    }

    /** Inserts a link; returns false when either side was already linked (unique violation). */
    public boolean insertLink(String discordId, UUID uuid, String name, long now) throws SQLException {
        // discord_id is the primary key and mc_uuid is UNIQUE, so a clash on either side is
        // ignored and reported as false.
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT OR IGNORE INTO links (discord_id, mc_uuid, mc_name, linked_at) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, discordId);
            ps.setString(2, uuid.toString());
            ps.setString(3, name);
            ps.setLong(4, now);
            return ps.executeUpdate() > 0;
        }
    }

    /** Updates the stored Minecraft name when it has changed. */
    public void refreshLinkName(UUID uuid, String name) throws SQLException {
        // The mc_name <> ? guard skips the write when the name is unchanged; an unlinked uuid
        // matches nothing and raises no error.
        try (PreparedStatement ps = db.prepareStatement(
                "UPDATE links SET mc_name = ? WHERE mc_uuid = ? AND mc_name <> ?")) {
            ps.setString(1, name);
            ps.setString(2, uuid.toString());
            ps.setString(3, name);
            ps.executeUpdate();
        }
    }

    /**
     * True when a link row was removed, false when the uuid was not linked.
     */
    public boolean deleteLinkByUuid(UUID uuid) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("DELETE FROM links WHERE mc_uuid = ?")) {
            ps.setString(1, uuid.toString());
            return ps.executeUpdate() > 0;
        }
    }

    // ---------------------------------------------------------- link codes

    /** Issues (or re-issues) the one-time code for a Discord account. */
    public void upsertLinkCode(String code, String discordId, long expiresAt) throws SQLException {
        // One transaction, so the old code is only removed if the new one is stored.
        boolean autoCommit = db.getAutoCommit();
        db.setAutoCommit(false);
        try {
            // The old code must go first: discord_id is UNIQUE on link_codes, so inserting a
            // second code for the same account would fail.
            try (PreparedStatement ps = db.prepareStatement("DELETE FROM link_codes WHERE discord_id = ?")) {
                ps.setString(1, discordId);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = db.prepareStatement(
                    "INSERT INTO link_codes (code, discord_id, expires_at) VALUES (?, ?, ?)")) {
                ps.setString(1, code);
                ps.setString(2, discordId);
                ps.setLong(3, expiresAt);
                ps.executeUpdate();
            }
            db.commit();
        } catch (SQLException e) {
            // If the new code already belongs to another account, the primary-key clash lands here
            // and the rollback restores this account's previous code.
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(autoCommit);
        }
    }

    /**
     * Consumes a code that matches and has not expired. Returns the
     * Discord id for the code, or null when the code is invalid, used, or expired.
     */
    public String consumeLinkCode(String code, long now) throws SQLException {
        String discordId;
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT discord_id FROM link_codes WHERE code = ? AND expires_at > ?")) {
            ps.setString(1, code);
            // expires_at > now treats a code whose expiry equals now as expired, the same boundary
            // purgeExpiredCodes uses with <=.
            ps.setLong(2, now);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                discordId = rs.getString(1);
            }
        }
        // Deleting by code makes it single-use: a second call with the same code finds no row and
        // returns null.
        try (PreparedStatement ps = db.prepareStatement("DELETE FROM link_codes WHERE code = ?")) {
            ps.setString(1, code);
            ps.executeUpdate();
        }
        return discordId;
    }

    public void purgeExpiredCodes(long now) throws SQLException {
        // Removes exactly the codes that consumeLinkCode would already reject.
        try (PreparedStatement ps = db.prepareStatement("DELETE FROM link_codes WHERE expires_at <= ?")) {
            ps.setLong(1, now);
            ps.executeUpdate();
        }
    }

    // --------------------------------------------------------- reward grants

    /**
     * Claims the right to award {@code threshold} to a player. The composite
     * primary key makes this insert-or-nothing; only the first caller wins.
     */
    public boolean claimGrant(UUID uuid, int threshold, long now) throws SQLException {
        // An existing row for this (uuid, threshold) makes the insert a no-op and returns false
        // whatever its status, so a REVOKED grant also blocks a new claim.
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT OR IGNORE INTO reward_grants (mc_uuid, threshold, granted_at, status) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, threshold);
            ps.setLong(3, now);
            ps.setString(4, GRANT_ACTIVE);
            return ps.executeUpdate() > 0;
        }
    }

    /** Current status of a grant, or null when it was never claimed. */
    public String grantStatus(UUID uuid, int threshold) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT status FROM reward_grants WHERE mc_uuid = ? AND threshold = ?")) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, threshold);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public void setGrantStatus(UUID uuid, int threshold, String status) throws SQLException {
        // Updates nothing when the grant was never claimed; it does not create the row, so
        // claimGrant has to run first.
        try (PreparedStatement ps = db.prepareStatement(
                "UPDATE reward_grants SET status = ? WHERE mc_uuid = ? AND threshold = ?")) {
            ps.setString(1, status);
            ps.setString(2, uuid.toString());
            ps.setInt(3, threshold);
            ps.executeUpdate();
        }
    }

    // --------------------------------------------------- pending deliveries

    public void queuePending(UUID uuid, int threshold, long now) throws SQLException {
        // Plain INSERT with no uniqueness check: queuing the same threshold twice yields two rows,
        // and the autoincrement id records queue order.
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT INTO pending_deliveries (mc_uuid, threshold, created_at) VALUES (?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, threshold);
            ps.setLong(3, now);
            ps.executeUpdate();
        }
    }

    /** Drains and returns the queued thresholds for a player, in queue order. */
    public List<Integer> takePending(UUID uuid) throws SQLException {
        List<Integer> thresholds = new ArrayList<>();
        boolean autoCommit = db.getAutoCommit();
        db.setAutoCommit(false);
        try {
            // Reading and deleting share one transaction, so if the delete fails the rollback
            // leaves the thresholds queued.
            try (PreparedStatement ps = db.prepareStatement(
                    "SELECT threshold FROM pending_deliveries WHERE mc_uuid = ? ORDER BY id")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        thresholds.add(rs.getInt(1));
                    }
                }
            }
            // No delete is issued when nothing is queued; commit still ends the transaction.
            if (!thresholds.isEmpty()) {
                try (PreparedStatement ps = db.prepareStatement(
                        "DELETE FROM pending_deliveries WHERE mc_uuid = ?")) {
                    ps.setString(1, uuid.toString());
                    ps.executeUpdate();
                }
            }
            db.commit();
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(autoCommit);
        }
        // Example: thresholds 5 then 10 queued for a player come back as [5, 10], and a second
        // call then returns an empty list.
        return thresholds;
    }
}
