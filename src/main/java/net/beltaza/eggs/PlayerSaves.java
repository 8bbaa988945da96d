/*
 * Debounces player saves. mark() bumps the player's generation in pending and schedules a check
 * QUIET_TICKS later on the player's entity scheduler. due() saves only if its generation is still
 * the latest, or if the player has waited at least MAX_WAIT_MILLIS since the first mark. It then
 * removes the mark, so further checks from that burst find nothing. Every access to pending holds
 * its lock, while the saves themselves run outside it.
 */
package net.beltaza.eggs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.eggs.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Marks a player for a save instead of doing the save. {@code Player#saveData()} is a full player
 * file write, so a burst of changes is collected into one write once it falls quiet;
 * {@link #flushAll()} saves everyone still marked.
 */
final class PlayerSaves {

    /** How long a player must stay unchanged before the save runs. */
    private static final long QUIET_TICKS = 8 * 5L;

    /** The longest a save may wait - the oldest mark is saved regardless after this. */
    private static final long MAX_WAIT_MILLIS = 10_000L;

    private final Plugin plugin;

    /** A mark: its generation (older tasks back off) and when waiting began (budget runs out). */
    private static final class Pending {
        /**
         * Time of the first mark in the current burst; later marks keep it, so a steady stream
         * still reaches the wait limit.
         */
        final long firstMillis;
        /**
         * Raised by each mark; a check holding a different number was overtaken by a newer mark.
         */
        int generation;
        Pending(long firstMillis) { this.firstMillis = firstMillis; }
    }

    /** Player to their pending mark. */
    private final Map<UUID, Pending> pending = new HashMap<>();

    PlayerSaves(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Marks this player for a save once the burst of changes falls quiet. */
    void mark(Player player) {
        UUID uuid = player.getUniqueId();
        int generation;
        synchronized (pending) {
            // Example: marks at 0 s and 1 s give generations 1 and 2; the first check, 40 ticks
            // after the first mark, sees 2 and backs off, and the second check saves.
            generation = ++pending
                    .computeIfAbsent(uuid, id -> new Pending(System.currentTimeMillis())).generation;
        }
        // Waits QUIET_TICKS, then hops to the player's entity scheduler to run the check.
        Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, player,
                () -> due(player, generation)), QUIET_TICKS);
    }

    private void due(Player player, int generation) {
        synchronized (pending) {
            Pending entry = pending.get(player.getUniqueId());
            boolean latest = entry != null && entry.generation == generation;
            // An older check still saves once the burst has lasted 10 seconds, so constant changes
            // cannot postpone the save forever.
            boolean stale = entry != null
                    && System.currentTimeMillis() - entry.firstMillis >= MAX_WAIT_MILLIS;
            if (!latest && !stale) {
                return;
            }
            // Removed under the lock, so of several due checks only the first to get here saves.
            pending.remove(player.getUniqueId());
        }
        // Offline players are not saved here; the mark is dropped either way.
        if (player.isOnline()) {
            player.saveData();
        }
    }

    /** Drops any pending mark without saving. */
    void forget(Player player) {
        synchronized (pending) {
            // Checks already scheduled then find no entry and do nothing.
            pending.remove(player.getUniqueId());
        }
    }

    /** Saves everyone still marked - on disable. */
    void flushAll() {
        List<UUID> ids;
        synchronized (pending) {
            // The ids are copied and the map cleared under the lock, then saved outside it.
            ids = List.copyOf(pending.keySet());
            pending.clear();
        }
        for (UUID id : ids) {
            Player player = Bukkit.getPlayer(id);
            if (player == null || !player.isOnline()) {
                continue;
            }
            try {
                player.saveData();
            } catch (RuntimeException e) {
                // One broken write must not abandon everyone else's marks.
                plugin.getLogger().warning("Could not save " + player.getName()
                        + " on disable - the server saves them on shutdown: " + e);
            }
        }
    }
}
