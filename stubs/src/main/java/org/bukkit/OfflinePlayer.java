// Stand-in of the Bukkit API, not the real one: a player who need not be online.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();
}
