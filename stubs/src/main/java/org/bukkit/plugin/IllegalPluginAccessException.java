// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in asks the server for something. */
public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
