/*
 * Issues short random link codes for a Discord ID and redeems them to bind a Minecraft UUID to
 * that ID. issueCode first purges expired codes, then writes a fresh random code with an expiry
 * taken from the current config. redeem checks the UUID, then the code, then the Discord ID before
 * inserting the link. The config is held in a volatile field and can be swapped through setConfig.
 */
package com.rennolin.inviterewards.link;

import com.rennolin.inviterewards.config.PluginConfig;
import com.rennolin.inviterewards.storage.Dao;
import com.rennolin.inviterewards.storage.LinkRow;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Locale;
import java.util.UUID;

/**
 * Generates and redeems link codes. Issuing a code for a user who already has one replaces the old
 * one. Redeeming consumes the code and links the Minecraft UUID.
 */
public final class LinkService {

  private static final char[] ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
  private static final int CODE_LENGTH = 6;
  /**
   * Any SQLException from the upsert counts as one failed attempt. After ten failures, the last
   * exception is rethrown.
   */
  private static final int MAX_ATTEMPTS = 10;

  public enum Status {
    OK,
    UNKNOWN_CODE,
    MC_ALREADY_LINKED,
    DISCORD_TAKEN
  }

  public record Result(Status status, String discordId) {}

  private final Dao dao;
  private final SecureRandom random = new SecureRandom();
  /**
   * The field is volatile so that a config set by setConfig on another thread is seen by later
   * calls.
   */
  private volatile PluginConfig config;

  public LinkService(Dao dao, PluginConfig config) {
    this.dao = dao;
    this.config = config;
  }

  public void setConfig(PluginConfig config) {
    this.config = config;
  }

  public String issueCode(String discordId) throws SQLException {
    long now = System.currentTimeMillis();
    dao.purgeExpiredCodes(now);

    SQLException last = null;
    for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
      String code = randomCode();
      try {
        // The expiry is absolute. For example, now = 1,000 and codeExpiryMillis = 600,000 store
        // 601,000.
        dao.upsertLinkCode(code, discordId, now + config.codeExpiryMillis());
        return code;
      } catch (SQLException e) {
        // Retry with a fresh code.
        last = e;
      }
    }
    // last is non-null here, because the loop runs at least once and every pass that does not
    // return assigns it.
    throw last;
  }

  public Result redeem(String code, UUID uuid, String name) throws SQLException {
    long now = System.currentTimeMillis();

    // This check runs before the code is consumed, so an already-linked player keeps the code
    // unused.
    LinkRow existing = dao.findLinkByUuid(uuid);
    if (existing != null) {
      return new Result(Status.MC_ALREADY_LINKED, existing.discordId());
    }

    // Codes are generated from uppercase symbols only, so lowercase input still matches.
    String discordId = dao.consumeLinkCode(code.toUpperCase(Locale.ROOT), now);
    if (discordId == null) {
      return new Result(Status.UNKNOWN_CODE, null);
    }

    // The code is already consumed by this point, so both DISCORD_TAKEN returns leave it used up.
    if (dao.findLinkByDiscord(discordId) != null) {
      return new Result(Status.DISCORD_TAKEN, discordId);
    }

    // A false result from insertLink is reported the same way as a Discord ID that is already
    // linked.
    if (!dao.insertLink(discordId, uuid, name, now)) {
      return new Result(Status.DISCORD_TAKEN, discordId);
    }
    return new Result(Status.OK, discordId);
  }

  private String randomCode() {
    StringBuilder sb = new StringBuilder(CODE_LENGTH);
    for (int i = 0; i < CODE_LENGTH; i++) {
      sb.append(ALPHABET[random.nextInt(ALPHABET.length)]);
    }
    return sb.toString();
  }
}
