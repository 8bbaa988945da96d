/*
 * Holds one player's generator state in memory and converts it to and from a flat string map.
 * fromFields parses a stored row, the synchronized accessors change it, and fields takes a
 * consistent snapshot for writing back. Slot positions are list indexes, so emptying a slot leaves
 * a null in its place instead of shifting later eggs down. The stored and ready flags only record
 * what callers set.
 */
package net.beltaza.eggs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One player's generators: the sparse slot list, the bought slot count and a free-form name.
 *
 * Each slot holds a token of the form {@code <type>@<start>}: the egg's type id and the time
 * its hatching started.
 */
final class HatchRecord {

    /** Store key: comma-separated slot list, empty between commas meaning an empty slot. */
    static final String F_SLOTS = "slots";
    /** Store key: the number of bought slots. */
    static final String F_BOUGHT = "bought";
    /** Store key: the free-form name. */
    static final String F_NAME = "name";

    /** Set when the record was read from a stored row or marked as stored. */
    private boolean stored;
    /** A ready flag set and read by callers. */
    private boolean ready;
    /** The slot list: null is an empty slot, and trailing nulls are trimmed as they occur. */
    private final List<String> slots = new ArrayList<>();
    private int bought;
    /** Free-form name. */
    private String name = "";

    /** A slot token: type id plus start time. */
    static String token(String type, long start) {
        // token("basic", 500) gives "basic@500", which typeOf and startOf split back into "basic"
        // and 500.
        return type + '@' + start;
    }

    static String typeOf(String token) {
        if (token == null) return null;
        int at = token.indexOf('@');
        // A token without '@' counts entirely as the type.
        return at < 0 ? token : token.substring(0, at);
    }

    /** The start time, or 0 for a missing or unparseable tail. */
    static long startOf(String token) {
        if (token == null) return 0L;
        int at = token.indexOf('@');
        if (at < 0) return 0L;
        try {
            // The tail is trimmed and negatives are clamped, so "basic@-4" and "basic@x" both give
            // 0.
            return Math.max(0L, Long.parseLong(token.substring(at + 1).trim()));
        } catch (NumberFormatException broken) {
            return 0L;
        }
    }

    /** Rebuilds from a stored row. Trims trailing empties, tolerates damaged fields. */
    static HatchRecord fromFields(Map<String, String> fields) {
        HatchRecord record = new HatchRecord();
        // A null or empty row gives a fresh record with stored left false.
        if (fields == null || fields.isEmpty()) return record;
        record.stored = true;
        String list = fields.getOrDefault(F_SLOTS, "");
        if (!list.isEmpty()) {
            // The -1 limit keeps trailing empty parts so positions stay aligned before trimming.
            // "a@1,,b@2,," becomes [a@1, null, b@2, null, null], and trim then leaves [a@1, null,
            // b@2].
            for (String part : list.split(",", -1)) {
                // Tokens are lower-cased on read.
                String token = part.trim().toLowerCase(Locale.ROOT);
                record.slots.add(token.isEmpty() ? null : token);
            }
            record.trim();
        }
        try {
            // A missing count reads as "0", a negative one is clamped to 0, and unparseable text
            // also gives 0.
            record.bought = Math.max(0, Integer.parseInt(fields.getOrDefault(F_BOUGHT, "0").trim()));
        } catch (NumberFormatException damaged) {
            record.bought = 0;
        }
        record.name = fields.getOrDefault(F_NAME, "");
        return record;
    }

    /** Flat snapshot for the store. */
    synchronized Map<String, String> fields() {
        Map<String, String> out = new HashMap<>();
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < slots.size(); i++) {
            if (i > 0) list.append(',');
            // An empty slot writes nothing between its commas, so [a@1, null, b@2] is stored as
            // "a@1,,b@2", which fromFields reads back to the same list.
            if (slots.get(i) != null) list.append(slots.get(i));
        }
        out.put(F_SLOTS, list.toString());
        out.put(F_BOUGHT, String.valueOf(bought));
        out.put(F_NAME, name == null ? "" : name);
        return out;
    }

    /** No trailing empties survive a change: the stored form stays minimal as slots are vacated. */
    private void trim() {
        while (!slots.isEmpty() && slots.get(slots.size() - 1) == null) slots.remove(slots.size() - 1);
    }

    synchronized String slot(int index) {
        // An out-of-range index reads as null, the same as an empty slot.
        return index >= 0 && index < slots.size() ? slots.get(index) : null;
    }

    /** A null token is allowed here: emptying a slot shifts nothing, the rest of the list stays. */
    synchronized void place(int index, String token) {
        while (slots.size() <= index) slots.add(null);
        // The list is first padded with nulls up to index. A negative index reaches List.set and
        // throws IndexOutOfBoundsException.
        slots.set(index, token);
        trim();
    }

    /** Vacates a slot and returns its old token, or null when there was nothing. */
    synchronized String clear(int index) {
        if (index < 0 || index >= slots.size()) return null;
        String old = slots.set(index, null);
        // Clearing the last egg also drops the empties before it: clearing 2 in [a, null, b]
        // leaves [a].
        trim();
        return old;
    }

    synchronized List<String> slotsCopy() {
        // The copy is taken under the lock, so callers get a read-only snapshot that later changes
        // do not affect.
        return Collections.unmodifiableList(new ArrayList<>(slots));
    }

    /** The slot indexes below a limit that hold no egg. */
    synchronized List<Integer> freeBelow(int limit) {
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            // Indexes past the end of the list count as free: with [a, null, b] and limit 5 the
            // result is [1, 3, 4].
            if (i >= slots.size() || slots.get(i) == null) free.add(i);
        }
        return free;
    }

    /** How many slots hold an egg. */
    synchronized int placed() {
        int count = 0;
        for (String token : slots) if (token != null) count++;
        return count;
    }

    synchronized int bought() {
        return bought;
    }

    synchronized void bought(int amount) {
        bought = Math.max(0, amount);
    }

    synchronized void name(String text) {
        name = text == null ? "" : text;
    }

    synchronized boolean ready() {
        return ready;
    }

    synchronized void ready(boolean done) {
        ready = done;
    }

    synchronized boolean stored() {
        return stored;
    }

    synchronized void markStored() {
        stored = true;
    }

    /** True when no slot is set and nothing was bought. */
    synchronized boolean blank() {
        // The name is ignored here, so a record holding only a name is still blank.
        return slots.isEmpty() && bought == 0;
    }
}
