/*
 * Writes a pets.yml with a single pig type whose layer job has two levels, then runs the plugin
 * through Harness with Steve online. The helpers start and hatch do the shared setup. start writes
 * the file before the enable, and hatch leaves a hatched pig item in Steve's held slot 0. The
 * tests then cover handing out pet eggs, the hatchery, placing a pet in the world, its work,
 * hunger and storage, the pet menu, the resetpets and petrestore console commands, and the
 * cancelling of outside effects on pet bodies and items.
 */
package net.beltaza.eggs;

import static net.beltaza.eggs.Harness.msg;
import static net.beltaza.eggs.Harness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pets. The pig's job finds by rule, not by chance: 40 feathers a find, from 2 xp on 3 eggs, 90 fit. */
class PetJobsTest {

    /**
     * The 600 hatch seconds are why hatch advances 600 and why the messages read 10m.
     */
    static final String PETS = """
            jobs:
              layer:
                name: Layer
                storage: 90
                food: {WHEAT: 20}
                levels:
                  "1": {xp: 0, loot: [{material: FEATHER, amount: 40, weight: 1}]}
                  "2": {xp: 2, loot: [{material: EGG, amount: 3, weight: 1}]}
            types:
              pig: {entity: PIG, job: layer, name: Pig, hatch-seconds: 600}
            """;
    /** The pet stands in block 2 65 2. */
    static final String PLACE = "use Steve 2 64 2 up";

    @TempDir
    Path dir;

    /** The plugin with these pets and settings, Steve online. */
    static Harness start(Path dir, String settings) throws IOException {
        // pets.yml goes in before the first enable, so the plugin reads these jobs and types from
        // its first start.
        Files.createDirectories(dir.resolve("plugins/SKEggs"));
        Files.writeString(dir.resolve("plugins/SKEggs/pets.yml"), PETS);
        Harness h = Harness.start(dir, settings);
        h.run("join Steve");
        return h;
    }

    /** Hatches a pig egg; the pet item lands in the held slot 0. */
    static void hatch(Harness h) {
        // The first pet egg goes into hatch slot 10. Advancing by the pig's hatch seconds makes it
        // ready, and clicking slot 10 hatches it into Steve's inventory.
        h.run("console: eggs givepet Steve pig", "Steve: /eggs pets", "click Steve inv 0");
        h.advance(600);
        h.run("click Steve top 10", "close Steve");
    }

    @Test
    void givepetHandsOutPetEggs() throws IOException {
        try (Harness h = start(dir, "")) {
            // Seventy eggs fill one stack of 64 and a second stack of 6.
            seen(h.run("console: eggs givepet Steve pig 70", "inv Steve"),
                    "[Steve] " + msg("pet-egg-received", "amount", "70", "egg", "Pig Egg"),
                    "[console] " + msg("pet-egg-given", "amount", "70", "egg", "Pig Egg", "player", "Steve"),
                    "0: PIG_SPAWN_EGG x64 \"Pig Egg\"", "1: PIG_SPAWN_EGG x6 \"Pig Egg\"");
            // An unknown type, an offline player and an amount of 0 are each refused with their
            // own message.
            seen(h.run("console: eggs givepet Steve cat", "console: eggs givepet Alex pig", "console: eggs givepet Steve pig 0"),
                    msg("givepet-unknown", "type", "cat", "types", "pig"), msg("player-offline", "player", "Alex"),
                    msg("give-amount", "max", "2304"));
        }
    }

    @Test
    void petsOpensPetsMenu() throws IOException {
        try (Harness h = start(dir, "")) {
            hatch(h);
            h.run(PLACE);
            // Pets (1/2) counts one placed pet against a limit of 2, the same pair the pet-placed
            // message shows. A newly hatched pig starts at 50/100 hunger and 0/90 storage.
            seen(h.run("Steve: /eggs pets", "view Steve"), "[view] Pets (1/2)",
                    "10: LIME_STAINED_GLASS_PANE \"Hatch slot 1\"", "11: EMERALD \"Buy hatch slot 2\" | Price: 10,000",
                    "28: PIG_SPAWN_EGG \"Pig - level 1\" | Status: WORKING | Hunger: |||||||||| 50/100 | Storage: 0/90",
                    "29: LIGHT_GRAY_STAINED_GLASS_PANE \"No pet\"");
            // Slot 43 of the pets menu closes the view.
            seen(h.run("click Steve top 43"), "[Steve view] closed");
        }
    }

    @Test
    void hatcheryHatchesEggsIntoPets() throws IOException {
        try (Harness h = start(dir, "")) {
            String egg = msg("pet-egg-inserted", "amount", "1", "egg", "Pig Egg", "time", "10m");
            // Only one hatch slot is open. The first egg fills it, the second click finds no free
            // slot, clicking slot 10 takes the egg back, and slot 12 is still locked.
            seen(h.run("console: eggs givepet Steve pig 3", "Steve: /eggs pets", "click Steve inv 0", "click Steve inv 0",
                    "click Steve top 10", "click Steve top 12"), egg, msg("hatch-no-free-slot", "slots", "1"),
                    msg("pet-egg-taken", "egg", "Pig Egg"), msg("hatch-slot-locked"));
            // The vip permission and 10,000 money let Steve buy slot 12 as hatch slot 3. The
            // shift-click then inserts all three eggs at once, so the expected text is the one-egg
            // message with 1x turned into 3x.
            seen(h.run("perm Steve skeggs.hatchery.vip true", "money Steve 10000", "click Steve top 12",
                    "click Steve inv 0 shift_left", "view Steve"), msg("hatch-slot-bought", "price", "10,000", "slot", "3"),
                    egg.replace("1x", "3x"), "12: PIG_SPAWN_EGG \"Pig Egg\" | Hatches in 10m");
            h.advance(600);
            seen(h.run("click Steve top 11", "inv Steve"), msg("hatched", "egg", "Pig Egg", "pet", "Pig"),
                    "0: PIG_SPAWN_EGG \"Pig\"\n");
        }
    }

    @Test
    void placePutsPetIntoWorld() throws IOException {
        try (Harness h = start(dir, "")) {
            hatch(h);
            // Water in the pet's block blocks placement; once the block is air, placement works.
            seen(h.run("block 2 65 2 water", PLACE), msg("pet-place-blocked"));
            String out = h.run("block 2 65 2 air", PLACE, "entities", "inv Steve");
            seen(out, msg("pet-placed", "pet", "Pig", "placed", "1", "limit", "2"),
                    "PIG 2.5 65.0 2.5 tags=[skeggs_pet] not-persistent no-ai",
                    "TEXT_DISPLAY 2.5 66.3 2.5 tags=[skeggs_pet] not-persistent text=\"Pig Lv 1 - WORKING");
            // The placed pig's item must be gone from inventory slot 0.
            assertFalse(out.contains("[inv] 0:"), out);
        }
    }

    @Test
    void placedPetWorksPausesAndFills() throws IOException {
        // With work-while-unloaded off, the pet is meant to do no work while its chunk is
        // unloaded.
        try (Harness h = start(dir, "pets:\n  work-while-unloaded: false\n")) {
            hatch(h);
            h.run(PLACE, "chunk unload 0 0");
            h.advance(600);
            h.ticks(20);
            h.run("chunk load 0 0");
            // The 600 seconds spent unloaded earned nothing, so after the load the label shows
            // PAUSED with storage still 0/90.
            seen(h.ticks(20) + h.run("entities"), "text=\"Pig Lv 1 - PAUSED / Hunger |||||||||| / Storage 0/90\"");
            h.advance(600);
            // Another 600 seconds loaded bring the pig to level 2 and fill storage to its 90
            // limit, which shows as FULL.
            seen(h.ticks(20) + h.run("entities", "Steve: /eggs pets", "view Steve"),
                    "text=\"Pig Lv 2 - FULL / Hunger |||||||||| / Storage 90/90\"",
                    "\"Pig - level 2\" | Status: FULL | Hunger: |||||||||| 26/100 | Storage: 90/90");
        }
    }

    @Test
    void petMenuFeedsTakesCollectsPicksUp() throws IOException {
        try (Harness h = start(dir, "")) {
            hatch(h);
            h.run(PLACE, "give Steve WHEAT 5");
            h.advance(120);
            // A single wheat takes hunger to 62 and two more take it to 100. Three of the five
            // wheat are used, which leaves the 2 listed in slot 0 below.
            seen(h.run("interact Steve 2", "hold Steve 1", "interact Steve 2", "click Steve inv 0 shift_left"),
                    msg("pet-fed", "pet", "Pig", "amount", "1", "hunger", "62", "hunger-max", "100"),
                    "[Steve view] opened: Pig - level 2",
                    msg("pet-fed", "pet", "Pig", "amount", "2", "hunger", "100", "hunger-max", "100"));
            // Two minutes at level 1 give two finds of 40 feathers, 80 in all. Taking gives a
            // stack of 64 and collecting gives the other 16, then the pig is picked up back into
            // an item.
            seen(h.run("click Steve top 9", "click Steve top 30", "click Steve top 27", "click Steve top 28", "click Steve top 32",
                    "inv Steve"), msg("pet-took", "amount", "64", "item", "Feather", "pet", "Pig"),
                    msg("pet-collected", "amount", "16", "pet", "Pig"), "[Steve view] opened: Pets (1/2)",
                    msg("pet-picked-up", "pet", "Pig"), "[Steve view] closed", "0: WHEAT x2", "1: FEATHER x64", "2: FEATHER x16",
                    "3: PIG_SPAWN_EGG \"Pig\"\n");
            String later = h.ticks(20) + h.run("entities");
            // A picked-up pig leaves no pig entity in the world.
            assertFalse(later.contains("PIG"), later);
        }
    }

    @Test
    void resetpetsDeletesPetsOfOfflinePlayer() throws IOException {
        try (Harness h = start(dir, "")) {
            hatch(h);
            // resetpets works on a player who is offline and removes the placed pig. A second call
            // finds nothing left and reports the player as unknown.
            String out = h.run(PLACE, "quit Steve", "console: eggs resetpets Steve", "entities", "console: eggs resetpets Steve");
            seen(out, msg("resetpets-done", "pets", "1", "player", "Steve"), msg("resetpets-unknown", "player", "Steve"));
            assertFalse(out.contains("PIG"), out);
        }
    }

    @Test
    void petrestoreReissuesUnplacedPets() throws IOException {
        try (Harness h = start(dir, "")) {
            hatch(h);
            // After petrestore, the older item in held slot 0 is refused as outdated, and the new
            // item in slot 1 is the one that places.
            seen(h.run("console: eggs petrestore Steve", PLACE, "hold Steve 1", PLACE),
                    msg("petrestore-done", "player", "Steve", "amount", "1"), msg("pet-item-outdated"),
                    msg("pet-placed", "pet", "Pig", "placed", "1", "limit", "2"));
        }
    }

    @Test
    void petBodiesAndItemsAreShielded() throws IOException {
        try (Harness h = start(dir, "")) {
            hatch(h);
            // The first effect lines plus the nine shield effects below make the 12 expected
            // cancellations; the PLACE line itself cancels nothing.
            String out = h.run("place Steve 5 65 5", "dispense Steve", PLACE, "hurt 2");
            for (String effect : "combust transform pigzap teleport portal drop changeblock leash shear".split(" ")) {
                out += h.run("shield 2 " + effect);
            }
            assertEquals(12, out.split("cancelled", -1).length - 1, out);
            assertFalse(out.contains("not cancelled"), out);
            out = h.run("chunk unload 0 0", "chunk load 0 0", "entities");
            // After the unload and load, the pig and label that had ids 2 and 3 must not be listed
            // under those ids.
            assertFalse(out.contains("#2 PIG") || out.contains("#3 TEXT"), out);
        }
    }
}
