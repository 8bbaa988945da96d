/*
 * Checks HatchRecord on its own, with no plugin running: how a slot token joins and splits a type
 * and a start, how damaged stored fields are read and written back, and how slots keep their
 * positions.
 */
package net.beltaza.eggs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HatchRecordTest {

    @Test
    void tokenSplitsIntoTypeAndStart() {
        String token = HatchRecord.token("basic", 500);
        assertEquals("basic", HatchRecord.typeOf(token));
        assertEquals(500, HatchRecord.startOf(token));
        // A negative or non-numeric start after the @ reads as 0, and a token with no @ is all
        // type with start 0.
        assertEquals(0, HatchRecord.startOf("basic@-4"));
        assertEquals(0, HatchRecord.startOf("basic@x"));
        assertEquals("basic", HatchRecord.typeOf("basic"));
        assertEquals(0, HatchRecord.startOf("basic"));
    }

    @Test
    void damagedFieldsLoadAndRoundTrip() {
        // Slot entries are trimmed and lowercased, so " A@1 " becomes "a@1". The empty entry
        // between two filled ones stays as a null gap, while the trailing empties are dropped. A
        // bought value of "x" falls back to 0, as "-2" does below.
        HatchRecord record = HatchRecord.fromFields(Map.of("slots", " A@1 ,,b@2,,", "bought", "x"));
        assertEquals(Arrays.asList("a@1", null, "b@2"), record.slotsCopy());
        assertEquals(0, record.bought());
        assertTrue(record.stored());
        assertEquals(0, HatchRecord.fromFields(Map.of("bought", "-2")).bought());
        assertFalse(HatchRecord.fromFields(Map.of()).stored());
        record.bought(2);
        record.name("Alex");
        // Once bought and name are set, fields() must come back unchanged after a fromFields round
        // trip.
        assertEquals(record.fields(), HatchRecord.fromFields(record.fields()).fields());
    }

    @Test
    void slotsKeepTheirPositions() {
        HatchRecord record = new HatchRecord();
        record.place(0, "a@1");
        record.place(2, "b@2");
        // Free positions below 5 skip the two filled slots, 0 and 2.
        assertEquals(List.of(1, 3, 4), record.freeBelow(5));
        assertEquals("b@2", record.clear(2));
        // Clearing the last filled slot shortens the list to slot 0 rather than leaving a trailing
        // gap.
        assertEquals(List.of("a@1"), record.slotsCopy());
        record.name("Alex");
        record.clear(0);
        // With no slot filled, a name alone still leaves the record blank.
        assertTrue(record.blank());
    }
}
