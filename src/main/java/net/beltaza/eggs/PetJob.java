/*
 * Describes one job as immutable data: its work interval, the hunger each work costs, its storage
 * size, a food table mapping materials to hunger points, and levels with experience thresholds and
 * weighted loot. levelFor and next walk the level list in order to find the current and the
 * following level, while draw and roll pick a random drop and its amount.
 */
package net.beltaza.eggs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;

/**
 * The definition of a job: its work interval, hunger cost, storage, accepted
 * food and the levels with their drops.
 */
record PetJob(
    String id,
    String name,
    long intervalMillis,
    int hungerPerWork,
    int storage,
    Map<Material, Integer> food,
    List<Level> levels) {

    /** A level: its experience threshold and its drops. */
    record Level(int number, long xp, int rolls, List<Loot> loot, int totalWeight) {
        /** Picks one drop, weighted. */
        Loot draw() {
            // Math.max makes a total weight of 0 draw from nextInt(1). Weights are subtracted in
            // list order: with weights 3 and 1 (total 4), picks 0 to 2 give the first entry and
            // pick 3 the second.
            int pick = ThreadLocalRandom.current().nextInt(Math.max(1, totalWeight));
            for (Loot entry : loot) {
                pick -= entry.weight();
                if (pick < 0) return entry;
            }
            // Reached only when the listed weights add up to less than totalWeight; the last entry
            // takes the rest.
            return loot.get(loot.size() - 1);
        }
    }

    /** One possible drop: material, amount range and weight. */
    record Loot(Material material, int min, int max, int weight) {
        int roll() {
            // Both bounds are inclusive: min 1 and max 3 give 1, 2 or 3. When min is at least max,
            // min is returned.
            return min >= max ? min : ThreadLocalRandom.current().nextInt(min, max + 1);
        }
    }

    /** The highest level reached with this experience, or the first one. */
    Level levelFor(long xp) {
        // Keeps the last level in list order whose threshold is reached. Thresholds 0, 100, 250
        // with xp 180 give the second level; xp below every threshold keeps the first.
        Level current = levels.get(0);
        for (Level level : levels) {
            if (level.xp() <= xp) current = level;
        }
        return current;
    }

    /** The level that follows the given one, if any. */
    Level next(Level level) {
        for (Level candidate : levels) {
            // Returns the first level in list order with a higher threshold, or null at the top
            // level.
            if (candidate.xp() > level.xp()) return candidate;
        }
        return null;
    }

    /** How many hunger points this food is worth, 0 if it isn't accepted. */
    int foodValue(Material material) {
        Integer value = material == null ? null : food.get(material);
        return value == null ? 0 : value;
    }
}
