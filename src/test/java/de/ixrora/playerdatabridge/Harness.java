package de.ixrora.playerdatabridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.bukkit.configuration.file.FileConfiguration;

import standin.StandInServer;

/**
 * Runs the plug-in from the build's classes in the stand-in server, against the database test on
 * this machine, and keeps what the server prints.
 */
final class Harness {

    static final Path PLUGIN = Path.of("target/classes");

    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final StandInServer server;

    Harness(Path folder) {
        server = new StandInServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /**
     * Enables the plug-in with the shipped config, set to the database test, this table prefix
     * and server id alpha, and then changed by the pairs of old and new text.
     */
    static Harness start(Path folder, String prefix, String... replacements) throws Exception {
        writeConfig(folder, prefix, replacements);
        Harness harness = new Harness(folder);
        harness.server.load(PLUGIN);
        return harness;
    }

    static void writeConfig(Path folder, String prefix, String... replacements) throws Exception {
        String config = Files.readString(PLUGIN.resolve("config.yml"))
                .replace("database: minecraft", "database: test")
                .replace("table-prefix: pdb_", "table-prefix: " + prefix)
                .replace("id: server", "id: alpha");
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Path dataFolder = Files.createDirectories(folder.resolve("plugins/MySQLPlayerDataBridge"));
        Files.writeString(dataFolder.resolve("config.yml"), config);
    }

    /**
     * Settings as the plug-in reads them from this YAML.
     */
    static BridgeSettings settings(Path folder, String yaml) throws Exception {
        Path file = Files.writeString(folder.resolve("settings.yml"), yaml);
        return BridgeSettings.from(new FileConfiguration(file.toFile()));
    }

    /**
     * Ticks the server, as its main thread would, until the condition holds; a table that does
     * not exist yet counts as not yet. Fails after ten seconds.
     */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (SQLException notYet) {
                // Checked again after the next tick.
            }
            assertTrue(System.nanoTime() < end, "Timed out; the server printed:\n" + output());
            server.tick();
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the plug-in's database thread has run what was queued so far, such as a join's
     * load: /pdbstatus is queued behind it, and its answer is awaited.
     */
    void awaitDatabaseThread() throws Exception {
        int answers = output().split("Datenbank online", -1).length;
        consoleCommand("pdbstatus");
        await(() -> output().split("Datenbank online", -1).length > answers);
    }

    void consoleCommand(String line) {
        server.dispatch(server.console, line);
    }

    void awaitOutput(String text) throws Exception {
        await(() -> output().contains(text));
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    static void dropTables(String prefix) throws SQLException {
        for (String table : new String[] {"schema_versions", "player_data", "player_history", "player_locks"}) {
            execute("DROP TABLE IF EXISTS " + prefix + table);
        }
    }

    static void execute(String sql, Object... parameters) throws SQLException {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, parameters)) {
            statement.executeUpdate();
        }
    }

    /**
     * The first column of the first row, for COUNT(*) queries.
     */
    static long count(String sql, Object... parameters) throws SQLException {
        try (Connection connection = connect();
             PreparedStatement statement = prepare(connection, sql, parameters);
             ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "");
    }
}
