/*
 * Turns keys of the config's messages section into Adventure components by parsing the stored
 * MiniMessage text with the caller's tag resolvers. The section is held as given and looked up
 * again on every call.
 */
package com.rennolin.inviterewards.config;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.ConfigurationSection;

/** The player-facing texts of the messages section, in MiniMessage. */
public final class Messages {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** Null when config.yml has no messages section. */
    private final ConfigurationSection section;

    public Messages(ConfigurationSection section) {
        this.section = section;
    }

    /** The message under {@code key} with its placeholders filled; a missing key shows the key. */
    public Component get(String key, TagResolver... resolvers) {
        // A null section and an absent key both end in the key itself as plain text, so a missing
        // entry shows up in game instead of throwing.
        String text = section == null ? null : section.getString(key);
        if (text == null) {
            return Component.text(key);
        }
        return MM.deserialize(text, resolvers);
    }
}
