/*
 * Queues every storage read, write and delete on one background thread, so they run one at a time
 * in the order they were asked for, and their callbacks run on that thread too. Each joined player
 * gets a session number, and a generator read only reaches the cache and its callback if that
 * session is still current when the read ends. Writes that fail are kept, per owner or per
 * namespace and key. Shutdown drains the queue for up to 10 seconds, writes the kept rows
 * directly, then flushes and closes the storage.
 */
package net.beltaza.eggs;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.beltaza.eggs.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

final class EggStore {

   static final String NS = "eggs-generators";

   private final Plugin plugin;
   private final Storage storage;
   /**
    * Records of players whose load finished in their current session; load fills it and quit
    * empties it per player.
    */
   private final Map<UUID, EggRecord> cache = new ConcurrentHashMap<>();

   // Each join gets a fresh session number so that reads finishing after a quit or rejoin are dropped.
   private final Map<UUID, Long> sessions = new ConcurrentHashMap<>();
   /**
    * Shared by all players, so no two sessions of one player ever get the same number.
    */
   private final AtomicLong sessionCounter = new AtomicLong();

   // Rows whose last write failed; they are written again on shutdown.
   private final Map<UUID, Map<String, String>> failed = new ConcurrentHashMap<>();
   /**
    * One thread with an unbounded queue means tasks never run in parallel, so a save queued after
    * a delete of the same key lands after it; once shutdown starts, execute rejects new tasks.
    */
   private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                                                                    runner -> new Thread(runner, "SKEggs-Storage"));

   EggStore(Plugin plugin, Storage storage) {
      this.plugin = plugin;
      this.storage = storage;
   }

   /**
    * Must run before load for that join; a rejoin replaces the old number, e.g. session 4 becomes
    * 9, so a read still running for 4 is dropped.
    */
   long joined(UUID uuid) {
      long session = sessionCounter.incrementAndGet();
      sessions.put(uuid, session);
      return session;
   }

   /**
    * False after quit, because the entry is gone, and after a rejoin, because the numbers differ.
    */
   boolean current(UUID uuid, long session) {
      Long known = sessions.get(uuid);
      return known != null && known == session;
   }

   /**
    * Removing the session makes any load still running for this player drop its result instead of
    * refilling the cache.
    */
   void quit(UUID uuid) {
      sessions.remove(uuid);
      cache.remove(uuid);
   }

   EggRecord cached(UUID uuid) {
      return cache.get(uuid);
   }

   /**
    * A copy, so callers can iterate while loads and quits change the cache.
    */
   List<Map.Entry<UUID, EggRecord>> cachedEntries() {
      return List.copyOf(cache.entrySet());
   }

   /**
    * The read, the parse and the callback all run on the storage thread; neither loaded nor
    * failure runs for a read that ends after the player quit or rejoined, except as noted below.
    */
   void load(UUID uuid, long session, Consumer<EggRecord> loaded, Runnable failure) {
      submit(() -> {
         EggRecord record;
         try {
            record = EggRecord.fromFields(storage.read(NS, uuid.toString()));
         } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read the egg generator of " + uuid + " - trying again in 10 seconds", e);
            // Reported only to the session that asked, so a stale read never reaches the caller's
            // failure handling.
            if (current(uuid, session)) {
               failure.run();
            }
            return;
         }
         // Checked after the read, because quit or a rejoin may have run while storage was busy.
         if (!current(uuid, session)) {
            return;
         }
         cache.put(uuid, record);
         // A quit between the check and the put would leave the record cached for good.
         if (!current(uuid, session)) {
            cache.remove(uuid, record);
            return;
         }
         loaded.accept(record);
      }, "read the egg generator of " + uuid);
   }

   /**
    * Compares the stored name field case-insensitively across every row of the namespace; the
    * first match whose key parses as a UUID wins, and found gets null when none does, on the
    * storage thread.
    */
   void findByName(String name, Consumer<UUID> found) {
      submit(() -> {
         String wanted = name.toLowerCase(Locale.ROOT);
         UUID owner = null;
         for (Map.Entry<String, Map<String, String>> row : storage.readAll(NS).entrySet()) {
            String rowName = row.getValue().getOrDefault("name", "").toLowerCase(Locale.ROOT);
            if (rowName.equals(wanted)) {
               try {
                  owner = UUID.fromString(row.getKey());
               } catch (IllegalArgumentException ignored) {
                  continue;
               }
               break;
            }
         }
         found.accept(owner);
      }, "look up the egg generator of " + name);
   }

   void save(UUID uuid, EggRecord record) {
      // Holding the record's lock keeps the field snapshot and markStored together for any other
      // code that also locks the record.
      synchronized (record) {
         Map<String, String> fields = record.fields();
         record.markStored();
         submit(() -> {
            try {
               storage.write(NS, uuid.toString(), fields);
               // Flushing before clearing the failed entry means the row is only forgotten once
               // the flush went through too; a flush error lands in the catch and keeps the row
               // for shutdown.
               flushIfLast();
               failed.remove(uuid);
            } catch (RuntimeException failure) {
               // Keeps the latest fields that failed; a later successful save of the same owner
               // removes them again.
               failed.put(uuid, fields);
               // Rethrown so submit logs it together with the action text.
               throw failure;
            }
         }, "save the egg generator of " + fields.get("name") + " (" + uuid + ") - it is written again on shutdown");
      }
   }

   void delete(UUID uuid, Runnable done) {
      submit(() -> {
         // Dropping a failed save first keeps shutdown from writing the deleted row back; on the
         // storage thread, so a save queued before the delete that fails is dropped too.
         failed.remove(uuid);
         storage.delete(NS, uuid.toString());
         flushIfLast();
         // done may be null; when given it runs on the storage thread after the delete.
         if (done != null) {
            done.run();
         }
      }, "delete the egg generator of " + uuid);
   }

   /**
    * A failed generic row together with everything needed to write it again on shutdown.
    */
   private record Row(String namespace, String key, Map<String, String> fields) {
   }

   // Keyed by namespace and row key joined with a line break.
   private final Map<String, Row> failedRows = new ConcurrentHashMap<>();

   /**
    * Unlike load there is no session check: loaded or failure always runs, on the storage thread.
    */
   void readRow(String namespace, String key, Consumer<Map<String, String>> loaded, Runnable failure) {
      submit(() -> {
         Map<String, String> fields;
         try {
            fields = storage.read(namespace, key);
         } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read " + namespace + " row " + key, e);
            failure.run();
            return;
         }
         loaded.accept(fields);
      }, "read " + namespace + " row " + key);
   }

   void readAllRows(String namespace, Consumer<Map<String, Map<String, String>>> loaded, Runnable failure) {
      submit(() -> {
         Map<String, Map<String, String>> rows;
         try {
            rows = storage.readAll(namespace);
         } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not read " + namespace, e);
            failure.run();
            return;
         }
         loaded.accept(rows);
      }, "read " + namespace);
   }

   void writeRow(String namespace, String key, Map<String, String> fields) {
      // The line break separates namespace and key in the failedRows key, matching the key
      // deleteRow removes.
      String identity = namespace + "\n" + key;
      submit(() -> {
         try {
            storage.write(namespace, key, fields);
            flushIfLast();
            failedRows.remove(identity);
         } catch (RuntimeException failure) {
            failedRows.put(identity, new Row(namespace, key, fields));
            throw failure;
         }
      }, "save " + namespace + " row " + key + " - it is written again on shutdown");
   }

   void deleteRow(String namespace, String key) {
      submit(() -> {
         // Dropping a failed write first keeps shutdown from writing the deleted row back; on the
         // storage thread, so a write queued before the delete that fails is dropped too.
         failedRows.remove(namespace + "\n" + key);
         storage.delete(namespace, key);
         flushIfLast();
      }, "delete " + namespace + " row " + key);
   }

   // Flushes only when no further storage work is waiting.
   private void flushIfLast() {
      // The queue holds only waiting tasks, not the running one, so only the last task of a burst
      // flushes; e.g. three saves queued together flush once.
      if (worker.getQueue().isEmpty()) {
         storage.flush();
      }
   }

   private void submit(Runnable work, String action) {
      try {
         // A RuntimeException from the task is logged here with the action text instead of
         // escaping into the executor.
         worker.execute(() -> {
            try {
               work.run();
            } catch (RuntimeException failure) {
               plugin.getLogger().log(Level.WARNING, "Could not " + action, failure);
            }
         });
      } catch (RejectedExecutionException stopped) {
         // Execute rejects once shutdown has started, so late work is logged and never run.
         plugin.getLogger().warning("Could not " + action + ": the plugin is shutting down.");
      }
   }

   void shutdown() {
      // Stops accepting tasks but lets the queued ones finish.
      worker.shutdown();
      try {
         if (!worker.awaitTermination(10L, TimeUnit.SECONDS)) {
            plugin.getLogger().warning("Egg generators did not finish saving within 10s.");
         }
      } catch (InterruptedException ignored) {
         // Restores the interrupt flag; the kept rows are still written below.
         Thread.currentThread().interrupt();
      }
      // These writes run on the calling thread, after the worker finished or the wait ran out.
      for (Map.Entry<UUID, Map<String, String>> entry : failed.entrySet()) {
         try {
            storage.write(NS, entry.getKey().toString(), entry.getValue());
         } catch (RuntimeException failure) {
            plugin.getLogger().log(Level.SEVERE, "The egg generator of " + entry.getValue().get("name") + " (" + entry.getKey() + ") could not be saved. "
                                                 + "Its row was: " + entry.getValue(), failure);
         }
      }
      for (Row row : failedRows.values()) {
         try {
            storage.write(row.namespace(), row.key(), row.fields());
         } catch (RuntimeException failure) {
            plugin.getLogger().log(Level.SEVERE, row.namespace() + " row " + row.key() + " could not be saved. It was: " + row.fields(), failure);
         }
      }
      try {
         // One flush covers all the writes above, and close still runs if it fails.
         storage.flush();
      } catch (RuntimeException failure) {
         plugin.getLogger().log(Level.SEVERE, "Could not write the egg generators on shutdown", failure);
      }
      storage.close();
   }
}
