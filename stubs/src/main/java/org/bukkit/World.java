// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {

    void dropItemNaturally(Location location, ItemStack item);
}
