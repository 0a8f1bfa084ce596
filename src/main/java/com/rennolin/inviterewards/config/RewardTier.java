package com.rennolin.inviterewards.config;

import java.util.List;

/**
 * A reward granted at a single invite threshold.
 *
 * @param threshold invites needed to earn this tier
 * @param commands  console commands to run
 * @param luckPermsGroup group granted at this tier, or null
 * @param money     economy reward, 0 to disable
 * @param items     concrete item stacks
 */
public record RewardTier(int threshold, List<String> commands, String luckPermsGroup,
        double money, List<ItemSpec> items) {

    /** True when this tier carries a group or money reward. */
    public boolean hasReversible() {
        // Only the group and money are counted. A tier with just commands or items returns false.
        return luckPermsGroup != null || money > 0;
    }
}
