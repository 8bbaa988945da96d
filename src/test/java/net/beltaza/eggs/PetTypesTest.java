/*
 * Reads a pets.yml full of damaged values through PetTypes.read and checks which jobs and types
 * are kept, how their values are clamped or defaulted, and how many warnings are logged for the
 * types.
 */
package net.beltaza.eggs;

import static net.beltaza.eggs.Support.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

class PetTypesTest {

    /**
     * The damaged input: miner has out-of-range numbers and levels written out of order, a level
     * whose loot entries are all unusable, and a non-numeric level. Job empty has no loot, and Bad
     * Name has an unusable id. Of the eight types, only two are expected to survive.
     */
    private static final String PETS = """
            jobs:
              miner:
                interval-seconds: 0
                hunger-per-work: -2
                storage: 0
                food: {bread: 3, nothing: 2, wheat: 0}
                levels:
                  '2': {xp: 0, loot: [{material: stone}]}
                  '1': {xp: 0, rolls: 0, loot: [{material: dirt, amount: ' 2 - 6 ', weight: 3}, {material: bone, amount: 1-9999}]}
                  '3': {xp: 100, loot: [{material: air}, {material: stone, amount: 6-2}, {material: stone, amount: 0},
                        {material: stone, amount: a}, {material: stone, weight: x}, {material: stone, weight: 0}]}
                  top: {xp: 5, loot: [{material: stone}]}
              big:
                levels: {'1': {loot: [{material: stone, amount: 3000}]}}
              empty:
                levels: {'1': {loot: []}}
              Bad Name: {interval-seconds: 5}
            types:
              Bee: {entity: bee, job: MINER, hatch-seconds: -5, egg: {material: nothing, name: E}}
              bee: {entity: cow, job: miner}
              piglin: {entity: zombified_piglin, job: miner}
              ghost: {entity: ghast, job: miner}
              label: {entity: text_display, job: miner}
              drop: {entity: item, job: miner}
              lost: {entity: cow, job: empty}
              nojob: {entity: cow}
            """;

    @Test
    void jobsClampBadValuesAndDropUnusableLevels() {
        PetTypes types = PetTypes.read(yaml(PETS), Support.logger());
        PetJob miner = types.job("miner");
        // An interval of 0 seconds becomes 1000 ms, hunger -2 becomes 0 and storage 0 becomes 1.
        // In food, the unknown material and the zero amount are dropped.
        assertEquals(1000, miner.intervalMillis());
        assertEquals(0, miner.hungerPerWork());
        assertEquals(1, miner.storage());
        assertEquals(Map.of(Material.BREAD, 3), miner.food());
        // Levels come back sorted by number; level 3, whose loot entries are all bad, and level
        // top are gone.
        assertEquals(List.of(1, 2), miner.levels().stream().map(PetJob.Level::number).toList());
        PetJob.Level first = miner.levels().get(0);
        assertEquals(1, first.rolls());
        // rolls 0 becomes 1. The weights are dirt 3 plus bone with no weight, counted as 1, for a
        // total of 4.
        assertEquals(4, first.totalWeight());
        // The spaces around the ' 2 - 6 ' range are trimmed.
        assertEquals(new PetJob.Loot(Material.DIRT, 2, 6, 3), first.loot().get(0));
        // The requested 9999 is capped at 2304, which is 64 * 36.
        assertEquals(2304, first.loot().get(1).max());
        // A job with no loot and a job with an unusable name are not kept.
        assertNull(types.job("empty"));
        assertNull(types.job("bad name"));
    }

    @Test
    void lootAmountNeverExceedsTheCap() {
        PetJob.Loot loot = PetTypes.read(yaml(PETS), Support.logger()).job("big").levels().get(0).loot().get(0);
        // The message supplier prints the loot only when the check fails.
        assertTrue(loot.roll() <= 64 * 36, loot::toString);
    }

    @Test
    void typesNeedAMobAndAKnownJob() {
        Logger logger = Support.logger();
        List<String> warnings = Support.warnings(logger);
        PetTypes types = PetTypes.read(yaml(PETS), logger);
        // Of the eight types, only bee and piglin remain, in that order. The lower-case bee
        // duplicates Bee and is not kept, nor are the ghast, text_display, item, empty-job and
        // no-job types.
        assertEquals(List.of("bee", "piglin"), types.all().stream().map(PetType::id).toList());
        // Type lookup ignores case, and the job name MINER resolves to miner.
        PetType bee = types.get("BEE");
        assertEquals(EntityType.BEE, bee.entity());
        assertEquals("miner", bee.job());
        // A negative hatch time becomes 0.
        assertEquals(0, bee.hatchMillis());
        // The unknown egg material falls back to the mob's spawn egg, while the given name E is
        // kept.
        assertEquals(new PetType.Look(Material.BEE_SPAWN_EGG, "E", List.of(), false), bee.egg());
        assertEquals(new PetType.Look(Material.BEE_SPAWN_EGG, "%name%", List.of(), false), bee.item());
        PetType piglin = types.get("piglin");
        // Without hatch-seconds, the hatch time is 1,800,000 ms (30 minutes), and the egg defaults
        // to EGG named "%name% Egg".
        assertEquals(1_800_000, piglin.hatchMillis());
        assertEquals(Material.EGG, piglin.egg().material());
        assertEquals("%name% Egg", piglin.egg().name());
        assertEquals(types.job("miner"), types.jobOf("Bee"));
        // One warning starting "pets.yml types." is expected per rejected or repaired type entry,
        // eight in all.
        assertTrue(warnings.stream().filter(line -> line.startsWith("pets.yml types.")).count() == 8, warnings::toString);
    }
}
