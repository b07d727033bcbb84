/*
 * Stored summary of one player, filled into the /pdbinfo message.
 */
package de.ixrora.playerdatabridge;

public record PlayerDataInfo(
        String uuid,
        String name,
        String lastServer,
        int saveCount,
        String updatedAt
) {
}
