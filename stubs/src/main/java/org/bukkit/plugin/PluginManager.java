// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /** The loaded plug-in of that name, or null. */
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);
}
