package com.rennolin.inviterewards.storage;

/**
 * state holds one of the constants below.
 */
public record MemberRow(
        String discordId,
        String inviterId,        // null until attributed
        String inviteCode,
        long accountCreated,
        long firstJoinedAt,
        Long verifiedAt,         // null = not yet verified
        Long leftAt,             // null = still in the guild
        String state
) {
    public static final String JOINED = "JOINED";
    public static final String VERIFIED = "VERIFIED";
    public static final String LEFT = "LEFT";
    public static final String BANNED = "BANNED";

    /**
     * This reads verifiedAt rather than state, which becomes LEFT or BANNED after verification.
     */
    public boolean isVerified() {
        return verifiedAt != null;
    }
}
