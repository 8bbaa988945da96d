/*
 * Checks how EggRecord turns stored string fields into values and back. Damaged fields load as
 * zero, empty or clamped values, fields() and fromFields round-trip, slots keep their indexes, and
 * pending money never drops below zero.
 */
package net.beltaza.eggs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EggRecordTest {

    @Test
    void damagedFieldsLoadAsSafeValues() {
        // Slot entries are trimmed and lowercased, an empty entry between others becomes a null
        // slot, and trailing empties are dropped, which gives a, null, b:charged.
        EggRecord record = EggRecord.fromFields(Map.of(
                "slots", " A ,, b:charged ,,",
                "levels", "a=2;=4;b=0;c=x;D=99999999999;e",
                "bought", "-3", "pending", "NaN", "since", "99999999999999999999"));
        assertEquals(Arrays.asList("a", null, "b:charged"), record.slotsCopy());
        // Of the levels only a=2 and D survive. The entry without a key, b=0, the unreadable c=x
        // and the bare e are left out, and the overlong number clamps to Integer.MAX_VALUE under
        // the lowercased key.
        assertEquals(Map.of("a", 2, "d", Integer.MAX_VALUE), record.levelsCopy());
        assertEquals(0, record.bought());
        assertEquals(0, record.pending());
        assertEquals(0, record.since());
        assertEquals("", record.name());
        assertTrue(record.stored());
        assertEquals(0, EggRecord.fromFields(Map.of("pending", "-4")).pending());
        assertEquals(0, EggRecord.fromFields(Map.of("pending", "Infinity")).pending());
        assertFalse(EggRecord.fromFields(Map.of()).stored());
    }

    @Test
    void fieldsRoundTrip() {
        EggRecord record = new EggRecord();
        record.place(2, EggRecord.token("gold", true));
        record.place(0, "basic");
        record.level("gold", 3);
        record.level("basic", 1);
        record.bought(2);
        record.addPending(12.345);
        record.since(777);
        record.name("Steve");
        Map<String, String> fields = record.fields();
        // Slot 1 was never filled, so it is written as an empty entry between the commas.
        assertEquals("basic,,gold:charged", fields.get(EggRecord.F_SLOTS));
        assertEquals(fields, EggRecord.fromFields(fields).fields());
    }

    @Test
    void slotsKeepTheirPositions() {
        EggRecord record = new EggRecord();
        record.place(0, "a");
        record.place(1, "b:charged");
        record.place(3, "a");
        assertEquals("b:charged", record.clear(1));
        assertEquals("a", record.slot(3));
        // After slot 1 is cleared, slots 0 and 3 still hold eggs, so below 5 the free ones are 1,
        // 2 and 4.
        assertEquals(List.of(1, 2, 4), record.freeBelow(5));
        assertEquals(2, record.placedBelow(9));
        record.place(1, "a:charged");
        // count matches the type with or without the charged mark: slots 0, 1 and 3 give 3.
        assertEquals(3, record.count("a"));
        assertEquals(1, record.charged());
        record.clear(3);
        // Clearing the last egg trims the length from 4 to 2, because slot 2 is already empty.
        assertEquals(2, record.length());
        assertNull(record.clear(7));
    }

    @Test
    void pendingNeverNegativeAndDustCountsAsBlank() {
        EggRecord record = new EggRecord();
        record.addPending(5);
        record.addPending(-9);
        assertEquals(0, record.pending());
        record.addPending(Double.NaN);
        assertEquals(0, record.pending());
        record.addPending(0.009);
        // 0.009 still counts as blank; adding 0.01 makes 0.019, which does not.
        assertTrue(record.blank());
        record.addPending(0.01);
        assertFalse(record.blank());
        record.name("Steve");
        record.level("a", 2);
        record.wipe(50);
        assertTrue(record.blank());
        assertEquals("Steve", record.name());
        assertEquals(50, record.since());
    }
}
