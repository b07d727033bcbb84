// Stand-in of the Bukkit API, not the real one: an item type and an amount, carried by the object streams.
package org.bukkit.inventory;

import java.io.Serializable;

public record ItemStack(String type, int amount) implements Serializable {
}
