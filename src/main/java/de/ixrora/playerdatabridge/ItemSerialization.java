/*
 * Converts item stack arrays to Base64 text and back, so slot contents can be stored as strings.
 * The encoded form is a length integer followed by one serialized object per slot, and fromBase64
 * reads exactly that layout back. Any I/O or class error becomes an IllegalStateException.
 */
package de.ixrora.playerdatabridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemSerialization {

    private ItemSerialization() {
    }

    public static String toBase64(ItemStack[] items) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             BukkitObjectOutputStream output = new BukkitObjectOutputStream(bytes)) {
            // The count comes first so the reader can size the array before reading. Null slots
            // are written as objects too, so a 36-slot array holding 2 items still encodes 36
            // entries and keeps positions.
            output.writeInt(items.length);
            for (ItemStack item : items) {
                output.writeObject(item);
            }
            // The object stream buffers what it was last given; flushed, all of it is in bytes.
            output.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not serialize item data.", exception);
        }
    }

    /**
     * Input must come from toBase64. A string that is not Base64 makes the decoder throw
     * IllegalArgumentException, which is not caught here and so is not wrapped.
     */
    public static ItemStack[] fromBase64(String value) {
        try (ByteArrayInputStream bytes = new ByteArrayInputStream(Base64.getDecoder().decode(value));
             BukkitObjectInputStream input = new BukkitObjectInputStream(bytes)) {
            int length = input.readInt();
            ItemStack[] items = new ItemStack[length];
            for (int i = 0; i < length; i++) {
                // Null entries come back as null, so empty slots return in place.
                items[i] = (ItemStack) input.readObject();
            }
            return items;
        } catch (IOException | ClassNotFoundException exception) {
            throw new IllegalStateException("Could not deserialize item data.", exception);
        }
    }
}
