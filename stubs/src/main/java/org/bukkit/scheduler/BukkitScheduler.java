// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's main thread, counted in ticks (20 a second). */
public interface BukkitScheduler {

    /** Runs the task on the next tick; throws IllegalPluginAccessException for a disabled plug-in. */
    void runTask(Plugin plugin, Runnable task);

    /**
     * Void here, as is runTask; Bukkit's return a BukkitTask.
     */
    void runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks);
}
