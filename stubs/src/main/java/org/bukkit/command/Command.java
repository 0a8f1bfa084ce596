// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.command;

/** A command that a sender can run; nothing of it is read here. */
public abstract class Command {
}
