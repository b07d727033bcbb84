// Stand-in of the Bukkit API, not the real one: a player's 41 slots.
package org.bukkit.inventory;

/**
 * Slots 0 to 35 are storage, 36 to 39 armour and 40 the off-hand, the extra contents.
 */
public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(41);
    }

    public ItemStack[] getArmorContents() {
        return getRange(36, 4);
    }

    public void setArmorContents(ItemStack[] items) {
        setRange(36, 4, items);
    }

    public ItemStack[] getExtraContents() {
        return getRange(40, 1);
    }

    public void setExtraContents(ItemStack[] items) {
        setRange(40, 1, items);
    }
}
