// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit;

/** A place in a world; nothing of it is read here, so it carries no coordinates. */
public final class Location {
}
