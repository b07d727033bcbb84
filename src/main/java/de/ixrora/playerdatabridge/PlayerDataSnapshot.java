/*
 * Holds one player's synced state: capture reads it from a live Bukkit player, filtered by the
 * enabled categories in BridgeSettings, and applyTo writes it back onto a player. Item containers
 * travel as Base64 strings produced by ItemSerialization, and readItems resizes decoded arrays to
 * the target container. A disabled category is captured as null or as a default value, and a null
 * field is skipped on apply.
 */
package de.ixrora.playerdatabridge;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public record PlayerDataSnapshot(
        UUID uuid,
        String name,
        String inventory,
        String armor,
        String extraContents,
        String enderChest,
        float exp,
        int level,
        int totalExp,
        GameMode gameMode,
        double health,
        int food,
        float saturation
) {

    /**
     * Disabled categories get null items or the same defaults the database columns use: exp 0,
     * health 20, food 20 and saturation 5.
     */
    public static PlayerDataSnapshot capture(Player player, BridgeSettings settings) {
        return new PlayerDataSnapshot(
                player.getUniqueId(),
                player.getName(),
                settings.inventory() ? ItemSerialization.toBase64(player.getInventory().getContents()) : null,
                settings.armor() ? ItemSerialization.toBase64(player.getInventory().getArmorContents()) : null,
                settings.extraContents() ? ItemSerialization.toBase64(player.getInventory().getExtraContents()) : null,
                settings.enderChest() ? ItemSerialization.toBase64(player.getEnderChest().getContents()) : null,
                settings.exp() ? player.getExp() : 0.0f,
                settings.exp() ? player.getLevel() : 0,
                settings.exp() ? player.getTotalExperience() : 0,
                settings.gamemode() ? player.getGameMode() : null,
                settings.healthFood() ? player.getHealth() : 20.0,
                settings.healthFood() ? player.getFoodLevel() : 20,
                settings.healthFood() ? player.getSaturation() : 5.0f
        );
    }

    /**
     * Each category is applied only if it is enabled now and, for items and game mode, if stored
     * data exists, so data captured under other settings does not wipe a player's current items.
     */
    public void applyTo(Player player, BridgeSettings settings) {
        if (settings.inventory() && inventory != null) {
            player.getInventory().setContents(readItems(inventory, player.getInventory().getSize()));
        }
        if (settings.armor() && armor != null) {
            player.getInventory().setArmorContents(readItems(armor, 4));
        }
        if (settings.extraContents() && extraContents != null) {
            player.getInventory().setExtraContents(readItems(extraContents, player.getInventory().getExtraContents().length));
        }
        if (settings.enderChest() && enderChest != null) {
            player.getEnderChest().setContents(readItems(enderChest, player.getEnderChest().getSize()));
        }
        // Exp is applied whenever it is enabled, even when the stored values are the defaults from
        // a capture with exp turned off.
        if (settings.exp()) {
            player.setExp(exp);
            player.setLevel(level);
            player.setTotalExperience(totalExp);
        }
        if (settings.gamemode() && gameMode != null) {
            player.setGameMode(gameMode);
        }
        if (settings.healthFood()) {
            // Health is clamped into the range from 0.1 to the current max health, so a stored
            // value of 0 does not kill the player on join; for example, a stored 25 with a max of
            // 20 becomes 20. Food is clamped to 0..20 and saturation is only kept non-negative.
            double maxHealth = player.getMaxHealth();
            player.setHealth(Math.max(0.1, Math.min(health, maxHealth)));
            player.setFoodLevel(Math.max(0, Math.min(food, 20)));
            player.setSaturation(Math.max(0.0f, saturation));
        }
        // Sends the changed inventory to the client.
        player.updateInventory();
    }

    /**
     * Pads with empty slots or cuts off the end so the array matches the container. For example, 5
     * stored armor items with size 4 keep the first 4, and 3 items with size 4 gain one null slot.
     */
    private static ItemStack[] readItems(String encoded, int size) {
        ItemStack[] items = ItemSerialization.fromBase64(encoded);
        if (items.length == size) {
            return items;
        }

        ItemStack[] resized = new ItemStack[size];
        System.arraycopy(items, 0, resized, 0, Math.min(items.length, resized.length));
        return resized;
    }
}
