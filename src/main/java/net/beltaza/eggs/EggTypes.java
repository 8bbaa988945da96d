/*
 * Reads the egg types from eggs.yml and the charged defaults from settings.yml into a fixed set,
 * replacing bad values with defaults and logging a warning for each. Types with a bad id or
 * material are skipped. After loading, it answers lookups and works out income and upgrade cost
 * from a type, an upgrade level and the charged state, using the shared upgrade settings.
 */
package net.beltaza.eggs;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class EggTypes {

   /**
    * Applied to the lower-cased key, so Gold passes as gold while a key with a space is skipped.
    */
   private static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,32}");

   private final Map<String, EggType> byId;
   private final List<String> lore;
   private final boolean upgrades;
   private final int maxLevel;
   private final double bonusPerLevel;
   private final double costGrowth;

   static final double DEFAULT_CHARGED_MULTIPLIER = 3D;

   private EggTypes(Map<String, EggType> byId, List<String> lore, boolean upgrades, int maxLevel, double bonusPerLevel, double costGrowth) {
      this.byId = byId;
      this.lore = lore;
      this.upgrades = upgrades;
      this.maxLevel = maxLevel;
      this.bonusPerLevel = bonusPerLevel;
      this.costGrowth = costGrowth;
   }

   private record ChargedDefaults(double multiplier, String name, List<String> lore, boolean glow) {
   }

   static EggTypes read(YamlConfiguration yaml, ConfigurationSection defaults, Logger log) {
      boolean upgrades = yaml.getBoolean("upgrades.enabled", true);
      // A negative max level becomes 0, which switches upgrades off through upgrades().
      int maxLevel = Math.max(0, yaml.getInt("upgrades.max-level", 5));
      // NaN or infinite values fall back first; the sign checks below then clamp the finite ones.
      double bonus = finite(yaml.getDouble("upgrades.bonus-per-level", 0.25D), 0D);
      double growth = finite(yaml.getDouble("upgrades.cost-growth", 2D), 1D);

      if (bonus < 0D) {
         log.warning("eggs.yml upgrades.bonus-per-level is negative - an upgrade would lower the income. Using 0.");
         bonus = 0D;
      }
      if (growth < 1D) {
         log.warning("eggs.yml upgrades.cost-growth is below 1 - using 1 (every level costs the same).");
         growth = 1D;
      }

      // Global lore, used by any type or charged look that has none of its own.
      List<String> lore = List.copyOf(yaml.getStringList("lore"));
      // Without a settings.yml charged section, charged eggs get a 3x multiplier, the type's own
      // name, no lore of their own and a glow.
      ChargedDefaults chargedDefaults = new ChargedDefaults(multiplier(defaults == null ? DEFAULT_CHARGED_MULTIPLIER
                                                                                        : defaults.getDouble("multiplier", DEFAULT_CHARGED_MULTIPLIER), DEFAULT_CHARGED_MULTIPLIER,
                                                                       "settings.yml charged.multiplier", log),
                                                            defaults == null ? "%name%" : defaults.getString("name", "%name%"),
                                                            defaults == null ? List.of() : List.copyOf(defaults.getStringList("lore")),
                                                            defaults == null || defaults.getBoolean("glow", true));

      // LinkedHashMap keeps the file order, which all() returns.
      Map<String, EggType> types = new LinkedHashMap<>();
      ConfigurationSection section = yaml.getConfigurationSection("types");

      if (section != null) {
         // getKeys(false) lists only direct children; plain values that are not sections are
         // skipped without a warning.
         for (String rawKey : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(rawKey);
            if (entry == null) {
               continue;
            }
            String id = rawKey.toLowerCase(Locale.ROOT);
            if (!ID.matcher(id).matches()) {
               log.warning("eggs.yml types." + rawKey + ": the name may only use a-z, 0-9, _ and - (at most 32 characters) - this type was skipped.");
               continue;
            }
            // Keys that differ only in case collide here, e.g. Gold and gold: the first in file
            // order is kept.
            if (types.containsKey(id)) {
               log.warning("eggs.yml types." + rawKey + " is a second '" + id + "' - only the first counts.");
               continue;
            }

            String materialName = entry.getString("material", "");
            Material material = materialName == null ? null : Material.matchMaterial(materialName.trim().toUpperCase(Locale.ROOT));
            if (material == null || material.isAir() || !material.isItem()) {
               log.warning("eggs.yml types." + rawKey + ": material '" + materialName + "' is not an item - this type was skipped.");
               continue;
            }

            double income = entry.getDouble("income", 0D);
            // The negated comparison also catches NaN, which fails every comparison.
            if (!(income >= 0D) || !Double.isFinite(income)) {
               log.warning("eggs.yml types." + rawKey + ": income " + income + " is not an amount - using 0.");
               income = 0D;
            }
            double upgradeCost = entry.getDouble("upgrade-cost", 0D);
            if (!(upgradeCost >= 0D) || !Double.isFinite(upgradeCost)) {
               log.warning("eggs.yml types." + rawKey + ": upgrade-cost " + upgradeCost
                           + " is not an amount - upgrades of this type are free.");
               upgradeCost = 0D;
            }

            String name = entry.getString("name", id);
            List<String> typeLore = List.copyOf(entry.getStringList("lore"));
            // The charged look falls back to the type's lore, or to the global lore when the type
            // has none.
            EggType.Charged charged = chargedLook(entry, rawKey, material, name, typeLore.isEmpty() ? lore : typeLore, chargedDefaults, log);
            // The lore stored on the type may be empty; loreOf supplies the global fallback when
            // it is used.
            types.put(id, new EggType(id, material, name, typeLore, income, upgradeCost, entry.getBoolean("glow", false), charged));
         }
      }

      if (types.isEmpty()) {
         log.warning("eggs.yml has no egg types - nothing can be placed in /eggs until you add one.");
      }
      // The map is read-only, so callers of all() can't change the set of types.
      return new EggTypes(Collections.unmodifiableMap(types), lore, upgrades, maxLevel, bonus, growth);
   }

   /**
    * Starts from the settings.yml defaults and the type's own material, then takes each value the
    * type's charged section sets; a charged entry that is not a section only logs and keeps the
    * defaults.
    */
   private static EggType.Charged chargedLook(ConfigurationSection entry, String rawKey, Material material, String name,
                                              List<String> lore, ChargedDefaults defaults, Logger log) {
      ConfigurationSection section = entry.getConfigurationSection("charged");
      if (section == null && entry.contains("charged")) {
         log.warning("eggs.yml types." + rawKey + ".charged is not a section (multiplier, name, lore, glow, material) - this type uses the charged settings from settings.yml.");
      }

      double multiplier = defaults.multiplier();
      Material chargedMaterial = material;
      String chargedName = defaults.name();
      List<String> chargedLore = defaults.lore();
      boolean glow = defaults.glow();

      if (section != null) {
         // Read only when present, so a missing key keeps the default without a warning.
         if (section.contains("multiplier")) {
            multiplier = multiplier(section.getDouble("multiplier", defaults.multiplier()), defaults.multiplier(),
                                    "eggs.yml types." + rawKey + ".charged.multiplier", log);
         }
         String materialName = section.getString("material", "");
         if (materialName != null && !materialName.isBlank()) {
            Material wanted = Material.matchMaterial(materialName.trim().toUpperCase(Locale.ROOT));
            if (wanted == null || wanted.isAir() || !wanted.isItem()) {
               log.warning("eggs.yml types." + rawKey + ".charged: material '" + materialName
                           + "' is not an item - the type's own material is used.");
            } else {
               chargedMaterial = wanted;
            }
         }
         chargedName = section.getString("name", chargedName);
         // isList tells a given list apart from an absent key; only a given list replaces the
         // default, and an empty one still falls back below.
         if (section.isList("lore")) {
            chargedLore = List.copyOf(section.getStringList("lore"));
         }
         glow = section.getBoolean("glow", glow);
      }

      if (chargedName == null) {
         chargedName = "%name%";
      }
      // %name% becomes the type's configured name, e.g. a charged name of Charged %name% for type
      // Gold Egg gives Charged Gold Egg.
      chargedName = chargedName.replace("%name%", name);

      return new EggType.Charged(chargedMaterial, chargedName, chargedLore.isEmpty() ? lore : chargedLore, glow, multiplier);
   }

   /**
    * Zero, negative, NaN and infinite values all take the fallback.
    */
   private static double multiplier(double wanted, double fallback, String where, Logger log) {
      if (wanted > 0D && Double.isFinite(wanted)) {
         return wanted;
      }
      log.warning(where + " is " + wanted + " - it must be above 0. Using " + plain(fallback) + ".");
      return fallback;
   }

   /**
    * Prints without an exponent or trailing zeros, e.g. 3.0 as 3 and 1.5E7 as 15000000.
    */
   static String plain(double value) {
      return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
   }

   private static double finite(double value, double fallback) {
      return Double.isFinite(value) ? value : fallback;
   }

   EggType get(String id) {
      // Lower-cases like read does, so lookups ignore case.
      return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
   }

   Collection<EggType> all() {
      return byId.values();
   }

   int size() {
      return byId.size();
   }

   List<String> loreOf(EggType type) {
      return type.lore().isEmpty() ? lore : type.lore();
   }

   boolean upgrades() {
      // A max level of 0 disables upgrades even when upgrades.enabled is true.
      return upgrades && maxLevel > 0;
   }

   int maxLevel() {
      return upgrades() ? maxLevel : 0;
   }

   /**
    * Linear bonus capped at maxLevel: with bonus 0.25 and max 5, level 2 gives 1.5 and level 8
    * gives 2.25.
    */
   double multiplier(int level) {
      if (!upgrades() || level <= 0) {
         return 1D;
      }
      return 1D + Math.min(level, maxLevel) * bonusPerLevel;
   }

   double income(EggType type, int level) {
      return type.income() * multiplier(level);
   }

   /**
    * The charged multiplier applies after the level bonus, e.g. income 10 at level 2 with bonus
    * 0.25 gives 15, and charged at 3x gives 45.
    */
   double income(EggType type, int level, boolean charged) {
      double base = income(type, level);
      return charged ? base * type.charged().multiplier() : base;
   }

   /**
    * Grows geometrically with no maxLevel cap, and a level below 0 counts as 0; e.g. cost 100,
    * growth 2, level 3 gives 800.
    */
   double upgradeCost(EggType type, int level) {
      return type.upgradeCost() * Math.pow(costGrowth, Math.max(0, level));
   }
}
