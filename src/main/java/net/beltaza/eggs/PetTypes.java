/*
 * Reads the pets.yml tree into two name-keyed maps, jobs and types, and serves lookups from them.
 * read() walks the jobs section first, because each type names a job and type() drops any type
 * whose job did not make it into the jobs map. A job is kept only with at least one level that has
 * usable loot, as built by level(). Every bad entry is logged with its path and then skipped or
 * given a default, so reading never fails on content. Both maps keep file order and are wrapped
 * unmodifiable before the instance is built, and nothing writes to them afterwards.
 */
package net.beltaza.eggs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;

/**
 * pets.yml, fully read and fully checked: a line with a problem is skipped with a warning naming
 * the line. The result is handed out immutable.
 */
final class PetTypes {

    /** Allowed job and type names. */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,32}");

    /** A loot amount: a number ("5") or a range ("2-6"). */
    private static final Pattern RANGE = Pattern.compile("\\s*(\\d+)\\s*(?:-\\s*(\\d+)\\s*)?");

    /** Bosses that are refused as pets. */
    private static final Set<String> REFUSED = Set.of("ENDER_DRAGON", "WITHER");

    /**
     * Type name (lower case) to type, in file order; holds only names that matched NAME and whose
     * job exists in jobs.
     */
    private final Map<String, PetType> types;
    /**
     * Job name (lower case) to job, in file order; every job here has at least one level.
     */
    private final Map<String, PetJob> jobs;

    private PetTypes(Map<String, PetType> types, Map<String, PetJob> jobs) {
        this.types = types;
        this.jobs = jobs;
    }

    /**
     * A holder with no types or jobs: every lookup returns null, all() is empty and size() is 0.
     */
    static PetTypes empty() {
        return new PetTypes(Map.of(), Map.of());
    }

    static PetTypes read(YamlConfiguration yaml, Logger logger) {
        Map<String, PetJob> jobs = new LinkedHashMap<>();
        ConfigurationSection jobSection = yaml.getConfigurationSection("jobs");
        if (jobSection != null) {
            for (String key : jobSection.getKeys(false)) {
                ConfigurationSection section = jobSection.getConfigurationSection(key);
                // Keys are lower-cased before the name check and the put, so 'Miner' passes NAME
                // and collides with 'miner'; for jobs the later key replaces the earlier, while
                // types keep the first.
                String name = key.toLowerCase(Locale.ROOT);
                // A key holding a plain value instead of a section is skipped without a warning.
                if (section == null) {
                    continue;
                }
                if (!NAME.matcher(name).matches()) {
                    logger.warning("pets.yml jobs." + key
                            + ": the name may only use a-z, 0-9, _ and - - skipped.");
                    continue;
                }
                // job() logs and returns null when the job has no usable level.
                PetJob job = job(name, section, logger);
                if (job != null) {
                    jobs.put(name, job);
                }
            }
        }

        // Read after jobs because type() checks each job name against the finished jobs map.
        Map<String, PetType> types = new LinkedHashMap<>();
        ConfigurationSection typeSection = yaml.getConfigurationSection("types");
        if (typeSection != null) {
            for (String key : typeSection.getKeys(false)) {
                ConfigurationSection section = typeSection.getConfigurationSection(key);
                String name = key.toLowerCase(Locale.ROOT);
                if (section == null) {
                    continue;
                }
                if (!NAME.matcher(name).matches()) {
                    logger.warning("pets.yml types." + key
                            + ": the name may only use a-z, 0-9, _ and - (at most 32 characters) - skipped.");
                    continue;
                }
                if (types.containsKey(name)) {
                    logger.warning("pets.yml types." + key + " is a second '" + name
                            + "' - only the first counts.");
                    continue;
                }
                PetType type = type(name, section, jobs, logger);
                if (type != null) {
                    types.put(name, type);
                }
            }
        }
        // Unmodifiable views over maps that nothing else holds, so the instance cannot change
        // after read().
        return new PetTypes(Collections.unmodifiableMap(types), Collections.unmodifiableMap(jobs));
    }

    private static PetType type(String name, ConfigurationSection section,
                                Map<String, PetJob> jobs, Logger logger) {
        // section.getName() is the key as written, so warnings show it without the lower-casing.
        String path = "pets.yml types." + section.getName();
        // A missing entity gives an empty string, which valueOf rejects, so the type is skipped
        // with the warning below.
        String raw = section.getString("entity", "").trim().toUpperCase(Locale.ROOT);
        EntityType entity;
        try {
            entity = EntityType.valueOf(raw);
        } catch (IllegalArgumentException e) {
            logger.warning(path + ": entity '" + raw + "' does not exist on this server version - skipped.");
            return null;
        }
        Class<?> entityClass = entity.getEntityClass();
        // Only spawnable Mob subclasses count; an entity type with no entity class is refused as
        // well.
        boolean mob = entityClass != null && Mob.class.isAssignableFrom(entityClass) && entity.isSpawnable();
        if (!mob || REFUSED.contains(entity.name())) {
            logger.warning(path + ": entity '" + raw
                    + "' cannot be a pet (it must be a mob, not a boss) - skipped.");
            return null;
        }
        // Job keys were stored lower case, so the type's job name is folded the same way before
        // the lookup.
        String jobName = section.getString("job", "").trim().toLowerCase(Locale.ROOT);
        if (!jobs.containsKey(jobName)) {
            logger.warning(path + ": job '" + jobName + "' is not in jobs: - skipped.");
            return null;
        }
        // Defaults to 1800 seconds; it is stored in milliseconds below, so 1800 becomes 1,800,000.
        long hatch = section.getLong("hatch-seconds", 1800L);
        if (hatch < 0) {
            logger.warning(path + ": hatch-seconds " + hatch + " is negative - using 0 (hatches at once).");
            hatch = 0;
        }
        // Without a name the display name is the type key itself.
        String displayName = section.getString("name", name);
        // Default look: the type's spawn egg, or a plain egg where there is none.
        Material spawnEgg = Material.matchMaterial(entity.name() + "_SPAWN_EGG");
        // For example, entity ZOMBIE looks up ZOMBIE_SPAWN_EGG; if that material is missing or not
        // an item, EGG is used.
        Material defaultMaterial = (spawnEgg != null && spawnEgg.isItem()) ? spawnEgg : Material.EGG;
        // Egg and item share the default material but differ in default name; the %name%
        // placeholder is left as text here.
        PetType.Look egg = look(section.getConfigurationSection("egg"), path + ".egg",
                defaultMaterial, "%name% Egg", logger);
        PetType.Look item = look(section.getConfigurationSection("item"), path + ".item",
                defaultMaterial, "%name%", logger);
        return new PetType(name, displayName, entity, section.getBoolean("baby", false),
                jobName, hatch * 1000L, egg, item);
    }

    /** Reads an egg's or a pet item's look; unreadable parts fall back to the defaults. */
    private static PetType.Look look(ConfigurationSection section, String path, Material def,
                                     String defaultName, Logger logger) {
        // No section gives the default material and name, no lore and no glow.
        if (section == null) {
            return new PetType.Look(def, defaultName, List.of(), false);
        }
        Material material = def;
        String raw = section.getString("material", "");
        if (raw != null && !raw.isBlank()) {
            Material matched = Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
            // A bad material warns and keeps def; name, lore and glow are still read from the
            // section.
            if (matched == null || matched.isAir() || !matched.isItem()) {
                logger.warning(path + ": material '" + raw + "' is not an item - using " + def + ".");
            } else {
                material = matched;
            }
        }
        // List.copyOf gives the look an immutable lore list; a missing lore key gives an empty
        // one.
        return new PetType.Look(material, section.getString("name", defaultName),
                List.copyOf(section.getStringList("lore")), section.getBoolean("glow", false));
    }

    private static PetJob job(String name, ConfigurationSection section, Logger logger) {
        String path = "pets.yml jobs." + section.getName();
        // Interval defaults to 60 seconds and is at least 1; it is stored in milliseconds, so 60
        // becomes 60000.
        long interval = section.getLong("interval-seconds", 60L);
        if (interval < 1) {
            logger.warning(path + ": interval-seconds " + interval + " is too short - using 1.");
            interval = 1;
        }
        // Defaults to 4; a value of 0 means work costs no hunger.
        int hunger = section.getInt("hunger-per-work", 4);
        if (hunger < 0) {
            logger.warning(path + ": hunger-per-work " + hunger + " is negative - using 0 (never hungry).");
            hunger = 0;
        }
        // Defaults to 256 and is at least 1.
        int storage = section.getInt("storage", 256);
        if (storage < 1) {
            logger.warning(path + ": storage " + storage + " is below 1 - using 1.");
            storage = 1;
        }

        // Each accepted food item maps to its configured points, always above 0.
        Map<Material, Integer> food = new EnumMap<>(Material.class);
        ConfigurationSection foodSection = section.getConfigurationSection("food");
        if (foodSection != null) {
            for (String key : foodSection.getKeys(false)) {
                // Keys are trimmed and upper-cased before matching, so 'bread' finds BREAD.
                Material matched = Material.matchMaterial(key.trim().toUpperCase(Locale.ROOT));
                int points = foodSection.getInt(key, 0);
                if (matched == null || matched.isAir() || !matched.isItem()) {
                    logger.warning(path + ".food: '" + key + "' is not an item - left out.");
                } else if (points <= 0) {
                    logger.warning(path + ".food." + key + ": " + points + " is not above 0 - left out.");
                } else {
                    food.put(matched, points);
                }
            }
        }
        // Only a warning: the job is still kept when it costs hunger but has no food.
        if (food.isEmpty() && hunger > 0) {
            logger.warning(path + ": no food is set, but every find costs hunger - pets of this job "
                    + "stop for good once their first meal is used up.");
        }

        List<PetJob.Level> levels = new ArrayList<>();
        ConfigurationSection levelSection = section.getConfigurationSection("levels");
        if (levelSection != null) {
            // Level keys must parse as an int; a non-number key is skipped with a warning, a
            // number key without a section silently.
            for (String key : levelSection.getKeys(false)) {
                ConfigurationSection entry = levelSection.getConfigurationSection(key);
                int number;
                try {
                    number = Integer.parseInt(key.trim());
                } catch (NumberFormatException e) {
                    logger.warning(path + ".levels." + key + ": a level is a number (1, 2, 3, ...) - skipped.");
                    continue;
                }
                if (entry == null) {
                    continue;
                }
                PetJob.Level level = level(number, entry, path + ".levels." + key, logger);
                if (level != null) {
                    levels.add(level);
                }
            }
        }
        // A job with no usable level is dropped, and every type naming it is then dropped too,
        // since type() will not find it.
        if (levels.isEmpty()) {
            logger.warning(path + " has no level with loot - this job and its pets were skipped.");
            return null;
        }
        // Levels are ordered by xp ascending, ties by level number: xp 0 (level 2), 0 (level 1)
        // and 100 (level 3) order as 1, 2, 3. Level numbers are not checked for gaps.
        levels.sort(Comparator.comparingLong(PetJob.Level::xp).thenComparingInt(PetJob.Level::number));
        // The display name defaults to the job key.
        return new PetJob(name, section.getString("name", name), interval * 1000L, hunger, storage,
                Collections.unmodifiableMap(food), List.copyOf(levels));
    }

    private static PetJob.Level level(int number, ConfigurationSection section, String path, Logger logger) {
        // Negative xp becomes 0, and rolls below 1 become 1.
        long xp = Math.max(0L, section.getLong("xp", 0L));
        int rolls = Math.max(1, section.getInt("rolls", 1));

        List<PetJob.Loot> loot = new ArrayList<>();
        int total = 0;
        // Each loot entry is a map read by key; its 1-based position names it in warnings.
        List<Map<?, ?>> list = section.getMapList("loot");
        for (int i = 0; i < list.size(); i++) {
            Map<?, ?> entry = list.get(i);
            String entryPath = path + ".loot[" + (i + 1) + "]";
            Object rawMaterial = entry.get("material");
            Material material = rawMaterial == null ? null
                    : Material.matchMaterial(String.valueOf(rawMaterial).trim().toUpperCase(Locale.ROOT));
            if (material == null || material.isAir() || !material.isItem()) {
                logger.warning(entryPath + ": material '" + rawMaterial + "' is not an item - left out.");
                continue;
            }
            Object rawAmount = entry.get("amount");
            // A missing amount counts as 1. RANGE allows spaces: ' 2 - 6 ' gives min 2 and max 6,
            // '5' gives min and max 5, and '6-2' matches but fails the check below.
            Matcher matcher = RANGE.matcher(rawAmount == null ? "1" : String.valueOf(rawAmount));
            if (!matcher.matches()) {
                logger.warning(entryPath + ": amount '" + rawAmount + "' is neither a number nor a range like 2-6 - left out.");
                continue;
            }
            int min;
            int max;
            try {
                min = Integer.parseInt(matcher.group(1));
                max = matcher.group(2) == null ? min : Integer.parseInt(matcher.group(2));
            } catch (NumberFormatException tooLong) {
                // More digits than an int holds: 0 fails the check below, so it is left out.
                min = 0;
                max = 0;
            }
            if (min < 1 || max < min) {
                logger.warning(entryPath + ": amount '" + rawAmount
                        + "' must be at least 1 (and the range low-high) - left out.");
                continue;
            }
            Object rawWeight = entry.get("weight");
            int weight;
            try {
                // A missing weight counts as 1; a value that is not an integer becomes 0, so it
                // fails the check below and is left out.
                weight = rawWeight == null ? 1 : Integer.parseInt(String.valueOf(rawWeight).trim());
            } catch (NumberFormatException e) {
                weight = 0;
            }
            if (weight <= 0) {
                logger.warning(entryPath + ": weight '" + rawWeight + "' must be a whole number above 0 - left out.");
                continue;
            }
            // Both amounts are capped at 64 * 36 = 2304.
            loot.add(new PetJob.Loot(material, Math.min(min, 64 * 36), Math.min(max, 64 * 36), weight));
            // total is the sum of the kept weights, stored with the level; weights 3 and 1 give a
            // total of 4.
            total += weight;
        }
        if (loot.isEmpty()) {
            logger.warning(path + " has no usable loot - this level was skipped.");
            return null;
        }
        return new PetJob.Level(number, xp, rolls, List.copyOf(loot), total);
    }

    /** The type of that name, or null. */
    PetType get(String name) {
        // Type keys are stored lower case, so the name is folded first; a null name gives null.
        return name == null ? null : types.get(name.toLowerCase(Locale.ROOT));
    }

    PetJob job(String name) {
        // Unlike get(), there is no case folding here, so the caller must pass the lower-case job
        // name.
        return name == null ? null : jobs.get(name);
    }

    /** The job that pets of this type have - null for an unknown type. */
    PetJob jobOf(String typeName) {
        PetType type = get(typeName);
        // A known type's job was checked against this same jobs map when read, so the result is
        // non-null whenever the type exists.
        return type == null ? null : jobs.get(type.job());
    }

    Collection<PetType> all() {
        // An unmodifiable view, in file order.
        return types.values();
    }

    /**
     * Counts types only, not jobs.
     */
    int size() {
        return types.size();
    }
}
