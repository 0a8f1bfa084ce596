// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory {

    /** Adds the items where they fit; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
