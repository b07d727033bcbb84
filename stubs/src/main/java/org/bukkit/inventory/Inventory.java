// Stand-in of the Bukkit API, not the real one: a fixed number of item slots, null where a slot is empty.
package org.bukkit.inventory;

import java.util.Arrays;

public class Inventory {

    private final ItemStack[] slots;

    public Inventory(int size) {
        slots = new ItemStack[size];
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] items) {
        setRange(0, slots.length, items);
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    protected ItemStack[] getRange(int from, int length) {
        return Arrays.copyOfRange(slots, from, from + length);
    }

    /**
     * Fills length slots from the given one: a shorter array empties the rest of them, and a
     * longer one is refused.
     */
    protected void setRange(int from, int length, ItemStack[] items) {
        if (items.length > length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + length + " or less");
        }
        Arrays.fill(slots, from, from + length, null);
        System.arraycopy(items, 0, slots, from, items.length);
    }
}
