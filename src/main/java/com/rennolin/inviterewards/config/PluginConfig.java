/*
 * Reads config.yml once into final fields through the private constructor, which load() wraps. Ids
 * are trimmed, and numeric settings are clamped and converted to milliseconds. The rewards section
 * is parsed by loadTiers, which calls loadItems for each tier. Malformed entries are logged and
 * skipped rather than failing the load, and the surviving tiers are sorted by threshold. The
 * getters return the stored values, and the tier list is returned as a read-only view.
 */
package com.rennolin.inviterewards.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Immutable snapshot of config.yml. */
public final class PluginConfig {

    private final String token;
    private final String guildId;
    private final String verifyChannelId;
    private final String verifiedRoleId;
    private final String verifyTitle;
    private final String verifyBody;
    private final String verifyButton;
    private final long minAccountAgeMillis;
    private final long holdWindowMillis;
    private final int dailyCreditCap;
    private final long codeExpiryMillis;
    private final boolean recoverMissedJoins;
    private final int recoveryMaxGuildSize;
    private final List<RewardTier> tiers;
    private final Messages messages;

    private PluginConfig(FileConfiguration cfg, Logger log) {
        // Trimming with an empty default makes a missing or whitespace-only id come out as the
        // empty string, which isDiscordConfigured treats as unset.
        this.token = cfg.getString("discord.token", "").trim();
        this.guildId = cfg.getString("discord.guild-id", "").trim();
        this.verifyChannelId = cfg.getString("discord.verify-channel-id", "").trim();
        this.verifiedRoleId = cfg.getString("discord.verified-role-id", "").trim();

        this.verifyTitle = cfg.getString("discord.verify-message.title", "Verification");
        this.verifyBody = cfg.getString("discord.verify-message.body", "Press the button to verify.");
        this.verifyButton = cfg.getString("discord.verify-message.button", "Verify");

        // Negative day counts are clamped to 0 before conversion, so 7 gives 604,800,000 ms and -3
        // gives 0 ms.
        this.minAccountAgeMillis = TimeUnit.DAYS.toMillis(
                Math.max(0, cfg.getInt("anti-abuse.min-account-age-days", 7)));
        this.holdWindowMillis = TimeUnit.DAYS.toMillis(
                Math.max(0, cfg.getInt("anti-abuse.hold-window-days", 7)));
        // A cap of 0 is kept as is; DiscordBot only applies the daily limit when the cap is above
        // 0.
        this.dailyCreditCap = Math.max(0, cfg.getInt("anti-abuse.daily-credit-cap", 10));
        // The expiry is clamped to at least one minute, so a setting of 0 or -5 still gives 60,000
        // ms.
        this.codeExpiryMillis = TimeUnit.MINUTES.toMillis(
                Math.max(1, cfg.getInt("linking.code-expiry-minutes", 10)));

        this.recoverMissedJoins = cfg.getBoolean("startup.recover-missed-joins", true);
        this.recoveryMaxGuildSize = cfg.getInt("startup.recovery-max-guild-size", 10_000);

        this.tiers = loadTiers(cfg.getConfigurationSection("rewards"), log);
        this.messages = new Messages(cfg.getConfigurationSection("messages"));
    }

    public static PluginConfig load(FileConfiguration cfg, Logger log) {
        return new PluginConfig(cfg, log);
    }

    private static List<RewardTier> loadTiers(ConfigurationSection rewards, Logger log) {
        List<RewardTier> out = new ArrayList<>();
        if (rewards == null) {
            log.warning("No 'rewards' section in config.yml - no rewards will ever be granted.");
            return out;
        }
        // getKeys(false) returns only the direct children, so each key stands for one tier
        // threshold, such as "5".
        for (String key : rewards.getKeys(false)) {
            int threshold;
            try {
                // "5" parses to 5, while "five" or "2.5" throws and the key is skipped.
                threshold = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                log.warning("Reward key '" + key + "' is not a number - skipped.");
                continue;
            }
            if (threshold <= 0) {
                log.warning("Reward threshold " + threshold + " must be positive - skipped.");
                continue;
            }

            // A key whose value is not a section, such as "5: true", gives null and is skipped
            // without a warning.
            ConfigurationSection tier = rewards.getConfigurationSection(key);
            if (tier == null) {
                continue;
            }

            List<String> commands = tier.getStringList("commands");
            String group = tier.getString("luckperms-group");
            double money = tier.getDouble("money", 0.0);
            List<ItemSpec> items = loadItems(tier, threshold, log);

            // A tier is kept only if it carries at least one kind of reward; money of 0 or less
            // counts as no money reward.
            if (commands.isEmpty() && group == null && money <= 0 && items.isEmpty()) {
                log.warning("Reward threshold " + threshold + " has no rewards configured - skipped.");
                continue;
            }
            out.add(new RewardTier(threshold, commands, group, money, items));
        }
        // Keys arrive in file order, so sorting puts "20" after "5" whatever order the file uses.
        out.sort((a, b) -> Integer.compare(a.threshold(), b.threshold()));
        return out;
    }

    private static List<ItemSpec> loadItems(ConfigurationSection tier, int threshold, Logger log) {
        List<ItemSpec> items = new ArrayList<>();
        // getList gives null when the tier has no "items" key, which yields an empty item list.
        List<?> raw = tier.getList("items");
        if (raw == null) {
            return items;
        }
        for (Object entry : raw) {
            // Each entry must be a map such as {material: DIAMOND, amount: 3}; a bare string entry
            // is logged and skipped.
            if (!(entry instanceof Map<?, ?> map)) {
                log.warning("Malformed item entry at reward " + threshold + " - skipped.");
                continue;
            }
            Object material = map.get("material");
            if (material == null) {
                log.warning("Item entry at reward " + threshold + " has no material - skipped.");
                continue;
            }
            // A missing or non-numeric amount becomes 1, and 2.7 truncates to 2 through intValue.
            int amount = map.get("amount") instanceof Number n ? n.intValue() : 1;
            if (amount <= 0) {
                // Zero or negative amounts are raised to 1, so a kept entry always grants at least
                // one item.
                amount = 1;
            }
            // The name is kept only when it is a String; a numeric name becomes null.
            String name = map.get("name") instanceof String s ? s : null;
            List<String> lore = new ArrayList<>();
            if (map.get("lore") instanceof List<?> rawLore) {
                for (Object line : rawLore) {
                    // String.valueOf turns a numeric lore line into text and a null line into
                    // "null".
                    lore.add(String.valueOf(line));
                }
            }
            // The material is stored as text exactly as written; nothing here checks that it names
            // a real material.
            items.add(new ItemSpec(material.toString(), amount, name, lore));
        }
        return items;
    }

    /** True when the token, guild, verify channel and verified role are all set. */
    public boolean isDiscordConfigured() {
        // The bot needs all four values, so a single empty id makes this false.
        return !token.isEmpty() && !guildId.isEmpty()
                && !verifyChannelId.isEmpty() && !verifiedRoleId.isEmpty();
    }

    public String token() {
        return token;
    }

    public String guildId() {
        return guildId;
    }

    public String verifyChannelId() {
        return verifyChannelId;
    }

    public String verifiedRoleId() {
        return verifiedRoleId;
    }

    public String verifyTitle() {
        return verifyTitle;
    }

    public String verifyBody() {
        return verifyBody;
    }

    public String verifyButton() {
        return verifyButton;
    }

    public long minAccountAgeMillis() {
        return minAccountAgeMillis;
    }

    public long holdWindowMillis() {
        return holdWindowMillis;
    }

    public int dailyCreditCap() {
        return dailyCreditCap;
    }

    public long codeExpiryMillis() {
        return codeExpiryMillis;
    }

    public boolean recoverMissedJoins() {
        return recoverMissedJoins;
    }

    public int recoveryMaxGuildSize() {
        return recoveryMaxGuildSize;
    }

    /** Reward tiers, ascending by threshold. */
    public List<RewardTier> tiers() {
        // The view is read-only, so callers cannot add to or reorder the sorted tiers.
        return Collections.unmodifiableList(tiers);
    }

    public Messages messages() {
        return messages;
    }
}
