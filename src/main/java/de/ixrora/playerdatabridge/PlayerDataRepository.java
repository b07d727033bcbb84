/*
 * Stores and reads per-player game state in MySQL through plain JDBC, opening a new connection for
 * every statement with no pooling and no shared transaction. initialize must run first: it creates
 * the snapshot, history, lock and schema-version tables and adds columns that older snapshot
 * tables lack. save upserts one row per player UUID and can append a trimmed history trail, and
 * load turns that row back into a PlayerDataSnapshot. acquireLock and releaseLock keep a
 * per-player lease row so that only one server id owns a player at a time; forceUnlock clears it
 * for any server.
 */
package de.ixrora.playerdatabridge;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.GameMode;

public final class PlayerDataRepository {

    /**
     * Connection details and table-name mapping; methods that also take a BridgeSettings parameter
     * reach this field through this.settings because the parameter shadows it.
     */
    private final MysqlSettings settings;

    public PlayerDataRepository(MysqlSettings settings) {
        this.settings = settings;
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so each step can be rerun on
     * every start without error.
     */
    public void initialize() throws SQLException {
        execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    version INT NOT NULL PRIMARY KEY,
                    description VARCHAR(128) NOT NULL,
                    installed_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                """.formatted(settings.tableName("schema_versions")));

        execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    uuid CHAR(36) NOT NULL PRIMARY KEY,
                    name VARCHAR(16) NOT NULL,
                    inventory LONGTEXT NULL,
                    armor LONGTEXT NULL,
                    extra_contents LONGTEXT NULL,
                    ender_chest LONGTEXT NULL,
                    exp FLOAT NOT NULL DEFAULT 0,
                    level INT NOT NULL DEFAULT 0,
                    total_exp INT NOT NULL DEFAULT 0,
                    game_mode VARCHAR(32) NULL,
                    health DOUBLE NOT NULL DEFAULT 20,
                    food INT NOT NULL DEFAULT 20,
                    saturation FLOAT NOT NULL DEFAULT 5,
                    last_server VARCHAR(64) NULL,
                    save_count INT NOT NULL DEFAULT 0,
                    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                """.formatted(settings.tableName()));

        // These run after the snapshot table exists, because a table created by an older schema
        // keeps its old columns; each ALTER adds the column only where it is missing.
        ensureColumn("last_server", "VARCHAR(64) NULL");
        ensureColumn("save_count", "INT NOT NULL DEFAULT 0");
        ensureColumn("created_at", "TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP");

        execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
                    uuid CHAR(36) NOT NULL,
                    name VARCHAR(16) NOT NULL,
                    server_id VARCHAR(64) NOT NULL,
                    action VARCHAR(32) NOT NULL,
                    inventory LONGTEXT NULL,
                    armor LONGTEXT NULL,
                    extra_contents LONGTEXT NULL,
                    ender_chest LONGTEXT NULL,
                    level INT NOT NULL DEFAULT 0,
                    total_exp INT NOT NULL DEFAULT 0,
                    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    INDEX idx_uuid_created (uuid, created_at),
                    INDEX idx_server_created (server_id, created_at)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                """.formatted(settings.tableName("player_history")));

        execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    uuid CHAR(36) NOT NULL PRIMARY KEY,
                    name VARCHAR(16) NOT NULL,
                    server_id VARCHAR(64) NOT NULL,
                    locked_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    expires_at TIMESTAMP NOT NULL,
                    INDEX idx_expires (expires_at)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                """.formatted(settings.tableName("player_locks")));

        // version is the primary key, so INSERT IGNORE writes the row once and is a no-op on later
        // starts.
        execute("""
                INSERT IGNORE INTO %s (version, description) VALUES (2, 'professional player data bridge schema');
                """.formatted(settings.tableName("schema_versions")));
    }

    /**
     * Returns empty when no row exists for the UUID; otherwise every column maps into the
     * snapshot, and the passed UUID is reused rather than parsed back from the row.
     */
    public Optional<PlayerDataSnapshot> load(UUID uuid) throws SQLException {
        String sql = "SELECT * FROM " + settings.tableName() + " WHERE uuid = ?";
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                // A null, blank or unknown stored name leaves mode null, which applyTo treats as
                // keeping the player's current game mode; for example "SURVIVAL" maps to
                // GameMode.SURVIVAL, while "survival" makes valueOf throw and yields null.
                GameMode mode = null;
                String gameModeName = resultSet.getString("game_mode");
                if (gameModeName != null && !gameModeName.isBlank()) {
                    try {
                        mode = GameMode.valueOf(gameModeName);
                    } catch (IllegalArgumentException ignored) {
                    }
                }

                return Optional.of(new PlayerDataSnapshot(
                        uuid,
                        resultSet.getString("name"),
                        resultSet.getString("inventory"),
                        resultSet.getString("armor"),
                        resultSet.getString("extra_contents"),
                        resultSet.getString("ender_chest"),
                        resultSet.getFloat("exp"),
                        resultSet.getInt("level"),
                        resultSet.getInt("total_exp"),
                        mode,
                        resultSet.getDouble("health"),
                        resultSet.getInt("food"),
                        resultSet.getFloat("saturation")
                ));
            }
        }
    }

    /**
     * Returns true at once when locking is disabled, without touching the database; otherwise it
     * upserts the lease and then reads it back to decide.
     */
    public boolean acquireLock(UUID uuid, String playerName, BridgeSettings settings) throws SQLException {
        if (!settings.lockEnabled()) {
            return true;
        }

        // A new row always takes the lock. An existing row is overwritten only when its lease has
        // expired or it already belongs to this server, which renews it. MySQL applies these
        // assignments left to right, so expires_at must stay last: if it were updated first, the
        // later conditions would see the fresh expiry and skip the takeover.
        String upsertSql = """
                INSERT INTO %s (uuid, name, server_id, expires_at)
                VALUES (?, ?, ?, DATE_ADD(NOW(), INTERVAL ? SECOND))
                ON DUPLICATE KEY UPDATE
                    name = IF(expires_at < NOW() OR server_id = VALUES(server_id), VALUES(name), name),
                    server_id = IF(expires_at < NOW() OR server_id = VALUES(server_id), VALUES(server_id), server_id),
                    locked_at = IF(expires_at < NOW() OR server_id = VALUES(server_id), NOW(), locked_at),
                    expires_at = IF(expires_at < NOW() OR server_id = VALUES(server_id), VALUES(expires_at), expires_at);
                """.formatted(this.settings.tableName("player_locks"));

        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(upsertSql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, playerName);
            statement.setString(3, settings.serverId());
            // Lease length in seconds, added to NOW() on the server side so that all servers
            // measure against the database clock.
            statement.setInt(4, settings.lockLeaseSeconds());
            statement.executeUpdate();
        }

        // Read on a second connection after the upsert: if the row is still held by another server
        // with an unexpired lease, the lock is refused.
        String selectSql = "SELECT server_id, expires_at > NOW() AS active FROM " + this.settings.tableName("player_locks") + " WHERE uuid = ?";
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(selectSql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return false;
                }
                // Example: server "b" calls while "a" holds a lease that ends in 20 seconds; the
                // upsert leaves the row unchanged, active is true and server_id is "a", so the
                // result is false. Once that lease has passed, active is false and the result is
                // true.
                return !resultSet.getBoolean("active") || settings.serverId().equals(resultSet.getString("server_id"));
            }
        }
    }

    /**
     * Deletes only a lock held by the given server, so a server cannot drop a lease that another
     * server owns.
     */
    public void releaseLock(UUID uuid, String serverId) throws SQLException {
        String sql = "DELETE FROM " + settings.tableName("player_locks") + " WHERE uuid = ? AND server_id = ?";
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, serverId);
            statement.executeUpdate();
        }
    }

    /**
     * Removes the lock whatever server holds it.
     */
    public void forceUnlock(UUID uuid) throws SQLException {
        String sql = "DELETE FROM " + settings.tableName("player_locks") + " WHERE uuid = ?";
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        }
    }

    /**
     * Upserts the player's row and then, when history is enabled, appends a history row and trims
     * older ones.
     */
    public void save(PlayerDataSnapshot snapshot, BridgeSettings settings) throws SQLException {
        // The first insert stores save_count as 1 and each later save adds one. created_at is not
        // in the column list, so it keeps its first value, and updated_at refreshes itself through
        // its ON UPDATE default.
        String sql = """
                INSERT INTO %s
                    (uuid, name, inventory, armor, extra_contents, ender_chest, exp, level, total_exp, game_mode, health, food, saturation, last_server, save_count)
                VALUES
                    (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1)
                ON DUPLICATE KEY UPDATE
                    name = VALUES(name),
                    inventory = VALUES(inventory),
                    armor = VALUES(armor),
                    extra_contents = VALUES(extra_contents),
                    ender_chest = VALUES(ender_chest),
                    exp = VALUES(exp),
                    level = VALUES(level),
                    total_exp = VALUES(total_exp),
                    game_mode = VALUES(game_mode),
                    health = VALUES(health),
                    food = VALUES(food),
                    saturation = VALUES(saturation),
                    last_server = VALUES(last_server),
                    save_count = save_count + 1;
                """.formatted(this.settings.tableName());

        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, snapshot.uuid().toString());
            statement.setString(2, snapshot.name());
            statement.setString(3, snapshot.inventory());
            statement.setString(4, snapshot.armor());
            statement.setString(5, snapshot.extraContents());
            statement.setString(6, snapshot.enderChest());
            statement.setFloat(7, snapshot.exp());
            statement.setInt(8, snapshot.level());
            statement.setInt(9, snapshot.totalExp());
            // A null game mode is stored as SQL NULL, which load maps back to null.
            statement.setString(10, snapshot.gameMode() == null ? null : snapshot.gameMode().name());
            statement.setDouble(11, snapshot.health());
            statement.setInt(12, snapshot.food());
            statement.setFloat(13, snapshot.saturation());
            // The saving server's id is recorded as last_server.
            statement.setString(14, settings.serverId());
            statement.executeUpdate();
        }

        // History writes use their own connections after the main upsert has already run, so a
        // failure there surfaces as an exception after the snapshot row is written.
        if (settings.saveHistory()) {
            insertHistory(snapshot, settings);
            pruneHistory(snapshot.uuid(), settings.maxHistoryRowsPerPlayer());
        }
    }

    /**
     * Summary of a stored row for display; empty when the player has no row.
     */
    public Optional<PlayerDataInfo> info(UUID uuid) throws SQLException {
        String sql = "SELECT uuid, name, last_server, save_count, updated_at FROM " + settings.tableName() + " WHERE uuid = ?";
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                return Optional.of(new PlayerDataInfo(
                        resultSet.getString("uuid"),
                        resultSet.getString("name"),
                        resultSet.getString("last_server"),
                        resultSet.getInt("save_count"),
                        String.valueOf(resultSet.getTimestamp("updated_at"))
                ));
            }
        }
    }

    /**
     * The connected flag is hard-coded to true: the status is only built after both counts
     * succeed, and any SQLException propagates instead.
     */
    public DatabaseStatus status() throws SQLException {
        return new DatabaseStatus(
                true,
                settings.tableName(),
                countRows(settings.tableName()),
                countRows(settings.tableName("player_history"))
        );
    }

    /**
     * Records each save with the literal action 'SAVE' and only the item and level fields; exp
     * progress, game mode, health and food are not kept in history.
     */
    private void insertHistory(PlayerDataSnapshot snapshot, BridgeSettings settings) throws SQLException {
        String sql = """
                INSERT INTO %s
                    (uuid, name, server_id, action, inventory, armor, extra_contents, ender_chest, level, total_exp)
                VALUES
                    (?, ?, ?, 'SAVE', ?, ?, ?, ?, ?, ?);
                """.formatted(this.settings.tableName("player_history"));

        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, snapshot.uuid().toString());
            statement.setString(2, snapshot.name());
            statement.setString(3, settings.serverId());
            statement.setString(4, snapshot.inventory());
            statement.setString(5, snapshot.armor());
            statement.setString(6, snapshot.extraContents());
            statement.setString(7, snapshot.enderChest());
            statement.setInt(8, snapshot.level());
            statement.setInt(9, snapshot.totalExp());
            statement.executeUpdate();
        }
    }

    /**
     * A non-positive keepCount disables trimming, so every history row is kept.
     */
    private void pruneHistory(UUID uuid, int keepCount) throws SQLException {
        if (keepCount <= 0) {
            return;
        }

        // Keeps the newest keepCount rows for this UUID, ordered by created_at and then by id to
        // break ties within the same second, and deletes the rest. For example, with 5 rows and
        // keepCount 3, the 2 oldest are deleted. The inner SELECT is wrapped in the derived table
        // kept because MySQL does not accept LIMIT directly in an IN subquery or reading the
        // delete's own table there.
        String sql = """
                DELETE FROM %s
                WHERE uuid = ?
                  AND id NOT IN (
                      SELECT id FROM (
                          SELECT id FROM %s WHERE uuid = ? ORDER BY created_at DESC, id DESC LIMIT ?
                      ) kept
                  );
                """.formatted(settings.tableName("player_history"), settings.tableName("player_history"));

        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, uuid.toString());
            statement.setInt(3, keepCount);
            statement.executeUpdate();
        }
    }

    /**
     * COUNT(*) without GROUP BY always returns exactly one row, so next() is not checked.
     */
    private long countRows(String tableName) throws SQLException {
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + tableName);
             ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    /**
     * Adds a column and ignores the error raised when it already exists: an exception is swallowed
     * if either its SQLState or its vendor code matches, and any other SQLException is rethrown so
     * real failures still stop initialize.
     */
    private void ensureColumn(String columnName, String definition) throws SQLException {
        try {
            execute("ALTER TABLE " + settings.tableName() + " ADD COLUMN " + columnName + " " + definition);
        } catch (SQLException exception) {
            if (!"42S21".equals(exception.getSQLState()) && exception.getErrorCode() != 1060) {
                throw exception;
            }
        }
    }

    /**
     * Runs DDL and other statements without parameters; the SQL is already fully formatted by the
     * caller.
     */
    private void execute(String sql) throws SQLException {
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.executeUpdate();
        }
    }

    /**
     * Every call opens a fresh connection, which the try-with-resources blocks of the callers
     * close.
     */
    private Connection connect() throws SQLException {
        return DriverManager.getConnection(settings.jdbcUrl(), settings.username(), settings.password());
    }
}
