// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
