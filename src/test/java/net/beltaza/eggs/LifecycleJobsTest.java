/*
 * Drives the whole plugin through Harness, each test in a fresh temporary folder. The tests cover
 * what a first enable writes and logs, and that a disable followed by a restart keeps eggs, slots,
 * levels, placed pets and uncollected income. A reload must pay what was earned at the old rate
 * and then run the new interval. Both SQLite and MySQL storage must end up holding a placed egg's
 * slots row.
 */
package net.beltaza.eggs;

import static net.beltaza.eggs.Harness.msg;
import static net.beltaza.eggs.Harness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, stop, reload and the storage backends. */
class LifecycleJobsTest {

    @TempDir
    Path dir;

    @Test
    void startWritesFilesConnectsAndRuns() {
        // Every bundled YAML file and the SQLite database file must exist as soon as the default
        // enable has run.
        try (Harness h = Harness.start(dir)) {
            for (String file : List.of("settings.yml", "eggs.yml", "pets.yml", "menu-eggs.yml", "menu-egg-choice.yml",
                    "menu-pets.yml", "menu-pet.yml", "data.db")) {
                assertTrue(Files.isRegularFile(h.folder().resolve(file)), file);
            }
            seen(h.started(), "[log] SKEggs ready - 3 egg types, income every 1m, paid out automatically, 4 pet types.");
            h.run("join Steve", "console: eggs give Steve chicken");
            h.disable("SKEggs");
            // The egg was given before the disable, so the enable must load Steve's data without a
            // new join.
            h.enable("SKEggs"); // Steve is online while the plugin starts
            // Eggs (0/3) is the menu before the egg is placed from inventory slot 0; the
            // placeholder then counts 1.
            seen(h.run("Steve: /eggs", "click Steve inv 0", "papi Steve %skeggs_eggs%"),
                    "[Steve view] opened: Eggs (0/3)", "[papi] 1");
            h.advance(60);
            // Sixty seconds on the clock plus 1200 ticks give one income round, and one chicken
            // pays 10 per round.
            seen(h.ticks(1200), "[Steve actionbar] " + msg("paid-actionbar", "money", "10"));
        }
    }

    @Test
    void stopSavesEverythingAndAStartBringsItBack() {
        // With payout set to collect, income waits in storage until /eggs collect instead of being
        // paid on each round.
        try (Harness h = Harness.start(dir, "income:\n  payout: collect\n")) {
            h.run("join Steve", "money Steve 6000", "console: eggs givepet Steve chicken 2", "Steve: /eggs pets",
                    "click Steve inv 0");
            h.advance(600);
            // hatched into inventory slot 1, the second pet egg into the hatchery, the pet placed
            h.run("click Steve top 10", "click Steve inv 0", "hold Steve 1", "use Steve 2 64 2 up");
            h.eggs("Steve", "chicken 2");
            h.run("click Steve top 10 right", "click Steve top 49"); // level 1, a fourth slot
            h.advance(60);
            // The entity list is read after the disable, so any pet still in the world would show
            // up as CHICKEN.
            String stop = h.disable("SKEggs") + h.run("entities");
            seen(stop, "[Steve view] closed");
            assertFalse(stop.contains("CHICKEN"), stop);

            h.run("restart");
            // The placed pet is spawned again at its saved block centre within 20 ticks of the
            // restart.
            seen(h.ticks(20) + h.run("entities"), "CHICKEN 2.5 65.0 2.5");
            seen(h.run("Steve: /eggs", "view Steve"), "opened: Eggs (2/4)", "Level: 1/5");
            seen(h.run("Steve: /eggs collect", "papi Steve %skeggs_pets% %skeggs_hatching%"),
                    "[Steve] " + msg("collected", "money", "25"), "[papi] 1 1");
        }
    }

    @Test
    void reloadSettlesRereadsAndRestartsTheTimer() {
        try (Harness h = Harness.start(dir)) {
            h.run("join Steve");
            h.eggs("Steve", "chicken");
            h.advance(60);
            // The file edits are made before the reload, so the reload reads an income of 1000 and
            // a negative interval.
            h.set("eggs.yml", "types.chicken.income", 1000);
            h.set("settings.yml", "income.interval-seconds", -5);
            // the clock moves a second at every read while the reload runs
            AtomicLong at = new AtomicLong(h.plugin().clock.millis());
            // Each read of this clock returns a moment a second later than the last one.
            h.plugin().clock = new Clock() {
                @Override public Instant instant() { return Instant.ofEpochMilli(at.getAndAdd(1000)); }
                @Override public ZoneId getZone() { return ZoneOffset.UTC; }
                @Override public Clock withZone(ZoneId zone) { return this; }
            };
            // host.run is used instead of run because run calls clock() first, which would put
            // back the fixed clock and undo the moving one.
            seen(String.join("\n", h.host.run("console: eggs reload")), "[Steve view] closed",
                    "[log] WARNING income.interval-seconds -5 is too short - using 1.",
                    "[console] " + msg("reloaded", "types", "3", "pets", "4"));
            // A zero advance swaps in a fixed clock at the harness time before any tick runs.
            h.advance(0);
            // the minute before the reload is paid at the old rate, by the new one-second timer, and
            // none of the reload's moments at the old income over the new interval
            seen(h.ticks(20), "[Steve actionbar] " + msg("paid-actionbar", "money", "10"));
            h.advance(1);
            // One second later the new one-second timer pays once at the new income, printed with
            // a grouping comma.
            seen(h.ticks(20), "[Steve actionbar] " + msg("paid-actionbar", "money", "1,000"));
        }
    }

    @Test
    void storageBackends() throws SQLException {
        // The SQLite URL points at the folder that storedSlots picks when the user is null.
        assertEquals("chicken", storedSlots("", "jdbc:sqlite:" + dir.resolve("sqlite/plugins/SKEggs/data.db"), null));
        assertEquals("chicken", storedSlots("storage:\n  type: mysql\n  host: 127.0.0.1\n  port: 3306\n"
                + "  database: skeggs_test\n  user: skeggs\n  password: skeggs\n",
                "jdbc:mysql://127.0.0.1:3306/skeggs_test", "skeggs"));
    }

    /** Places an egg with the storage the settings choose, stops, reads the stored slots and deletes the row. */
    private String storedSlots(String settings, String url, String user) throws SQLException {
        String name = "Store" + ProcessHandle.current().pid(); // unique in the shared MySQL database
        String key;
        // The null user picks the sqlite subfolder, so each backend gets its own plugin folder.
        try (Harness h = Harness.start(dir.resolve(user == null ? "sqlite" : "mysql"), settings)) {
            h.run("join " + name);
            h.eggs(name, "chicken");
            // The plugin is stopped before the row is read, so the placed egg is in storage by
            // then.
            h.run("stop");
            // Rows are keyed by the player's UUID as text.
            key = h.host.player(name).getUniqueId().toString();
        }
        // The same value is passed as user and password; it is null for SQLite and "skeggs" for
        // the MySQL settings above.
        try (Connection db = DriverManager.getConnection(url, user, user);
                PreparedStatement select = db.prepareStatement("SELECT value FROM skeggs_data"
                        + " WHERE namespace = 'eggs-generators' AND row_key = ? AND field = 'slots'");
                PreparedStatement delete = db.prepareStatement("DELETE FROM skeggs_data WHERE row_key = ?")) {
            select.setString(1, key);
            delete.setString(1, key);
            // The finally block deletes the test player's rows even when the read fails, so
            // nothing is left behind in the shared database.
            try (ResultSet row = select.executeQuery()) {
                return row.next() ? row.getString(1) : null;
            } finally {
                delete.executeUpdate();
            }
        }
    }
}
