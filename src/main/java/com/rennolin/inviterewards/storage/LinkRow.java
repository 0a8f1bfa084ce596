/*
 * One links row: a Discord id tied to a Minecraft account.
 */
package com.rennolin.inviterewards.storage;

import java.util.UUID;

public record LinkRow(String discordId, UUID mcUuid, String mcName, long linkedAt) {
}
