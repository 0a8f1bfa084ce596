// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();
}
