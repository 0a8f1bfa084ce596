// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit;

import java.util.Locale;

/** A handful of the game's materials, enough for rewards in tests and the console. */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, IRON_INGOT, GOLD_INGOT, DIAMOND,
    EMERALD, NETHERITE_INGOT, DIAMOND_SWORD, DIAMOND_PICKAXE, GOLDEN_APPLE, ELYTRA;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** Accepts "diamond", "minecraft:diamond" or "DIAMOND"; null when there is no such material. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            // Only the listed constants match, so other game materials give null here, unlike
            // Paper.
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
