/*
 * Checks how PetRecord loads from stored string fields, writes them back, and turns the time since
 * placement into finds through work(now, job, paused). Hunger, a full store, pausing, a clock
 * stepping back and a cap on each call all limit what work credits. The helpers build a
 * single-level stone job and a pet placed at 1000 ms, so each expected count below is the elapsed
 * milliseconds divided by the job interval.
 */
package net.beltaza.eggs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class PetRecordTest {

    private static final String ID = UUID.randomUUID().toString();
    private static final String OWNER = UUID.randomUUID().toString();

    /** One loot of {@code amount} stone per find. */
    private static PetJob job(long interval, int hungerPerWork, int storage, int amount) {
        // Minimum and maximum amount are both amount, so every roll yields exactly that much
        // stone, with weight 1.
        PetJob.Loot loot = new PetJob.Loot(Material.STONE, amount, amount, 1);
        // The interval is in milliseconds here: with 1000, a pet placed at 1000 ms and worked at
        // 3500 ms gets two finds.
        return new PetJob("j", "j", interval, hungerPerWork, storage, Map.of(),
                List.of(new PetJob.Level(1, 0, 1, List.of(loot), 1)));
    }

    /** A pet placed at 1000 ms. */
    private static PetRecord placed(int hunger) {
        PetRecord pet = PetRecord.hatched(UUID.randomUUID(), "Steve", "miner", hunger, 0);
        // The last argument, 1000, is the time that work counts elapsed time from.
        pet.place(UUID.randomUUID(), "world", 1, 2, 3, 0F, pet.owner(), "Steve", 1000);
        return pet;
    }

    @Test
    void recordsWithoutIdOwnerOrTypeAreRejected() {
        Map<String, String> fine = Map.of("owner", OWNER, "type", "miner");
        // Only this map loads; an empty map, an id that is not a UUID, an owner that is not a UUID
        // and a blank type each give null.
        assertTrue(PetRecord.fromFields(ID, fine) != null);
        assertNull(PetRecord.fromFields(ID, Map.of()));
        assertNull(PetRecord.fromFields("not-a-uuid", fine));
        assertNull(PetRecord.fromFields(ID, Map.of("owner", "x", "type", "miner")));
        assertNull(PetRecord.fromFields(ID, Map.of("owner", OWNER, "type", "  ")));
    }

    @Test
    void damagedFieldsLoadAsSafeValues() {
        // Each bad value has its own expected outcome: the type is trimmed and lower-cased, an
        // unreadable yaw becomes 0, a hunger past the int range becomes Integer.MAX_VALUE, and a
        // negative xp becomes 0. In storage, stone and STONE merge to STONE 5, while the empty
        // key, the zero amount and the entry without '=' are dropped. A token of 0 becomes 1.
        Map<String, String> fields = new HashMap<>(Map.of("owner", OWNER, "type", " Miner ", "state", "PLACED",
                "world", UUID.randomUUID().toString(), "x", "-5", "yaw", "x", "hunger", "5000000000",
                "xp", "-5", "storage", "stone=2;STONE=3;=4;dirt=0;bone", "token", "0"));
        PetRecord pet = PetRecord.fromFields(ID, fields);
        assertEquals("miner", pet.type());
        assertTrue(pet.placed());
        assertEquals(-5, pet.x());
        assertEquals(0F, pet.yaw());
        assertEquals(Integer.MAX_VALUE, pet.hunger());
        assertEquals(0, pet.xp());
        assertEquals(Map.of("STONE", 5), pet.storageCopy());
        assertEquals(1, pet.token());
        // PLACED alone is not enough: without a world the record loads as not placed.
        fields.remove("world");
        assertFalse(PetRecord.fromFields(ID, fields).placed());
    }

    @Test
    void fieldsRoundTrip() {
        PetRecord pet = placed(100);
        // Working first fills storage, hunger and xp, so the round trip covers more than default
        // values.
        pet.work(3500, job(1000, 1, 100, 2), false);
        Map<String, String> fields = pet.fields();
        assertEquals(fields, PetRecord.fromFields(pet.id().toString(), fields).fields());
    }

    @Test
    void workTurnsTimeIntoFindsAndCarriesTheRest() {
        PetJob job = job(1000, 1, 100, 1);
        // A pet that was hatched but never placed earns nothing, however much time has passed.
        assertEquals(0, PetRecord.hatched(UUID.randomUUID(), "Steve", "miner", 100, 0).work(5000, job, false));
        PetRecord pet = placed(100);
        // 3500 - 1000 = 2500 ms gives two whole 1000 ms intervals, so 2 finds with 500 ms left
        // over.
        assertEquals(2, pet.work(3500, job, false));
        assertEquals(Map.of("STONE", 2), pet.storageCopy());
        // Each find costs hungerPerWork 1, so 100 - 2 = 98, and xp rises by one per find.
        assertEquals(98, pet.hunger());
        assertEquals(2, pet.xp());
        // The 500 ms carried over shows as live progress.
        assertEquals(500, pet.liveProgress(3500, job));
        // The carried 500 ms plus 500 new ms make one more interval.
        assertEquals(1, pet.work(4000, job, false));
    }

    @Test
    void hungerStopsWorkAndDropsProgress() {
        PetJob job = job(1000, 1, 100, 1);
        PetRecord pet = placed(1);
        // Five intervals fit into 1000 to 6000 ms, but hunger 1 pays for only one, and then the
        // pet is HUNGRY.
        assertEquals(1, pet.work(6000, job, false));
        assertEquals(PetRecord.Status.HUNGRY, pet.status());
        // feed returns how much hunger changed, here the full 5 because 6 stays under the cap of
        // 100.
        assertEquals(5, pet.feed(5, 100));
        assertEquals(PetRecord.Status.WORKING, pet.status());
        // The time spent hungry is not banked, so only the 500 ms since 6000 counts, which is less
        // than one interval.
        assertEquals(0, pet.work(6500, job, false));
        // With hungerPerWork 0, a pet with no hunger still works: 3000 ms gives 3 finds.
        assertEquals(3, placed(0).work(4000, job(1000, 0, 100, 1), false));
    }

    @Test
    void fullStoreStopsWorkAndCutsTheLastRoll() {
        PetRecord pet = placed(100);
        // Each find adds 2 stone to a store of 3, so the second find is cut to 1. Work stops after
        // 2 finds even though 3 intervals passed.
        assertEquals(2, pet.work(4000, job(1000, 0, 3, 2), false));
        assertEquals(Map.of("STONE", 3), pet.storageCopy());
        assertEquals(PetRecord.Status.FULL, pet.status());
        // Storage keys are matched exactly, so lower-case stone takes nothing.
        assertEquals(0, pet.take("stone", 1));
        // Freeing space moves the pet from FULL back to WORKING.
        assertEquals(1, pet.take("STONE", 1));
        assertEquals(PetRecord.Status.WORKING, pet.status());
        // take returns what was actually there, 2 of the 5 asked for, and an emptied entry leaves
        // the map.
        assertEquals(2, pet.take("STONE", 5));
        assertEquals(Map.of(), pet.storageCopy());
    }

    @Test
    void pausedTimeIsUsedUp() {
        PetJob job = job(1000, 0, 100, 1);
        PetRecord pet = placed(100);
        // A paused call credits nothing and leaves no progress, so the paused time is spent rather
        // than carried.
        assertEquals(0, pet.work(5000, job, true));
        assertEquals(PetRecord.Status.PAUSED, pet.status());
        assertEquals(0, pet.liveProgress(5000, job));
        // A null job also uses up the time: 5500 to 6000 ms is only 500 ms, so the next call finds
        // nothing.
        assertEquals(0, pet.work(5500, null, false));
        assertEquals(0, pet.work(6000, job, false));
    }

    @Test
    void clockStepBackCreditsNothingAndCountsFromTheEarlierTime() {
        PetJob job = job(1000, 0, 100, 1);
        PetRecord pet = placed(100);
        // 800 is before the placement time of 1000. Nothing is credited and counting restarts from
        // 800, so at 900 the progress is 100.
        assertEquals(0, pet.work(800, job, false));
        assertEquals(0, pet.work(900, job, false));
        assertEquals(100, pet.liveProgress(900, job));
    }

    @Test
    void oneCatchUpCreditsAtMostTenThousandFinds() {
        // An interval of 1 ms and an unlimited store let 50,000 finds come due by 51,000 ms.
        PetJob job = job(1, 0, Integer.MAX_VALUE, 1);
        PetRecord pet = placed(100);
        // Only 10,000 are credited, and the excess is discarded, not carried: one more millisecond
        // gives exactly 1 find.
        assertEquals(10_000, pet.work(51_000, job, false));
        assertEquals(1, pet.work(51_001, job, false));
    }

    @Test
    void placeAndPickUpRetireTheOldItem() {
        PetRecord pet = PetRecord.hatched(UUID.randomUUID(), "Steve", "miner", 150, 0);
        long first = pet.token();
        pet.place(UUID.randomUUID(), "world", 1, 2, 3, 0F, pet.owner(), "Steve", 10);
        long placedToken = pet.token();
        long item = pet.pickUp();
        // Each place and each pickUp issues a larger token, and pickUp returns the new one.
        assertTrue(first < placedToken && placedToken < item);
        assertFalse(pet.placed());
        assertNull(pet.world());
        // Hunger 150 is above the cap of 100, so feeding brings it down to the cap and returns
        // -50. A negative amount then changes nothing.
        assertEquals(-50, pet.feed(10, 100));
        assertEquals(0, pet.feed(-5, 100));
    }
}
