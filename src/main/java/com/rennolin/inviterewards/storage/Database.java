package com.rennolin.inviterewards.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Thin wrapper around a single sqlite connection in WAL mode.
 */
public final class Database implements AutoCloseable {

    /** Schema statements, applied (idempotently) at startup. */
    private static final String[] SCHEMA = {
            // KV bag for small values that must survive restarts (e.g. invite-cache save time).
            "CREATE TABLE IF NOT EXISTS meta (k TEXT PRIMARY KEY,v TEXT NOT NULL)",

            // Last-known snapshot of every invite, used to diff uses across restarts.
            "CREATE TABLE IF NOT EXISTS invite_cache ("
                    + "code TEXT PRIMARY KEY,inviter_id TEXT NOT NULL,uses INTEGER NOT NULL,"
                    + "max_uses INTEGER NOT NULL,updated_at INTEGER NOT NULL)",

            // One row per member who has joined; verified_at stays null until verified.
            "CREATE TABLE IF NOT EXISTS members ("
                    + "discord_id TEXT PRIMARY KEY,inviter_id TEXT,invite_code TEXT,"
                    + "account_created INTEGER NOT NULL,first_joined_at INTEGER NOT NULL,"
                    + "verified_at INTEGER,left_at INTEGER,state TEXT NOT NULL)",
            "CREATE INDEX IF NOT EXISTS idx_members_inviter ON members (inviter_id)",

            // One credit per invitee. Keyed by invitee, so the same invitee can never count twice.
            "CREATE TABLE IF NOT EXISTS invite_credits ("
                    + "invited_id TEXT PRIMARY KEY,inviter_id TEXT NOT NULL,"
                    + "credited_at INTEGER NOT NULL,revoked_at INTEGER,revoke_reason TEXT)",
            "CREATE INDEX IF NOT EXISTS idx_credits_inviter ON invite_credits (inviter_id, revoked_at)",

            // discord <-> minecraft. Both sides unique, so each is linked at most once.
            "CREATE TABLE IF NOT EXISTS links ("
                    + "discord_id TEXT PRIMARY KEY,mc_uuid TEXT NOT NULL UNIQUE,"
                    + "mc_name TEXT NOT NULL,linked_at INTEGER NOT NULL)",

            // Short-lived, one-per-discord-account link codes.
            "CREATE TABLE IF NOT EXISTS link_codes ("
                    + "code TEXT PRIMARY KEY,discord_id TEXT NOT NULL UNIQUE,expires_at INTEGER NOT NULL)",

            // A row is the claim itself: inserted once, it can never be granted twice.
            "CREATE TABLE IF NOT EXISTS reward_grants ("
                    + "mc_uuid TEXT NOT NULL,threshold INTEGER NOT NULL,granted_at INTEGER NOT NULL,"
                    + "status TEXT NOT NULL,PRIMARY KEY (mc_uuid, threshold))",

            // Reward thresholds queued for a player until they are delivered.
            "CREATE TABLE IF NOT EXISTS pending_deliveries ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,mc_uuid TEXT NOT NULL,"
                    + "threshold INTEGER NOT NULL,created_at INTEGER NOT NULL)",
            "CREATE INDEX IF NOT EXISTS idx_pending_uuid ON pending_deliveries (mc_uuid)"
    };

    private final Connection connection;

    /**
     * SQLite creates the file if it is absent. Because of IF NOT EXISTS, edits to an existing
     * CREATE TABLE are not applied to a table that already exists.
     */
    public Database(File file) throws SQLException {
        try {
            // Loading the class registers the driver with DriverManager. A missing driver surfaces
            // as SQLException so callers handle a single exception type.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQLite driver missing from the plugin jar", e);
        }
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement st = connection.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL");   // readers never block the writer
            st.execute("PRAGMA synchronous=NORMAL"); // safe under WAL, far fewer fsyncs
            st.execute("PRAGMA foreign_keys=ON");
            // Each index follows its table in SCHEMA, so that order must be kept.
            for (String ddl : SCHEMA) {
                st.execute(ddl);
            }
        } catch (SQLException e) {
            // No caller gets this Database to close, so the connection is released here.
            connection.close();
            throw e;
        }
    }

    public Connection connection() {
        return connection;
    }

    @Override
    public void close() throws SQLException {
        // Closing this also closes the connection shared by every Dao built from this Database.
        connection.close();
    }
}
