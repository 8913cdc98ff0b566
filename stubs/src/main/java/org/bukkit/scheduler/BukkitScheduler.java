/* Stand-in for the Paper server API: runs tasks on later server ticks. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs after delayTicks ticks (at least one). */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);
}
