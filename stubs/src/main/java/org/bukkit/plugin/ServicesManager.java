// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.plugin;

public interface ServicesManager {

    /** The registered provider of a service, or null when none is registered. */
    <T> T load(Class<T> service);
}
