// Stand-in of the Bukkit API, not the real one.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {

    /**
     * From now on the server calls each @EventHandler method of the listener for the events it fires.
     */
    void registerEvents(Listener listener, JavaPlugin plugin);
}
