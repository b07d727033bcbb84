// Stand-in of the Bukkit API, not the real one.
package org.bukkit.scheduler;

public interface BukkitTask {

    /**
     * The task does not run again.
     */
    void cancel();
}
