// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** The console or a player; messages arrive through Adventure's sendMessage(Component). */
public interface CommandSender extends Audience {

    String getName();
}
