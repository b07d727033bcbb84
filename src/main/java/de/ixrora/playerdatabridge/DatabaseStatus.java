/*
 * Repository status reading: online flag, table name, and player and history row counts.
 */
package de.ixrora.playerdatabridge;

public record DatabaseStatus(
        boolean online,
        String table,
        long playerRows,
        long historyRows
) {
}
