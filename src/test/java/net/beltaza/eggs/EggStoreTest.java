/*
 * Drives EggStore against an in-memory Storage whose next writes can be made to fail. It checks
 * that failed writes are kept and written again at shutdown. It also checks that a later save,
 * delete or deleteRow of the same row replaces the kept write, so shutdown does not bring back
 * stale data.
 */
package net.beltaza.eggs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.beltaza.eggs.lib.storage.Storage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EggStoreTest {

    /** Rows in memory; the next {@code failing} writes throw. */
    private static final class Flaky implements Storage {
        /**
         * Rows are keyed by namespace and key joined with a slash, for example pets/p1.
         */
        final Map<String, Map<String, String>> rows = new ConcurrentHashMap<>();
        volatile int failing;

        @Override public Map<String, String> read(String namespace, String key) {
            return rows.getOrDefault(namespace + "/" + key, Map.of());
        }
        @Override public Map<String, Map<String, String>> readAll(String namespace) {
            throw new UnsupportedOperationException();
        }
        @Override public void write(String namespace, String key, Map<String, String> fields) {
            // Post-decrement: with failing set to 2, the first two writes throw while the counter
            // goes 2, 1, 0. Every later write succeeds as the counter keeps going below zero.
            if (failing-- > 0) {
                throw new IllegalStateException("storage down");
            }
            rows.put(namespace + "/" + key, fields);
        }
        @Override public void delete(String namespace, String key) {
            rows.remove(namespace + "/" + key);
        }
        @Override public void flush() { }
        @Override public void close() { }
    }

    @TempDir
    Path dir;

    private static EggRecord named(String name) {
        EggRecord record = new EggRecord();
        record.name(name);
        return record;
    }

    @Test
    void failedWritesAreWrittenAgainOnShutdown() throws Exception {
        Flaky storage = new Flaky();
        EggStore store = new EggStore(Support.plugin(dir, dir), storage);
        UUID id = UUID.randomUUID();
        // Both the save and the writeRow fail, so only the retry at shutdown can put the two rows
        // into storage.
        storage.failing = 2;
        store.save(id, named("Steve"));
        store.writeRow("pets", "p1", Map.of("type", "miner"));
        store.shutdown();
        assertEquals("Steve", storage.read(EggStore.NS, id.toString()).get("name"));
        assertEquals(Map.of("type", "miner"), storage.read("pets", "p1"));
    }

    @Test
    void aLaterSaveOrDeleteForgetsTheFailedWrite() throws Exception {
        Flaky storage = new Flaky();
        EggStore store = new EggStore(Support.plugin(dir, dir), storage);
        UUID saved = UUID.randomUUID();
        UUID deleted = UUID.randomUUID();
        storage.failing = 3;
        store.save(saved, named("old"));
        store.save(deleted, named("gone"));
        store.writeRow("pets", "p1", Map.of("type", "miner"));
        CountDownLatch failed = new CountDownLatch(1);
        // Either callback counts down the latch, so the test waits up to 5 seconds for this read,
        // which is issued after the three failing writes, before sending newer ones.
        store.readRow("pets", "p1", fields -> failed.countDown(), failed::countDown);
        failed.await(5, TimeUnit.SECONDS);
        store.save(saved, named("new"));
        store.delete(deleted, null);
        store.deleteRow("pets", "p1");
        store.shutdown();
        assertEquals("new", storage.read(EggStore.NS, saved.toString()).get("name"));
        assertEquals(Map.of(), storage.read(EggStore.NS, deleted.toString()));
        assertEquals(Map.of(), storage.read("pets", "p1"));
        // After shutdown a save is no longer written to storage.
        store.save(deleted, named("late"));
        assertFalse(storage.rows.containsKey(EggStore.NS + "/" + deleted));
    }

    @Test
    void aWriteQueuedBeforeTheDeleteThatFailsIsNotWrittenBack() throws Exception {
        Flaky storage = new Flaky();
        EggStore store = new EggStore(Support.plugin(dir, dir), storage);
        UUID id = UUID.randomUUID();
        CountDownLatch busy = new CountDownLatch(1);
        // The callback blocks for up to 5 seconds on the busy latch, holding back the store while
        // the next four calls are queued behind it.
        store.readRow("pets", "p1", fields -> {
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }, () -> { });
        // The save and the writeRow will fail when they run, and the deletes queued after them
        // must remain the last word at shutdown.
        storage.failing = 2;
        store.save(id, named("Steve"));
        store.writeRow("pets", "p1", Map.of("type", "miner"));
        store.delete(id, null);
        store.deleteRow("pets", "p1");
        busy.countDown();
        store.shutdown();
        assertEquals(Map.of(), storage.read(EggStore.NS, id.toString()));
        assertEquals(Map.of(), storage.read("pets", "p1"));
    }
}
