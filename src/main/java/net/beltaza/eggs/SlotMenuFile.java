/*
 * Loads one menu file into a MenuConfig layout plus the lookups a slot menu needs. The constructor
 * resolves each named area to a symbol, taken from 'menu.<area>-symbol' or the given default, and
 * collects the layout slots showing that symbol. It then reads one Decor per requested slot-state
 * key and every entry under 'lines'. All reading happens once in the constructor; the getters only
 * return what was read, with empty fallbacks for unknown keys.
 */
package net.beltaza.eggs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.beltaza.eggs.lib.config.ConfigFile;
import net.beltaza.eggs.lib.gui.MenuConfig;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A menu file whose slots carry the state: every slot area is found by its symbol in the layout,
 * and each slot state and fixed line is read from the file.
 */
public final class SlotMenuFile {

    /** One kind of slot item, as the file describes it. */
    record Decor(Material material, String name, List<String> lore, boolean glow) { }

    private final MenuConfig config;
    /** Slot area name to its symbol character. */
    private final Map<String, Character> symbols = new LinkedHashMap<>();
    /** Slot area name to its slots. */
    private final Map<String, List<Integer>> areas = new HashMap<>();
    /** Every slot of every area. */
    private final List<Integer> contentSlots;
    /**
     * Slot-state key to its look; holds exactly the keys given to the constructor.
     */
    private final Map<String, Decor> decor = new HashMap<>();
    /** The fixed lines of the menu. */
    private final Map<String, String> lines = new HashMap<>();

    /**
     * @param fileName the menu file to load
     * @param areas slot area to default symbol
     * @param slotStateNames slot-state keys the menu reads
     */
    public SlotMenuFile(Plugin plugin, String fileName, Map<String, Character> areas,
                        List<String> slotStateNames) {
        YamlConfiguration yaml = new ConfigFile(plugin, fileName).load(true, "items").yaml();
        // The layout lives under 'menu.layout'; the area slots below are looked up in it.
        this.config = MenuConfig.load(yaml, "menu.layout", plugin.getLogger());

        List<Integer> all = new ArrayList<>();
        for (Map.Entry<String, Character> area : areas.entrySet()) {
            String path = "menu." + area.getKey() + "-symbol";
            String raw = yaml.getString(path, String.valueOf(area.getValue()));
            // Only the first character counts, so 'HX' gives 'H'; a missing or empty value keeps
            // the default symbol.
            char symbol = raw == null || raw.isEmpty() ? area.getValue() : raw.charAt(0);
            symbols.put(area.getKey(), symbol);
            // List.copyOf gives each area its own immutable slot list.
            List<Integer> slots = List.copyOf(config.layout().slotsOf(symbol));
            this.areas.put(area.getKey(), slots);
            // Two areas sharing a symbol add the same slots twice to contentSlots.
            all.addAll(slots);
            // Only a warning: the area still takes every slot marked with that symbol.
            if (symbol == config.fillerSymbol()) {
                plugin.getLogger().warning(fileName + ": menu." + area.getKey() + "-symbol is the same "
                        + "character as menu.filler-symbol - the whole background would be "
                        + area.getKey() + " space.");
            }
        }
        // Area slots in the iteration order of the areas map.
        this.contentSlots = List.copyOf(all);

        // Slot-state looks; a missing section gives an empty decor.
        for (String key : slotStateNames) {
            String base = "slot-states." + key;
            // readDecor never returns null, so every requested key gets an entry.
            decor.put(key, readDecor(yaml.getConfigurationSection(base), base, fileName, plugin));
        }

        ConfigurationSection linesSection = yaml.getConfigurationSection("lines");
        if (linesSection != null) {
            for (String key : linesSection.getKeys(false)) {
                // Values are kept raw; placeholders stay in the text.
                lines.put(key, linesSection.getString(key, ""));
            }
        }
    }

    /** Reads a slot item's look; unreadable materials warn and fall back to icon-less. */
    private static Decor readDecor(ConfigurationSection section, String path,
                                   String fileName, Plugin plugin) {
        if (section == null) {
            // No section gives no material, an empty name and lore, and no glow.
            return new Decor(null, "", List.of(), false);
        }
        Material material = null;
        String raw = section.getString("material", "");
        if (raw != null && !raw.isBlank()) {
            material = Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
            // A bad material is set to null with a warning; name, lore and glow are still read.
            if (material == null || !material.isItem() || material.isAir()) {
                plugin.getLogger().warning(fileName + " " + path + ": material '" + raw
                        + "' is not an item - the item of the slot's content (or a barrier) is "
                        + "used instead.");
                material = null;
            }
        }
        return new Decor(material, section.getString("name", ""),
                List.copyOf(section.getStringList("lore")), section.getBoolean("glow", false));
    }

    /** The parsed layout - for {@link MenuConfig#render}. */
    public MenuConfig config() {
        return config;
    }

    /** All slot-area slots. */
    public List<Integer> contentSlots() {
        return contentSlots;
    }

    /** One area's slots - empty for an unknown area. */
    List<Integer> slots(String key) {
        List<Integer> slots = areas.get(key);
        // Unknown areas give an empty list, so loops over them do nothing.
        return slots == null ? List.of() : slots;
    }

    /** Every declared symbol, in declaration order. */
    char[] symbols() {
        // Order follows the areas map passed to the constructor, since symbols is a LinkedHashMap
        // filled in that order.
        char[] result = new char[symbols.size()];
        int i = 0;
        for (char symbol : symbols.values()) {
            result[i++] = symbol;
        }
        return result;
    }

    /** The title, placeholders untouched. */
    String title() {
        return config.title();
    }

    int rows() {
        return config.rows();
    }

    /** A slot-state decor; never null. */
    Decor decor(String key) {
        Decor found = decor.get(key);
        // Keys not passed to the constructor get a fresh empty decor instead of null.
        return found == null ? new Decor(null, "", List.of(), false) : found;
    }

    /** A fixed line, unresolved; an absent key renders empty. */
    String line(String key) {
        String value = lines.get(key);
        return value == null ? "" : value;
    }
}
