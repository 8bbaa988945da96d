/*
 * Holds one pet's state and turns it to and from a flat string map, with fromFields reading a
 * stored record and fields() writing one back under the same F_ keys. A pet starts from hatched()
 * as an item and only earns finds once place() has put it down. From then on, each work() call
 * converts the time since the last call into finds and advances since to now. place(), pickUp()
 * and reissue() each raise token, so only the newest item form matches the record. Every mutable
 * accessor is synchronized on the record, so work, feeding and withdrawing never interleave.
 */
package net.beltaza.eggs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class PetRecord {

    /**
     * Keys of the persisted map, shared by fromFields and fields(); renaming one leaves stored
     * records unreadable for that field.
     */
    static final String F_OWNER = "owner";
    static final String F_OWNER_NAME = "owner-name";
    static final String F_TYPE = "type";
    static final String F_STATE = "state";
    static final String F_WORLD = "world";
    static final String F_WORLD_NAME = "world-name";
    static final String F_X = "x";
    static final String F_Y = "y";
    static final String F_Z = "z";
    static final String F_YAW = "yaw";
    static final String F_HUNGER = "hunger";
    static final String F_XP = "xp";
    static final String F_STORAGE = "storage";
    static final String F_SINCE = "since";
    static final String F_PROGRESS = "progress";
    static final String F_TOKEN = "token";
    static final String F_BORN = "born";

    /**
     * Only PLACED pets work; fromFields turns any state other than "placed" into ITEM.
     */
    enum State { ITEM, PLACED }

    /**
     * Set by work() at the end of each tick and eased back to WORKING by feed() and take();
     * liveProgress shows nothing while PAUSED.
     */
    enum Status { WORKING, HUNGRY, FULL, PAUSED }

    /** The most finds a single catch-up may credit; the rest of the elapsed time is dropped. */
    private static final int MAX_FINDS = 10_000;

    /**
     * Not among the persisted fields; fromFields receives it separately as the record key.
     */
    private final UUID id;

    private UUID owner;
    private String ownerName = "";
    private String type;
    private State state = State.ITEM;

    private UUID world;
    private String worldName = "";
    private int x, y, z;
    private float yaw;

    private int hunger;
    private long xp;

    /**
     * Material name to amount, always positive here, since take() removes entries that reach zero
     * and fromFields drops non-positive amounts; insertion order is the order fields() writes.
     */
    private final Map<String, Integer> storage = new LinkedHashMap<>();

    /** Epoch millis up to which elapsed time has been accounted for. */
    private long since;
    /** Millis of find-progress past those credited, carried across sessions. */
    private long progress;

    /**
     * Raised by place(), pickUp() and reissue(); starts at 1 and is read back as at least 1.
     */
    private long token;

    /** Epoch millis the pet first hatched. */
    private long born;

    /** The status the last tick ended in. */
    private Status status = Status.WORKING;

    PetRecord(UUID id) {
        this.id = id;
    }

    /**
     * Gets a random id and stays an item, so work() credits nothing until place() resets since;
     * negative hunger becomes 0.
     */
    static PetRecord hatched(UUID owner, String ownerName, String type, int hunger, long now) {
        PetRecord pet = new PetRecord(UUID.randomUUID());

        pet.owner = owner;
        pet.ownerName = ownerName == null ? "" : ownerName;
        pet.type = type;
        pet.hunger = Math.max(0, hunger);
        // Tokens start at one.
        pet.token = 1L;
        pet.born = now;
        pet.since = now;

        return pet;
    }

    /**
     * Rebuild a pet from its persisted fields.
     *
     * <p>Returns null when the record has no fields, no valid id, no valid
     * owner or no type. Anything else missing or unreadable falls back to a
     * default value.</p>
     */
    static PetRecord fromFields(String key, Map<String, String> fields) {
        if (fields == null || fields.isEmpty()) return null;

        // The record key is the pet id; a blank or malformed key rejects the whole record.
        UUID id = uuid(key);
        UUID owner = uuid(fields.get(F_OWNER));
        // Type is trimmed and lower-cased, so " Miner " and "miner" load as the same type.
        String type = fields.getOrDefault(F_TYPE, "").trim().toLowerCase(Locale.ROOT);

        /* A pet without an id, an owner or a type cannot be rebuilt. */
        if (id == null || owner == null || type.isEmpty()) return null;

        PetRecord pet = new PetRecord(id);
        pet.owner = owner;
        pet.ownerName = fields.getOrDefault(F_OWNER_NAME, "");
        pet.type = type;
        // Matched case-insensitively; a missing or unknown value loads as an item.
        pet.state = "placed".equalsIgnoreCase(fields.getOrDefault(F_STATE, "")) ? State.PLACED : State.ITEM;
        pet.world = uuid(fields.get(F_WORLD));
        pet.worldName = fields.getOrDefault(F_WORLD_NAME, "");
        // Coordinates are read signed; a missing or unreadable value becomes 0, and a value beyond
        // int range is cut by the cast.
        pet.x = (int) number(fields.get(F_X), true);
        pet.y = (int) number(fields.get(F_Y), true);
        pet.z = (int) number(fields.get(F_Z), true);

        try {
            pet.yaw = Float.parseFloat(fields.getOrDefault(F_YAW, "0").trim());
        } catch (NumberFormatException ignored) {
            pet.yaw = 0F;
        }

        // Clamped rather than cast, so "5000000000" loads as Integer.MAX_VALUE instead of
        // wrapping.
        pet.hunger = (int) Math.min(Integer.MAX_VALUE, number(fields.get(F_HUNGER), false));
        pet.xp = number(fields.get(F_XP), false);

        // Storage is "KEY=amount" pairs joined by ';'; pieces with no '=' or nothing before it are
        // skipped.
        for (String part : fields.getOrDefault(F_STORAGE, "").split(";")) {
            int cut = part.indexOf('=');
            if (cut <= 0) continue;

            // Keys are upper-cased so they match the material names find() stores.
            String material = part.substring(0, cut).trim().toUpperCase(Locale.ROOT);
            int amount = (int) Math.min(Integer.MAX_VALUE, number(part.substring(cut + 1), false));

            if (!material.isEmpty() && amount > 0) {
                // Repeated keys add up: "stone=2;STONE=3" loads as STONE=5.
                pet.storage.merge(material, amount, Integer::sum);
            }
        }

        pet.since = number(fields.get(F_SINCE), false);
        pet.progress = number(fields.get(F_PROGRESS), false);
        // A missing or zero token loads as 1, matching the first token hatched() gives.
        pet.token = Math.max(1L, number(fields.get(F_TOKEN), false));
        pet.born = number(fields.get(F_BORN), false);

        /* A placed pet with no world falls back to being an item. */
        if (pet.state == State.PLACED && pet.world == null) {
            pet.state = State.ITEM;
        }

        return pet;
    }

    /** The fields to persist for this pet. */
    synchronized Map<String, String> fields() {
        // Every key is written, empty values included, so each field round-trips through
        // fromFields.
        Map<String, String> fields = new HashMap<>();

        fields.put(F_OWNER, owner.toString());
        fields.put(F_OWNER_NAME, ownerName == null ? "" : ownerName);
        fields.put(F_TYPE, type);
        fields.put(F_STATE, state == State.PLACED ? "placed" : "item");
        fields.put(F_WORLD, world == null ? "" : world.toString());
        fields.put(F_WORLD_NAME, worldName == null ? "" : worldName);
        fields.put(F_X, String.valueOf(x));
        fields.put(F_Y, String.valueOf(y));
        fields.put(F_Z, String.valueOf(z));
        fields.put(F_YAW, String.valueOf(yaw));
        fields.put(F_HUNGER, String.valueOf(hunger));
        fields.put(F_XP, String.valueOf(xp));

        // Joins storage in the same "KEY=amount;..." form fromFields splits; empty storage writes
        // "".
        StringBuilder storage = new StringBuilder();
        for (Map.Entry<String, Integer> entry : this.storage.entrySet()) {
            if (storage.length() > 0) storage.append(';');
            storage.append(entry.getKey()).append('=').append(entry.getValue());
        }
        fields.put(F_STORAGE, storage.toString());

        fields.put(F_SINCE, String.valueOf(since));
        fields.put(F_PROGRESS, String.valueOf(progress));
        fields.put(F_TOKEN, String.valueOf(token));
        fields.put(F_BORN, String.valueOf(born));

        return fields;
    }

    /**
     * Returns null for null, blank or malformed input, leaving callers to decide whether that
     * rejects the record.
     */
    private static UUID uuid(String raw) {
        if (raw == null || raw.isBlank()) return null;

        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * A persisted number; zero when missing or unreadable, and clamped to
     * zero or more unless {@code signed}.
     */
    private static long number(String raw, boolean signed) {
        if (raw == null || raw.isBlank()) return 0L;

        try {
            // A negative value such as "-5" reads as 0 unless signed; text that is not a whole
            // number, such as "1.5", reads as 0.
            long value = Long.parseLong(raw.trim());
            return signed ? value : Math.max(0L, value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Advance this pet to {@code now}: turn the elapsed time into finds,
     * stopping when the pet is hungry or its storage is full. At most
     * {@link #MAX_FINDS} finds are credited at once; time past that is
     * dropped.
     *
     * <p>Returns the number of finds credited.</p>
     */
    synchronized int work(long now, PetJob job, boolean paused) {
        /* Only a placed pet works. */
        if (state != State.PLACED) return 0;

        /* Time does not move backwards; a clock step back credits nothing. */
        if (now <= since) {
            // since moves back to the earlier clock, so later ticks count from it: since 1000, now
            // 800 leaves since 800, and a tick at 900 credits 100 ms.
            since = Math.min(since, now);
            return 0;
        }

        long elapsed = now - since;
        // since moves forward before the paused and blocked checks, so time spent paused or
        // blocked is used up and never credited later.
        since = now;

        /* Paused, or no job: nothing is credited. */
        if (paused || job == null) {
            status = Status.PAUSED;
            return 0;
        }

        /* A pet that cannot work earns no progress. */
        Status blocked = blocked(job);
        if (blocked != null) {
            status = blocked;
            progress = 0L;
            return 0;
        }

        // Carried progress joins the new time: progress 300, elapsed 2500 and interval 1000 give
        // 2800, so two finds and 800 carried, if nothing blocks.
        long pending = progress + elapsed;
        // Kept at least 1 ms, so each loop pass always shrinks pending.
        long interval = Math.max(1L, job.intervalMillis());

        int finds = 0;
        while (pending >= interval) {
            /* A find can empty the food or fill the store - recheck between them. */
            if (blocked(job) != null) {
                pending = 0L;
                break;
            }

            pending -= interval;
            find(job);

            // With a 1 ms interval and 50,000 ms elapsed, this stops at 10,000 finds and the
            // remaining 40,000 ms are discarded.
            if (++finds >= MAX_FINDS) {
                pending = 0L;
                break;
            }
        }

        // Status is recomputed after the finds, since the last find may have emptied the food or
        // filled the store.
        Status blockedAfter = blocked(job);
        status = blockedAfter == null ? Status.WORKING : blockedAfter;
        /* A blocked pet keeps no leftover progress. */
        progress = blockedAfter == null ? pending : 0L;

        return finds;
    }

    /**
     * One find at the pet's current level: roll through the level and put
     * the loot into storage; whatever does not fit is discarded.
     */
    private void find(PetJob job) {
        // The level comes from xp before this find raises it.
        PetJob.Level level = job.levelFor(xp);

        for (int roll = 0; roll < level.rolls(); roll++) {
            // Room is rechecked before each roll; with 2 free and a roll of 5, 2 are stored and 3
            // are lost.
            int room = job.storage() - stored();
            if (room <= 0) break;

            PetJob.Loot loot = level.draw();
            int amount = Math.min(room, loot.roll());

            // Stored under the material's enum name, the same upper-case form fromFields loads.
            storage.merge(loot.material().name(), amount, Integer::sum);
        }

        // Hunger never goes below 0; each find adds exactly one xp.
        hunger = Math.max(0, hunger - job.hungerPerWork());
        xp++;
    }

    /**
     * Returns null when the pet can work; a job with hungerPerWork of 0 never blocks on hunger.
     */
    private Status blocked(PetJob job) {
        /* Hunger is checked first, so a pet both hungry and full reports hungry. */
        if (job.hungerPerWork() > 0 && hunger < job.hungerPerWork()) return Status.HUNGRY;
        if (stored() >= job.storage()) return Status.FULL;

        return null;
    }

    /**
     * How far through the next find this pet is, for display only; the
     * credited progress is not changed here.
     */
    synchronized long liveProgress(long now, PetJob job) {
        if (state != State.PLACED || job == null || blocked(job) != null || status == Status.PAUSED) {
            return 0L;
        }

        // Capped at one interval: progress 400, 700 ms since the last tick and interval 1000 show
        // 1000.
        return Math.min(job.intervalMillis(), progress + Math.max(0L, now - since));
    }

    /**
     * Replaces owner and position together; the stored owner can change here.
     */
    synchronized void place(UUID world, String worldName, int x, int y, int z, float yaw, UUID owner, String ownerName, long now) {
        this.state = State.PLACED;
        this.world = world;
        this.worldName = worldName == null ? "" : worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.owner = owner;
        this.ownerName = ownerName == null ? "" : ownerName;

        /* A new token retires the item that was placed. */
        this.token += 1L;

        /* Time spent as an item is not work. */
        this.since = now;
        this.progress = 0L;
        this.status = Status.WORKING;
    }

    /** Called on pick-up; returns the fresh token for the new item. */
    synchronized long pickUp() {
        // Leaves since and status as they are; place() resets both before any further work counts.
        this.state = State.ITEM;
        this.world = null;
        this.worldName = "";
        this.progress = 0L;
        this.token += 1L;

        return this.token;
    }

    /** Issues a new token, retiring the one the current item carries. */
    synchronized long reissue() {
        return ++token;
    }

    /** Feed the pet up to {@code max}; returns the hunger actually restored. */
    synchronized int feed(int amount, int max) {
        int before = hunger;

        // Negative amounts count as 0; if hunger is already above max, it drops to max and the
        // returned value is negative.
        hunger = Math.min(max, hunger + Math.max(0, amount));

        // Only HUNGRY is cleared; the next work() recomputes the real status.
        if (status == Status.HUNGRY) status = Status.WORKING;

        return hunger - before;
    }

    /** Withdraw loot from storage; returns how much actually came out. */
    synchronized int take(String material, int amount) {
        // The material must match the stored key exactly; no case change is made here.
        Integer held = storage.get(material);
        if (held == null || amount <= 0) return 0;

        int taken = Math.min(held, amount);

        // An entry emptied to zero is removed, so storage never holds a zero amount.
        if (taken == held) storage.remove(material);
        else storage.put(material, held - taken);

        // Withdrawing may free room, so FULL is cleared until the next work() checks again.
        if (status == Status.FULL) status = Status.WORKING;

        return taken;
    }

    synchronized int stored() {
        int total = 0;
        for (int amount : storage.values()) total += amount;
        return total;
    }

    synchronized Map<String, Integer> storageCopy() {
        // A copy, so callers can iterate it without holding this record's lock.
        return new LinkedHashMap<>(storage);
    }

    UUID id() { return id; }

    synchronized UUID owner() { return owner; }

    synchronized String ownerName() { return ownerName; }

    synchronized void ownerName(String ownerName) { this.ownerName = ownerName == null ? "" : ownerName; }

    synchronized String type() { return type; }

    synchronized State state() { return state; }

    synchronized boolean placed() { return state == State.PLACED; }

    synchronized UUID world() { return world; }

    synchronized String worldName() { return worldName; }

    synchronized int x() { return x; }

    synchronized int y() { return y; }

    synchronized int z() { return z; }

    synchronized float yaw() { return yaw; }

    synchronized int hunger() { return hunger; }

    synchronized long xp() { return xp; }

    synchronized long token() { return token; }

    /** Epoch millis the pet first hatched. */
    synchronized long born() { return born; }

    synchronized Status status() { return status; }

    /** Is this pet placed on exactly this block? */
    synchronized boolean standsAt(UUID worldId, int blockX, int blockY, int blockZ) {
        // A null worldId never matches, and an item-state pet is never at any block.
        return state == State.PLACED
                && worldId != null && worldId.equals(world)
                && blockX == x && blockY == y && blockZ == z;
    }
}
