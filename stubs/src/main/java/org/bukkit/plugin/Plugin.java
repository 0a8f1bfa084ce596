// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.plugin;

public interface Plugin {

    boolean isEnabled();
}
