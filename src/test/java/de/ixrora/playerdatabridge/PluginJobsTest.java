/*
 * Loads the built plug-in into the test server through Harness and checks each job end to end
 * against the jobs_ tables: config and schema on enable, save on quit and load on join, a lock
 * held by another server, timed auto-save, save on stop, the five pdb commands and their
 * permission check. Work on the plug-in's database thread is awaited by polling tables, printed
 * output or awaitDatabaseThread while the server ticks. Each test drops both prefixes first and
 * stops its last server afterwards.
 */
package de.ixrora.playerdatabridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * One test a job, through the plug-in as the stand-in server loads it.
 */
class PluginJobsTest {

    /**
     * The UUID a joining Alex gets, so rows written by hand match the player who joins.
     */
    private static final String ALEX = StandInServer.offlineUuid("Alex").toString();
    private static final String LOCKS = "SELECT COUNT(*) FROM jobs_player_locks";
    /**
     * A lock for Alex held by server beta for an hour, long enough not to expire during a test.
     */
    private static final String FOREIGN_LOCK = "INSERT INTO jobs_player_locks (uuid, name, server_id, expires_at) "
            + "VALUES (?, 'Alex', 'beta', NOW() + INTERVAL 1 HOUR)";

    @TempDir
    Path folder;

    private Harness harness;

    @BeforeEach
    void emptyTables() throws Exception {
        Harness.dropTables("jobs_");
        // jobs2_ is the prefix the reload test switches to, so it too starts empty.
        Harness.dropTables("jobs2_");
    }

    @AfterEach
    void stop() {
        // Only the last harness a test started is stopped here; a test that starts a second one
        // stops the first itself.
        if (harness != null) {
            harness.server.stop();
        }
    }

    @Test
    void enableWritesTheDefaultConfigAndCreatesTheTables() throws Exception {
        // No config is written first, so the plug-in must copy its shipped config.yml unchanged;
        // Harness.start then overwrites it with the test settings.
        harness = new Harness(folder);
        harness.server.load(Harness.PLUGIN);
        harness.server.stop();
        assertEquals(Files.readString(Harness.PLUGIN.resolve("config.yml")),
                Files.readString(folder.resolve("plugins/MySQLPlayerDataBridge/config.yml")));

        harness = Harness.start(folder, "jobs_");
        // The schema table must reach version 2 and the other three tables must exist empty; a
        // count on a missing table would throw.
        harness.await(() -> Harness.count("SELECT COUNT(*) FROM jobs_schema_versions WHERE version = 2") == 1);
        for (String table : new String[] {"jobs_player_data", "jobs_player_history", "jobs_player_locks"}) {
            assertEquals(0, Harness.count("SELECT COUNT(*) FROM " + table));
        }
    }

    @Test
    void quitSavesAndALaterJoinLoadsItBack() throws Exception {
        // History is capped at one row per player, so the second save below must still leave a
        // single history row.
        harness = Harness.start(folder, "jobs_", "max-history-rows-per-player: 25", "max-history-rows-per-player: 1");
        ItemStack diamond = new ItemStack("diamond", 5);
        ItemStack apple = new ItemStack("apple", 3);
        ItemStack helmet = new ItemStack("iron_helmet", 1);
        ItemStack shield = new ItemStack("shield", 1);
        ItemStack pearl = new ItemStack("ender_pearl", 16);
        Player alex = harness.server.join("Alex");
        // The lock row shows the join reached the database, and waiting for the thread lets the
        // load be applied before the test changes the player.
        harness.await(() -> Harness.count(LOCKS) == 1);
        harness.awaitDatabaseThread();
        alex.getInventory().setItem(0, diamond);
        alex.getInventory().setItem(2, apple);
        alex.getInventory().setArmorContents(new ItemStack[] {null, null, null, helmet});
        alex.getInventory().setExtraContents(new ItemStack[] {shield});
        alex.getEnderChest().setItem(26, pearl);
        alex.setLevel(7);
        harness.server.quit(alex);
        // The lock row vanishing marks the end of the quit's save.
        harness.await(() -> Harness.count(LOCKS) == 0);

        Player back = harness.server.join("Alex");
        // Level 7 arriving shows the load was applied; the checks cover a gap at slot 1, armour,
        // the extra slot and the last ender chest slot.
        harness.await(() -> back.getLevel() == 7);
        assertArrayEquals(new ItemStack[] {diamond, null, apple}, Arrays.copyOf(back.getInventory().getContents(), 3));
        assertEquals(helmet, back.getInventory().getArmorContents()[3]);
        assertEquals(shield, back.getInventory().getExtraContents()[0]);
        assertEquals(pearl, back.getEnderChest().getContents()[26]);
        assertEquals(1, Harness.count("SELECT COUNT(*) FROM jobs_player_history"));

        harness.server.quit(back);
        harness.await(() -> Harness.count(LOCKS) == 0);
        assertEquals(1, Harness.count("SELECT COUNT(*) FROM jobs_player_history"));
        // save_count counts both quits while history stays at its cap of one.
        assertEquals(2, Harness.count("SELECT save_count FROM jobs_player_data"));

        // A quit before the stored data is applied saves nothing over it.
        harness.server.quit(harness.server.join("Alex"));
        harness.awaitDatabaseThread();
        // Level 7 and save_count 2 unchanged show the quick quit neither stored level 0 nor
        // counted a save.
        assertEquals(1, Harness.count("SELECT COUNT(*) FROM jobs_player_data WHERE level = 7 AND save_count = 2"));
    }

    @Test
    void joinWhileAnotherServerHoldsTheLockKicksAndAppliesNothing() throws Exception {
        harness = Harness.start(folder, "jobs_");
        // One schema row means the tables exist before rows are inserted by hand.
        harness.await(() -> Harness.count("SELECT COUNT(*) FROM jobs_schema_versions") == 1);
        // Stored level 9 must neither reach the kicked player nor be overwritten by the quit the
        // kick causes.
        Harness.execute("INSERT INTO jobs_player_data (uuid, name, level) VALUES (?, 'Alex', 9)", ALEX);
        Harness.execute(FOREIGN_LOCK, ALEX);

        Player alex = harness.server.join("Alex");
        harness.awaitOutput("Alex: kicked: Deine Daten werden gerade auf einem anderen Server benutzt.");
        assertFalse(alex.isOnline());
        assertEquals(0, alex.getLevel());
        harness.awaitDatabaseThread();
        assertEquals(1, Harness.count("SELECT COUNT(*) FROM jobs_player_data WHERE level = 9"));
    }

    @Test
    void autoSaveSavesTheOnlinePlayersAfterItsInterval() throws Exception {
        // With one minute between auto-saves, the 1200 ticks below at 20 a second cover one
        // interval.
        harness = Harness.start(folder, "jobs_", "auto-save-minutes: 5", "auto-save-minutes: 1");
        Player alex = harness.server.join("Alex");
        harness.await(() -> Harness.count(LOCKS) == 1);
        harness.awaitDatabaseThread();
        alex.setLevel(3);
        for (int tick = 0; tick < 60 * 20; tick++) {
            harness.server.tick();
        }
        harness.await(() -> Harness.count("SELECT COUNT(*) FROM jobs_player_data WHERE level = 3") == 1);
    }

    @Test
    void stopSavesThePlayersStillOnline() throws Exception {
        harness = Harness.start(folder, "jobs_");
        Player alex = harness.server.join("Alex");
        harness.await(() -> Harness.count(LOCKS) == 1);
        harness.awaitDatabaseThread();
        alex.setLevel(4);
        harness.server.stop();
        // No await: stop must finish the save before it returns.
        assertEquals(1, Harness.count("SELECT COUNT(*) FROM jobs_player_data WHERE level = 4"));
    }

    @Test
    void saveCommandSavesAllOrOnePlayer() throws Exception {
        harness = Harness.start(folder, "jobs_");
        Player alex = harness.server.join("Alex");
        harness.server.join("Bob");
        harness.await(() -> Harness.count(LOCKS) == 2);
        harness.awaitDatabaseThread();
        // The reply is printed before the saves finish, so it is checked at once and the two rows
        // are awaited after.
        harness.consoleCommand("pdbsave");
        assertTrue(harness.output().contains("Console: [PDB] Spielerdaten werden gespeichert."));
        harness.await(() -> Harness.count("SELECT COUNT(*) FROM jobs_player_data") == 2);

        alex.setLevel(5);
        harness.consoleCommand("pdbsave Alex");
        harness.await(() -> Harness.count("SELECT COUNT(*) FROM jobs_player_data WHERE level = 5") == 1);
        // An unknown name is refused at once, without a database round trip to wait for.
        harness.consoleCommand("pdbsave Nobody");
        assertTrue(harness.output().contains("Console: [PDB] Spieler nicht gefunden."));
    }

    @Test
    void statusShowsTableAndCountsOrThatTheDatabaseIsUnreachable() throws Exception {
        harness = Harness.start(folder, "jobs_");
        Player alex = harness.server.join("Alex");
        harness.awaitDatabaseThread();
        harness.server.quit(alex);
        // The history row marks the quit's save as done, so the status reports one player and one
        // history row.
        harness.await(() -> Harness.count("SELECT COUNT(*) FROM jobs_player_history") == 1);
        harness.consoleCommand("pdbstatus");
        harness.awaitOutput("Console: [PDB] Datenbank online. Tabelle: jobs_player_data Players: 1 History: 1");
        harness.server.stop();

        // On port 1 the database is not reached, and the status reports that instead of counts.
        harness = Harness.start(folder, "jobs_", "port: 3306", "port: 1");
        harness.consoleCommand("pdbstatus");
        harness.awaitOutput("Console: [PDB] Datenbank nicht erreichbar: ");
    }

    @Test
    void infoShowsTheStoredPlayerOrNoDataOrItsUsage() throws Exception {
        harness = Harness.start(folder, "jobs_");
        Player alex = harness.server.join("Alex");
        harness.awaitDatabaseThread();
        harness.server.quit(alex);
        // alpha's lock row going away shows the quit has finished, so the info reports server
        // alpha and one save.
        harness.await(() -> Harness.count(LOCKS + " WHERE server_id = 'alpha'") == 0);
        harness.consoleCommand("pdbinfo Alex");
        harness.awaitOutput("Speicherungen: 1");
        assertTrue(harness.output().contains("Console: [PDB] Alex Server: alpha Gespeichert: 20"));
        harness.consoleCommand("pdbinfo Nobody");
        harness.awaitOutput("Console: [PDB] Keine Daten gefunden.");
        // Without a name the usage text comes back at once, with no [PDB] prefix.
        harness.consoleCommand("pdbinfo");
        assertTrue(harness.output().contains("Console: Nutzung: /pdbinfo <spieler>"));
    }

    @Test
    void unlockRemovesAnotherServersLock() throws Exception {
        harness = Harness.start(folder, "jobs_");
        // Awaiting an empty lock table makes sure the tables exist before the foreign lock is
        // inserted.
        harness.await(() -> Harness.count(LOCKS) == 0);
        Harness.execute(FOREIGN_LOCK, ALEX);
        harness.consoleCommand("pdbunlock Alex");
        harness.awaitOutput("Console: [PDB] Spieler-Lock geloescht.");
        assertEquals(0, Harness.count(LOCKS));
    }

    @Test
    void reloadAppliesAChangedConfig() throws Exception {
        harness = Harness.start(folder, "jobs_");
        // Rewrites the config while the plug-in runs; after pdbreload the status must name the
        // new, empty table.
        Harness.writeConfig(folder, "jobs2_");
        harness.consoleCommand("pdbreload");
        assertTrue(harness.output().contains("Console: [PDB] Konfiguration neu geladen."));
        harness.consoleCommand("pdbstatus");
        harness.awaitOutput("Tabelle: jobs2_player_data Players: 0");
    }

    @Test
    void aPlayerWithoutThePermissionsIsRefusedEveryCommand() throws Exception {
        harness = Harness.start(folder, "jobs_");
        Player alex = harness.server.join("Alex");
        // Players on this server hold no permission, so each of the five commands must be refused.
        for (String command : new String[] {"pdbreload", "pdbsave", "pdbstatus", "pdbinfo Alex", "pdbunlock Alex"}) {
            harness.server.dispatch(alex, command);
        }
        // split with limit -1 keeps a trailing empty part, so the count of parts minus one is the
        // number of refusals.
        assertEquals(5, harness.output().split("Alex: \\[PDB] Dazu hast du keine Rechte\\.", -1).length - 1);
    }
}
