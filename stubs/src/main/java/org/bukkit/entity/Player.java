// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender, OfflinePlayer {

    PlayerInventory getInventory();

    World getWorld();

    Location getLocation();
}
