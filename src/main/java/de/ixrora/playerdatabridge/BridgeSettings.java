/*
 * Reads the plugin configuration into one immutable record of MySQL connection, server id,
 * history, lock and sync options, with a built-in default for every key. The plugin builds it on
 * enable and on each reload. It then passes it to the repository, to snapshot capture and apply,
 * and to the lock calls.
 */
package de.ixrora.playerdatabridge;

import org.bukkit.configuration.file.FileConfiguration;

public record BridgeSettings(
        MysqlSettings mysql,
        String serverId,
        boolean saveHistory,
        int maxHistoryRowsPerPlayer,
        boolean lockEnabled,
        int lockLeaseSeconds,
        boolean kickIfLocked,
        boolean inventory,
        boolean armor,
        boolean extraContents,
        boolean enderChest,
        boolean exp,
        boolean gamemode,
        boolean healthFood,
        boolean saveOnQuit,
        boolean loadOnJoin,
        int autoSaveMinutes
) {

    /**
     * Defaults apply per key, so a config that sets only mysql.host still gets port 3306 and all
     * other defaults. No value is range-checked here; for example an auto-save-minutes of 0 or
     * below is treated by the plugin as no auto save.
     */
    public static BridgeSettings from(FileConfiguration config) {
        // The nested mysql block becomes its own record, so the repository is built from
        // connection data alone.
        MysqlSettings mysql = new MysqlSettings(
                config.getString("mysql.host", "localhost"),
                config.getInt("mysql.port", 3306),
                config.getString("mysql.database", "minecraft"),
                config.getString("mysql.username", "root"),
                config.getString("mysql.password", ""),
                config.getString("mysql.table-prefix", "pdb_"),
                config.getBoolean("mysql.use-ssl", false),
                config.getInt("mysql.connection-timeout-ms", 5000)
        );

        // Sync flags default to on except gamemode and health-food, which default to off.
        // max-history-rows-per-player defaults to 25 and lease-seconds to 120 unless configured.
        return new BridgeSettings(
                mysql,
                config.getString("server.id", "server"),
                config.getBoolean("database.save-history", true),
                config.getInt("database.max-history-rows-per-player", 25),
                config.getBoolean("lock.enabled", true),
                config.getInt("lock.lease-seconds", 120),
                config.getBoolean("lock.kick-if-locked", true),
                config.getBoolean("sync.inventory", true),
                config.getBoolean("sync.armor", true),
                config.getBoolean("sync.extra-contents", true),
                config.getBoolean("sync.ender-chest", true),
                config.getBoolean("sync.exp", true),
                config.getBoolean("sync.gamemode", false),
                config.getBoolean("sync.health-food", false),
                config.getBoolean("sync.save-on-quit", true),
                config.getBoolean("sync.load-on-join", true),
                config.getInt("sync.auto-save-minutes", 5)
        );
    }
}
