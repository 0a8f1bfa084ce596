// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
