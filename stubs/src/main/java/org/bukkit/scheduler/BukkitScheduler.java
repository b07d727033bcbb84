// Stand-in of the Bukkit API, not the real one: runs tasks on the server's main thread, counted in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {

    /**
     * Runs the task once, on the next tick. May be called from any thread.
     */
    BukkitTask runTask(JavaPlugin plugin, Runnable task);

    /**
     * Runs the task after delay ticks and then every period ticks, 20 ticks to a second.
     */
    BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
}
