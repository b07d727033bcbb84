// Stand-in of the Bukkit API, not the real one: a class whose @EventHandler methods get the events.
package org.bukkit.event;

public interface Listener {
}
