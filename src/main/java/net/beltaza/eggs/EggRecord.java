/*
 * Holds one player's egg data: positional slot tokens, per-type upgrade levels, a purchase count,
 * a pending amount, a since time and a name, plus runtime-only fields. fromFields parses the
 * stored string map and fields writes it back in the same formats, so the two must change
 * together. A slot token is a type id, optionally followed by the charged suffix. All instance
 * access is synchronized on the record, and copies are handed out instead of the live collections.
 */
package net.beltaza.eggs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class EggRecord {

    /** Serialised field names. */
    static final String F_SLOTS   = "slots";
    static final String F_LEVELS  = "levels";
    static final String F_BOUGHT  = "bought";
    static final String F_PENDING = "pending";
    static final String F_SINCE   = "since";
    static final String F_NAME    = "name";

    /** Suffix marking a charged egg's slot token. */
    static final String CHARGED = ":charged";

    /** The slot token a charged {@code type} is stored under. */
    static String token(String type, boolean charged) {
        return charged ? type + CHARGED : type;
    }

    /** The type a slot token holds, without the charged suffix. */
    static String typeOf(String token) {
        return token != null && token.endsWith(CHARGED)
                ? token.substring(0, token.length() - CHARGED.length())
                : token;
    }

    /** Whether a slot token holds a charged egg. */
    static boolean isCharged(String token) {
        return token != null && token.endsWith(CHARGED);
    }

    /**
     * The index is the slot number and null is an empty slot. trim keeps the last entry non-null
     * after loading and after clear.
     */
    private final List<String> slots = new ArrayList<>();
    /**
     * Insertion ordered, so fields writes levels in a stable order. Loading and level(type, level)
     * keep only positive levels.
     */
    private final Map<String, Integer> levels = new LinkedHashMap<>();
    private int bought;
    private double pending;
    private long since;
    private String name = "";

    /** Runtime state; not persisted. */
    private double rate;
    private int allowed;
    private boolean ready;
    private boolean held;

    /** Whether the record was loaded from saved fields or marked as stored. */
    private boolean stored;

    static EggRecord fromFields(Map<String, String> fields) {
        EggRecord record = new EggRecord();
        if (fields == null || fields.isEmpty()) return record;
        // An absent or empty field map yields a fresh record that stays not stored.
        record.stored = true;

        String slotText = fields.getOrDefault(F_SLOTS, "");
        if (!slotText.isEmpty()) {
            // Positional tokens; an empty token is an empty slot.
            for (String token : slotText.split(",", -1)) {
                // Lower-cased with the root locale so the result does not depend on the server's
                // default locale.
                token = token.trim().toLowerCase(Locale.ROOT);
                record.slots.add(token.isEmpty() ? null : token);
            }
            record.trim();
        }

        // Levels are type=level pairs separated by semicolons. Example: "a=2;=4;b=0" keeps only a
        // at 2, since a pair with an empty type and a pair with a zero level are both skipped.
        for (String pair : fields.getOrDefault(F_LEVELS, "").split(";")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            String type = pair.substring(0, equals).trim().toLowerCase(Locale.ROOT);
            // number already floors the value at zero; the cap stops the cast from long to int
            // from wrapping.
            int level = (int) Math.min(Integer.MAX_VALUE, number(pair.substring(equals + 1)));
            if (!type.isEmpty() && level > 0) record.levels.put(type, level);
        }

        record.bought = (int) Math.min(Integer.MAX_VALUE, number(fields.get(F_BOUGHT)));
        record.pending = money(fields.get(F_PENDING));
        record.since = number(fields.get(F_SINCE));
        record.name = fields.getOrDefault(F_NAME, "");
        return record;
    }

    synchronized Map<String, String> fields() {
        Map<String, String> map = new HashMap<>();
        // Positional: the index is the slot number, and an empty slot renders as an empty token.
        StringBuilder slotText = new StringBuilder();
        for (int i = 0; i < slots.size(); i++) {
            if (i > 0) slotText.append(',');
            String token = slots.get(i);
            if (token != null) slotText.append(token);
        }
        map.put(F_SLOTS, slotText.toString());
        StringBuilder levelText = new StringBuilder();
        for (Map.Entry<String, Integer> e : levels.entrySet()) {
            if (levelText.length() > 0) levelText.append(';');
            levelText.append(e.getKey()).append('=').append(e.getValue());
        }
        map.put(F_LEVELS, levelText.toString());
        map.put(F_BOUGHT, String.valueOf(bought));
        // Written with String.valueOf so that money reads it back through Double.parseDouble.
        map.put(F_PENDING, String.valueOf(pending));
        map.put(F_SINCE, String.valueOf(since));
        map.put(F_NAME, name == null ? "" : name);
        return map;
    }

    /** A non-negative number, or 0 when absent or unparsable. */
    private static long number(String text) {
        if (text == null || text.isBlank()) return 0;
        try {
            // Negative values are clamped to zero, and text beyond the long range counts as
            // unparsable.
            return Math.max(0, Long.parseLong(text.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A finite positive amount, or 0 otherwise. */
    private static double money(String text) {
        if (text == null || text.isBlank()) return 0;
        try {
            double value = Double.parseDouble(text.trim());
            return Double.isFinite(value) && value > 0 ? value : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void trim() {
        while (!slots.isEmpty() && slots.get(slots.size() - 1) == null) {
            slots.remove(slots.size() - 1);
        }
    }

    synchronized String slot(int index) {
        return index >= 0 && index < this.slots.size() ? this.slots.get(index) : null;
    }

    synchronized void place(int index, String token) {
        while (this.slots.size() <= index) this.slots.add(null);
        this.slots.set(index, token);
    }

    /** Empties a slot without shifting the others and returns the token it held. */
    synchronized String clear(int index) {
        if (index < 0 || index >= this.slots.size()) return null;
        // Sets rather than removes, so later slots keep their indexes.
        String token = this.slots.set(index, null);
        trim();
        return token;
    }

    synchronized List<String> slotsCopy() {
        // A snapshot taken under the lock and wrapped read-only, so callers never see later
        // changes.
        return Collections.unmodifiableList(new ArrayList<>(this.slots));
    }

    synchronized int length() { return this.slots.size(); }

    synchronized int placed() {
        int n = 0;
        for (String slot : this.slots) {
            if (slot != null) n++;
        }
        return n;
    }

    /** How many eggs sit in slots below {@code index}. */
    synchronized int placedBelow(int index) {
        int n = 0;
        // Bounded by the list size, so an index past the end counts every placed egg.
        for (int i = 0; i < Math.min(index, this.slots.size()); i++) {
            if (this.slots.get(i) != null) n++;
        }
        return n;
    }

    /** The empty slot indexes below {@code index}. */
    synchronized List<Integer> freeBelow(int index) {
        List<Integer> free = new ArrayList<>();
        // Unlike placedBelow, this runs up to index, so positions past the end count as free.
        // Example: slots a and empty with index 4 give 1, 2 and 3.
        for (int i = 0; i < index; i++) {
            if (i >= this.slots.size() || this.slots.get(i) == null) free.add(i);
        }
        return free;
    }

    synchronized int count(String type) {
        int n = 0;
        for (String slot : this.slots) {
            // Compares the type without the charged suffix, so charged and plain eggs of a type
            // both count.
            if (slot != null && typeOf(slot).equals(type)) n++;
        }
        return n;
    }

    /** How many of the placed eggs are charged. */
    synchronized int charged() {
        int n = 0;
        for (String slot : this.slots) {
            // isCharged is false for null, so empty slots need no separate check.
            if (isCharged(slot)) n++;
        }
        return n;
    }

    synchronized int level(String type) {
        return this.levels.getOrDefault(type, 0);
    }

    /** Sets a level directly; zero or less removes it. */
    synchronized void level(String type, int level) {
        if (level <= 0) this.levels.remove(type);
        else this.levels.put(type, level);
    }

    synchronized Map<String, Integer> levelsCopy() {
        // Map.copyOf returns an immutable copy.
        return Map.copyOf(this.levels);
    }

    synchronized int bought() { return this.bought; }

    synchronized void bought(int bought) { this.bought = Math.max(0, bought); }

    synchronized double pending() { return this.pending; }

    synchronized void addPending(double amount) {
        if (!Double.isFinite(amount)) return;
        // Non-finite amounts are ignored, and a deduction larger than the balance leaves zero
        // rather than a negative amount.
        this.pending = Math.max(0, this.pending + amount);
    }

    synchronized long since() { return this.since; }

    synchronized void since(long since) { this.since = since; }

    synchronized String name() { return this.name; }

    synchronized void name(String name) { this.name = name == null ? "" : name; }

    synchronized double rate() { return this.rate; }

    /**
     * Non-finite, zero or negative rates are stored as zero.
     */
    synchronized void rate(double rate) { this.rate = Double.isFinite(rate) && rate > 0 ? rate : 0; }

    synchronized int allowed() { return this.allowed; }

    synchronized void allowed(int allowed) { this.allowed = Math.max(0, allowed); }

    synchronized boolean ready() { return this.ready; }

    synchronized void ready(boolean ready) { this.ready = ready; }

    synchronized boolean held() { return this.held; }

    synchronized void held(boolean held) { this.held = held; }

    synchronized boolean stored() { return this.stored; }

    synchronized void markStored() { this.stored = true; }

    /** Whether no slots, levels, purchases or pending amount remain. */
    synchronized boolean blank() {
        // A pending amount below 0.01 counts as none, so a tiny leftover fraction alone does not
        // make the record non-blank.
        return this.slots.isEmpty() && this.levels.isEmpty() && this.bought == 0 && this.pending < 0.01;
    }

    /** Clears slots, levels, purchases, pending amount and rate, and sets {@code since}. */
    synchronized void wipe(long now) {
        this.slots.clear();
        this.levels.clear();
        this.bought = 0;
        this.pending = 0;
        this.since = now;
        this.rate = 0;
        // allowed, ready, stored and name are left as they were.
        this.held = false;
    }
}
