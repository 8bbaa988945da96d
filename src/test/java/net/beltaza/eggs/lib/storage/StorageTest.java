/*
 * Checks StorageFactory.baue: SQLite writes replace whole rows per namespace and key, only flushed
 * changes outlive close, and an unknown type falls back to data.db with a warning quoting it.
 */
package net.beltaza.eggs.lib.storage;

import static net.beltaza.eggs.Support.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.beltaza.eggs.Support;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    @TempDir
    Path dir;

    @Test
    void sqliteRowsAreReplacedAndOnlyFlushedWritesLast() throws Exception {
        JavaPlugin plugin = Support.plugin(dir, dir);
        Storage storage = StorageFactory.baue(plugin, yaml("type: ' SQLite '"));
        // The quote in the key tests that such text is kept intact.
        storage.write("ns", "o'k", Map.of("a", "1", "b", "2"));
        // Map.of rejects null values, hence HashMap; c, mapped to null, must not come back.
        Map<String, String> withNull = new HashMap<>(Map.of("a", "3"));
        withNull.put("c", null);
        // This replaces rather than merges: b is gone, so the row reads {a=3}.
        storage.write("ns", "o'k", withNull);
        storage.write("ns", "k2", Map.of("x", "y"));
        storage.write("other", "k3", Map.of("x", "z"));
        assertEquals(Map.of("a", "3"), storage.read("ns", "o'k"));
        assertEquals(Set.of("o'k", "k2"), storage.readAll("ns").keySet());
        assertEquals(Map.of(), storage.read("ns", "none"));
        storage.delete("ns", "k2");
        // The delete comes before flush and persists; the late write after it is expected to be
        // lost.
        storage.flush();
        storage.write("ns", "late", Map.of("x", "1"));
        storage.close();

        Storage again = StorageFactory.baue(plugin, null);
        assertEquals(Map.of("o'k", Map.of("a", "3")), again.readAll("ns"));
        again.close();
    }

    @Test
    void anUnknownTypeFallsBackToSqlite() throws Exception {
        JavaPlugin plugin = Support.plugin(dir, dir);
        List<String> warnings = Support.warnings(plugin.getLogger());
        StorageFactory.baue(plugin, yaml("type: postgres")).close();
        assertTrue(Files.exists(dir.resolve("data.db")));
        // On failure the captured log lines form the assertion message.
        assertTrue(warnings.stream().anyMatch(line -> line.contains("'postgres'")), warnings::toString);
    }
}
