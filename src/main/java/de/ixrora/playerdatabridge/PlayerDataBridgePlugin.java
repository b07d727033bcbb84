/*
 * Stores and restores player data through a MySQL repository, guarded by a per-player lock. On
 * join it queues a lock request and a load on one background worker, and then applies the loaded
 * snapshot on the main thread. Quit, auto-save and the save command capture a snapshot on the main
 * thread and queue the write. Since the worker is a single thread, jobs run in submission order,
 * which the quit path relies on. The shared pendingLoads set keeps unloaded local state out of the
 * database, and the database commands reply through main-thread tasks.
 */
package de.ixrora.playerdatabridge;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class PlayerDataBridgePlugin extends JavaPlugin implements Listener {

    /**
     * Single worker created in onEnable. Every database call except the shutdown saves goes
     * through it, so calls never overlap and run in the order they were queued.
     */
    private ExecutorService databaseExecutor;
    /**
     * Replaced on each reload. Queued jobs read this field and settings only when they run, so a
     * job queued before a reload uses the new objects.
     */
    private PlayerDataRepository repository;
    private BridgeSettings settings;
    /**
     * Kept so that a reload can cancel the old timer before starting a new one.
     */
    private BukkitTask autoSaveTask;
    // Joined players whose stored data is not applied yet. Saves skip them, so their local state
    // does not overwrite the stored data before it is loaded.
    private final Set<UUID> pendingLoads = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // A daemon thread, so the worker does not keep the JVM alive.
        databaseExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "player-data-bridge-db");
            thread.setDaemon(true);
            return thread;
        });

        // Settings must exist before events are registered and the timer is scheduled, since both
        // read them. Table initialization is queued first on the worker, ahead of any join load.
        reloadBridge();
        Bukkit.getPluginManager().registerEvents(this, this);
        scheduleAutoSave();
        getLogger().info("MySQLPlayerDataBridge enabled.");
    }

    @Override
    public void onDisable() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }

        if (databaseExecutor != null) {
            // Already queued tasks still run and new ones are refused. They are awaited, so queued
            // saves and lock releases are not lost and none runs beside or after the saves below.
            databaseExecutor.shutdown();
            try {
                databaseExecutor.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag; the saves below still run.
                Thread.currentThread().interrupt();
            }
        }

        // Saved directly on this thread, as the executor takes no more tasks.
        for (Player player : Bukkit.getOnlinePlayers()) {
            savePlayerNow(player);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // With loading off, no lock is taken and the player never enters pendingLoads, so their
        // saves go ahead normally.
        if (!settings.loadOnJoin()) {
            return;
        }

        Player player = event.getPlayer();
        UUID uniqueId = player.getUniqueId();
        // Added before the job is queued, so an auto-save or quit in between cannot store the
        // fresh local state over the stored data.
        pendingLoads.add(uniqueId);
        databaseExecutor.execute(() -> {
            try {
                if (!repository.acquireLock(uniqueId, player.getName(), settings)) {
                    if (settings.kickIfLocked()) {
                        // Kicking must run on the main thread. The player is looked up again
                        // because they may have left by then. A kicked player stays in
                        // pendingLoads, so the quit that follows skips the save.
                        Bukkit.getScheduler().runTask(this, () -> {
                            Player onlinePlayer = Bukkit.getPlayer(uniqueId);
                            if (onlinePlayer != null && onlinePlayer.isOnline()) {
                                onlinePlayer.kickPlayer(color(getConfig().getString("messages.locked-kick", "Data locked.")));
                            }
                        });
                    } else {
                        // Not kicked, the player goes on with their local state, saved as before.
                        pendingLoads.remove(uniqueId);
                    }
                    return;
                }

                // The player stays pending until the snapshot is applied on the main thread, so
                // any save queued meanwhile is skipped. When no row is stored, the set is cleared
                // at once on the worker and the local state becomes the data to save.
                repository.load(uniqueId).ifPresentOrElse(snapshot -> Bukkit.getScheduler().runTask(this, () -> {
                    pendingLoads.remove(uniqueId);
                    Player onlinePlayer = Bukkit.getPlayer(uniqueId);
                    if (onlinePlayer != null && onlinePlayer.isOnline()) {
                        snapshot.applyTo(onlinePlayer, settings);
                    }
                }), () -> pendingLoads.remove(uniqueId));
            } catch (Exception exception) {
                // Cleared on failure too; otherwise this player would never be saved for the rest
                // of the session.
                pendingLoads.remove(uniqueId);
                getLogger().log(Level.SEVERE, "Could not load player data for " + player.getName(), exception);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (!settings.saveOnQuit()) {
            return;
        }

        // The snapshot is captured now, on the main thread, unless the stored data was not applied
        // yet. The release is queued after the save, so the single worker frees the lock only once
        // the save has run.
        savePlayerAsync(event.getPlayer());
        // Removed only after the save check, so a quit during a pending load writes nothing but
        // the next join starts clean.
        pendingLoads.remove(event.getPlayer().getUniqueId());
        databaseExecutor.execute(() -> releasePlayerLock(event.getPlayer().getUniqueId()));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Five command names are handled here. Any other name returns false, which makes Bukkit
        // show the command's usage.
        String name = command.getName().toLowerCase(Locale.ROOT);

        if (name.equals("pdbreload")) {
            if (!sender.hasPermission("playerdatabridge.reload")) {
                send(sender, "no-permission");
                return true;
            }
            // The config is reread first so that reloadBridge builds settings and the repository
            // from the new file. The timer is then rescheduled with the new interval.
            reloadConfig();
            reloadBridge();
            scheduleAutoSave();
            send(sender, "reloaded");
            return true;
        }

        if (name.equals("pdbsave")) {
            if (!sender.hasPermission("playerdatabridge.save")) {
                send(sender, "no-permission");
                return true;
            }

            // With no argument every online player is saved, except players still loading, whom
            // savePlayerAsync skips.
            if (args.length == 0) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    savePlayerAsync(player);
                }
                send(sender, "saved");
                return true;
            }

            // Matches the exact name among online players only.
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                send(sender, "player-not-found");
                return true;
            }
            savePlayerAsync(target);
            send(sender, "saved");
            return true;
        }

        if (name.equals("pdbstatus")) {
            if (!sender.hasPermission("playerdatabridge.status")) {
                send(sender, "no-permission");
                return true;
            }

            // The database read runs on the worker, and sendSync hands the reply back to the main
            // thread.
            databaseExecutor.execute(() -> {
                try {
                    DatabaseStatus status = repository.status();
                    // %table% is filled into the configured message, and the row counts are
                    // appended after it.
                    sendSync(sender, getConfig().getString("messages.status", "&aDatenbank online. Tabelle: &f%table%")
                            .replace("%table%", status.table())
                            + " &7Players: &f" + status.playerRows()
                            + " &7History: &f" + status.historyRows());
                } catch (SQLException exception) {
                    sendSync(sender, "&cDatenbank nicht erreichbar: " + exception.getMessage());
                }
            });
            return true;
        }

        if (name.equals("pdbinfo")) {
            if (!sender.hasPermission("playerdatabridge.info")) {
                send(sender, "no-permission");
                return true;
            }
            if (args.length == 0) {
                sender.sendMessage(ChatColor.RED + "Nutzung: /pdbinfo <spieler>");
                return true;
            }

            // Returns an OfflinePlayer even for a name that never joined; only its UUID is used
            // for the query.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            databaseExecutor.execute(() -> {
                try {
                    Optional<PlayerDataInfo> info = repository.info(target.getUniqueId());
                    if (info.isEmpty()) {
                        sendSync(sender, getConfig().getString("messages.no-data", "&cKeine Daten gefunden."));
                        return;
                    }

                    PlayerDataInfo data = info.get();
                    // lastServer goes through String.valueOf, so a null shows as the text "null".
                    sendSync(sender, getConfig().getString("messages.info", "&a%player%")
                            .replace("%player%", data.name())
                            .replace("%server%", String.valueOf(data.lastServer()))
                            .replace("%updated%", data.updatedAt())
                            .replace("%saves%", String.valueOf(data.saveCount())));
                } catch (SQLException exception) {
                    sendSync(sender, "&cDatenbankfehler: " + exception.getMessage());
                }
            });
            return true;
        }

        if (name.equals("pdbunlock")) {
            if (!sender.hasPermission("playerdatabridge.unlock")) {
                send(sender, "no-permission");
                return true;
            }
            if (args.length == 0) {
                sender.sendMessage(ChatColor.RED + "Nutzung: /pdbunlock <spieler>");
                return true;
            }

            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            databaseExecutor.execute(() -> {
                try {
                    // Unlike releaseLock, no server id is passed here.
                    repository.forceUnlock(target.getUniqueId());
                    sendSync(sender, getConfig().getString("messages.unlocked", "&aSpieler-Lock geloescht."));
                } catch (SQLException exception) {
                    sendSync(sender, "&cDatenbankfehler: " + exception.getMessage());
                }
            });
            return true;
        }

        return false;
    }

    private void reloadBridge() {
        // The repository is built from settings.mysql(), so settings come first. Initialization is
        // queued rather than run, so the main thread does not wait for MySQL.
        settings = BridgeSettings.from(getConfig());
        repository = new PlayerDataRepository(settings.mysql());
        databaseExecutor.execute(() -> {
            try {
                repository.initialize();
            } catch (SQLException exception) {
                getLogger().log(Level.SEVERE, "Could not initialize MySQL table.", exception);
            }
        });
    }

    private void scheduleAutoSave() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }

        // Zero or negative turns auto-save off. The old task was already cancelled above, so
        // reloading with 0 stops saving.
        int minutes = settings.autoSaveMinutes();
        if (minutes <= 0) {
            return;
        }

        // Converts minutes to ticks at 20 per second: 5 minutes gives 5 * 60 * 20 = 6000 ticks,
        // used both as the first delay and as the period. The long literals keep the product in
        // long arithmetic.
        long ticks = minutes * 60L * 20L;
        autoSaveTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                savePlayerAsync(player);
            }
        }, ticks, ticks);
    }

    private void savePlayerAsync(Player player) {
        if (pendingLoads.contains(player.getUniqueId())) {
            return;
        }
        // Every caller runs on the main thread, so the capture happens there and the worker only
        // writes a copy that was already taken.
        PlayerDataSnapshot snapshot = PlayerDataSnapshot.capture(player, settings);
        databaseExecutor.execute(() -> saveSnapshot(snapshot));
    }

    private void savePlayerNow(Player player) {
        if (pendingLoads.contains(player.getUniqueId())) {
            return;
        }
        // Writes on the calling thread and blocks until the write ends. It is used only by the
        // shutdown loop.
        saveSnapshot(PlayerDataSnapshot.capture(player, settings));
    }

    /**
     * Catches any exception, so one failed write is logged with the player's name and the next
     * queued job or the next player in the shutdown loop still runs.
     */
    private void saveSnapshot(PlayerDataSnapshot snapshot) {
        try {
            repository.save(snapshot, settings);
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Could not save player data for " + snapshot.name(), exception);
        }
    }

    private void releasePlayerLock(UUID uuid) {
        try {
            repository.releaseLock(uuid, settings.serverId());
        } catch (SQLException exception) {
            getLogger().log(Level.WARNING, "Could not release player lock for " + uuid, exception);
        }
    }

    private void send(CommandSender sender, String key) {
        // A missing message key falls back to the key itself, so an absent "saved" entry still
        // shows the text saved.
        sender.sendMessage(color(getConfig().getString("messages.prefix", "") + getConfig().getString("messages." + key, key)));
    }

    private void sendSync(CommandSender sender, String message) {
        // The prefix and the colour translation are applied inside the main-thread task, so the
        // config is read there rather than on the worker.
        Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(color(getConfig().getString("messages.prefix", "") + message)));
    }

    private String color(String text) {
        // Null becomes an empty string, so a missing config entry cannot throw here.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
