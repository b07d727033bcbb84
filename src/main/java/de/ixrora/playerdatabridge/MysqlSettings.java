/*
 * Holds the MySQL connection values and derives the JDBC URL and the prefixed table names from
 * them.
 */
package de.ixrora.playerdatabridge;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public record MysqlSettings(
        String host,
        int port,
        String database,
        String username,
        String password,
        String tablePrefix,
        boolean useSsl,
        int connectionTimeoutMs
) {

    public String tableName() {
        return tableName("player_data");
    }

    /**
     * Both parts lose every character outside letters, digits and underscore, so the name can
     * stand in SQL as a bare identifier. For example, prefix "pdb-" with "player_data" gives
     * "pdbplayer_data", and a null prefix adds nothing.
     */
    public String tableName(String suffix) {
        return sanitizeIdentifier(tablePrefix) + sanitizeIdentifier(suffix);
    }

    public String jdbcUrl() {
        // Only the database name is URL-encoded, so characters such as ? or / in it cannot break
        // the URL.
        String encodedDatabase = URLEncoder.encode(database, StandardCharsets.UTF_8);
        return "jdbc:mysql://" + host + ":" + port + "/" + encodedDatabase
                + "?useSSL=" + useSsl
                + "&allowPublicKeyRetrieval=true"
                + "&serverTimezone=UTC"
                + "&connectTimeout=" + connectionTimeoutMs;
    }

    private static String sanitizeIdentifier(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9_]", "");
    }
}
