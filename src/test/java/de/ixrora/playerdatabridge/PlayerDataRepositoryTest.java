/*
 * Drives PlayerDataRepository directly against the repo_ tables of the local test database. Each
 * test starts from dropped tables and a fresh initialize, then checks rows through raw SQL: lock
 * renewal, takeover once a lock has expired, release only by the holding server, and the upgrade
 * of an older player_data table.
 */
package de.ixrora.playerdatabridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The lock and schema rules that joins, quits and every start rest on.
 */
class PlayerDataRepositoryTest {

    private static final UUID ALEX = UUID.randomUUID();
    private static final String LOCKS = "SELECT COUNT(*) FROM repo_player_locks";

    @TempDir
    Path folder;

    private BridgeSettings alpha;
    private BridgeSettings beta;
    private PlayerDataRepository repository;

    @BeforeEach
    void emptyTables() throws Exception {
        Harness.dropTables("repo_");
        // Both YAML texts go to the same settings.yml in turn, but each is read before the next
        // overwrites it, so alpha and beta keep their own server ids.
        alpha = Harness.settings(folder, "{mysql: {database: test, table-prefix: repo_}, server: {id: alpha}}");
        beta = Harness.settings(folder, "{mysql: {database: test, table-prefix: repo_}, server: {id: beta}}");
        repository = new PlayerDataRepository(alpha.mysql());
        repository.initialize();
    }

    @Test
    void aLockIsRenewedForTheSameServerAndTakenOverOnceExpired() throws Exception {
        assertTrue(repository.acquireLock(ALEX, "Alex", alpha));
        // Leaves five seconds on alpha's lock, so the renewal must push it past sixty seconds from
        // now, while beta is still refused.
        Harness.execute("UPDATE repo_player_locks SET expires_at = NOW() + INTERVAL 5 SECOND");
        assertTrue(repository.acquireLock(ALEX, "Alex", alpha));
        assertEquals(1, Harness.count(LOCKS + " WHERE expires_at > NOW() + INTERVAL 60 SECOND"));
        assertFalse(repository.acquireLock(ALEX, "Alex", beta));

        // A lock that expired a second ago is taken over by beta, after which alpha, its former
        // holder, is refused.
        Harness.execute("UPDATE repo_player_locks SET expires_at = NOW() - INTERVAL 1 SECOND");
        assertTrue(repository.acquireLock(ALEX, "Alex", beta));
        assertEquals(1, Harness.count(LOCKS + " WHERE server_id = 'beta' AND expires_at > NOW()"));
        assertFalse(repository.acquireLock(ALEX, "Alex", alpha));
    }

    @Test
    void releaseLockLeavesAnotherServersLock() throws Exception {
        repository.acquireLock(ALEX, "Alex", alpha);
        // A release naming a server that does not hold the lock leaves the row in place.
        repository.releaseLock(ALEX, "beta");
        assertEquals(1, Harness.count(LOCKS));
        repository.releaseLock(ALEX, "alpha");
        assertEquals(0, Harness.count(LOCKS));
    }

    @Test
    void initializeAddsTheLaterColumnsToAnOlderTable() throws Exception {
        // The second initialize runs on a table that already exists and must add all three dropped
        // columns back.
        Harness.execute("ALTER TABLE repo_player_data DROP COLUMN last_server, DROP COLUMN save_count, DROP COLUMN created_at");
        repository.initialize();
        assertEquals(3, Harness.count("SELECT COUNT(*) FROM information_schema.columns WHERE table_schema = 'test' "
                + "AND table_name = 'repo_player_data' AND column_name IN ('last_server', 'save_count', 'created_at')"));
    }
}
