/*
 * Checks PlayerDataSnapshot and MysqlSettings without a database: the table names and JDBC URL
 * built from settings, what capture copies from a Player, and what applyTo writes back. Each test
 * gets a fresh StandInServer that prints to standard out, joins players on it and builds settings
 * from inline YAML through Harness.settings.
 */
package de.ixrora.playerdatabridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * What capture and apply take from and give to a player, and the settings' table names and URL.
 */
class PlayerDataSnapshotTest {

    private static final ItemStack DIAMOND = new ItemStack("diamond", 5);

    @TempDir
    Path folder;

    private StandInServer server;

    @BeforeEach
    void server() {
        server = new StandInServer(folder.toFile(), System.out);
    }

    @Test
    void tableNamesAreSanitisedAndTheUrlEncodesTheDatabase() {
        // The prefix pdb-; keeps only pdb, giving pdbplayer_data; the space in my db is encoded as
        // +, and the last two arguments appear as useSSL=true and connectTimeout=900.
        MysqlSettings mysql = new MysqlSettings("dbhost", 3307, "my db", "root", "", "pdb-;", true, 900);
        assertEquals("pdbplayer_data", mysql.tableName());
        // A null prefix adds nothing, and the backtick is stripped from the table name itself.
        assertEquals("player_locks", new MysqlSettings("dbhost", 3307, "x", "root", "", null, true, 900).tableName("player_locks`"));
        assertEquals("jdbc:mysql://dbhost:3307/my+db?useSSL=true&allowPublicKeyRetrieval=true&serverTimezone=UTC&connectTimeout=900",
                mysql.jdbcUrl());
    }

    @Test
    void captureTakesGameModeAndHealthFoodOnlyWhenEnabled() throws Exception {
        Player alex = server.join("Alex");
        alex.setGameMode(GameMode.CREATIVE);
        alex.setHealth(7.0);
        alex.setFoodLevel(3);
        // The empty map leaves game mode and health-food off, so that snapshot holds a null game
        // mode and 20.0 and 20 in place of the player's 7.0 and 3.
        PlayerDataSnapshot enabled = PlayerDataSnapshot.capture(alex, Harness.settings(folder, "sync: {gamemode: true, health-food: true}"));
        PlayerDataSnapshot disabled = PlayerDataSnapshot.capture(alex, Harness.settings(folder, "{}"));
        assertEquals(GameMode.CREATIVE, enabled.gameMode());
        assertEquals(7.0, enabled.health());
        assertEquals(3, enabled.food());
        assertNull(disabled.gameMode());
        assertEquals(20.0, disabled.health());
        assertEquals(20, disabled.food());
    }

    @Test
    void applyLeavesDisabledCategoriesAndClampsHealthAndFood() throws Exception {
        // Health 40.0 and food 30 lie above the player's maximum of 20, so applying them must
        // clamp both to 20.
        PlayerDataSnapshot stored = new PlayerDataSnapshot(StandInServer.offlineUuid("Alex"), "Alex",
                ItemSerialization.toBase64(new ItemStack[] {DIAMOND}), null, null, null, 0.5f, 7, 100, GameMode.CREATIVE, 40.0, 30, 2.0f);
        Player alex = server.join("Alex");
        // With inventory and exp off and game mode off by default, the diamond, level 7 and
        // creative mode stay out, yet saturation still drops from 5.0 to 2.0, so it is applied
        // whatever these switches say.
        stored.applyTo(alex, Harness.settings(folder, "sync: {inventory: false, exp: false}"));
        assertNull(alex.getInventory().getContents()[0]);
        assertEquals(0, alex.getLevel());
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertEquals(5.0f, alex.getSaturation());

        // Inventory and exp are left unset here and must default to on, since the diamond and
        // level 7 now arrive.
        stored.applyTo(alex, Harness.settings(folder, "sync: {gamemode: true, health-food: true}"));
        assertEquals(DIAMOND, alex.getInventory().getContents()[0]);
        assertEquals(7, alex.getLevel());
        assertEquals(GameMode.CREATIVE, alex.getGameMode());
        assertEquals(20.0, alex.getHealth());
        assertEquals(20, alex.getFoodLevel());
        assertEquals(2.0f, alex.getSaturation());
    }

    @Test
    void storedItemArraysAreFittedToTheSlotCount() throws Exception {
        ItemStack[] doubleChest = new ItemStack[54];
        doubleChest[0] = DIAMOND;
        doubleChest[53] = DIAMOND;
        // The empty array fills the armour and the 54-slot array the 27-slot ender chest: slot 0
        // keeps its diamond, slot 53 is cut off, and the empty armour array clears all four slots,
        // helmet included.
        PlayerDataSnapshot stored = new PlayerDataSnapshot(StandInServer.offlineUuid("Alex"), "Alex",
                null, ItemSerialization.toBase64(new ItemStack[0]), null, ItemSerialization.toBase64(doubleChest),
                0.0f, 0, 0, null, 20.0, 20, 5.0f);
        Player alex = server.join("Alex");
        alex.getInventory().setArmorContents(new ItemStack[] {null, null, null, DIAMOND});
        stored.applyTo(alex, Harness.settings(folder, "{}"));
        ItemStack[] expected = new ItemStack[27];
        expected[0] = DIAMOND;
        assertArrayEquals(expected, alex.getEnderChest().getContents());
        assertArrayEquals(new ItemStack[4], alex.getInventory().getArmorContents());
    }
}
