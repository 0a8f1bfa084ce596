package com.rennolin.inviterewards.storage;

/** Last-known state of a Discord invite, persisted so restarts can diff uses. */
public record CachedInvite(String code, String inviterId, int uses, int maxUses) {
}
