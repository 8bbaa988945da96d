/*
 * Reads a menu YAML file once, in the constructor, into pieces the generator menu draws from.
 * These are the MenuConfig layout, the inventory slots marked by the content symbol, one Decor per
 * slot state and a map of text lines. Bad or missing entries fall back to defaults and log
 * warnings instead of failing the load. After construction every State has a Decor and the content
 * slot list is never null.
 */
package net.beltaza.eggs;

import java.util.EnumMap;
import java.util.HashMap;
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
 * The menu template, parsed once: the layout and fixed buttons, the content symbol marking the
 * generator slots, the display for each slot state, and the text lines.
 */
public final class MenuFile {

    /** The render a menu slot can be in; the file draws each one. */
    enum State { EMPTY, EGG, IDLE, BUY, LOCKED }

    /** One slot's template render: base item, name, lore, glint — %keys% live in all three. */
    record Decor(Material material, String name, List<String> lore, boolean glow) {}

    private final MenuConfig config;
    /** The character marking the generator slots. */
    private final char contentSymbol;
    /** The generator slots from the layout. */
    private final List<Integer> contentSlots;
    /**
     * Filled in the constructor with exactly one entry per State.
     */
    private final Map<State, Decor> decor = new EnumMap<>(State.class);
    /** The template's text lines, by key. */
    private final Map<String, String> lines = new HashMap<>();

    public MenuFile(Plugin plugin, String name) {
        YamlConfiguration yaml = new ConfigFile(plugin, name).load(true, "items").yaml();
        // MenuConfig reads the title and layout and draws the fixed buttons.
        this.config = MenuConfig.load(yaml, "menu.layout", plugin.getLogger());
        String symbol = yaml.getString("menu.content-symbol", "o");
        // Only the first character is used, so "xy" gives 'x'. A null or empty value falls back to
        // 'o'.
        this.contentSymbol = symbol == null || symbol.isEmpty() ? 'o' : symbol.charAt(0);
        // Copied into an unmodifiable list, so callers of contentSlots cannot change the grid.
        this.contentSlots = List.copyOf(config.layout().slotsOf(contentSymbol));
        // One display per slot state.
        for (State state : State.values()) {
            String path = "slot-states." + state.name().toLowerCase(Locale.ROOT);
            // Each state reads its own section, for example slot-states.empty for EMPTY or
            // slot-states.locked for LOCKED.
            decor.put(state, readDecor(yaml.getConfigurationSection(path), path, name, plugin));
        }
        ConfigurationSection lineSection = yaml.getConfigurationSection("lines");
        if (lineSection != null) {
            // Only the direct keys under lines are read; a missing lines section leaves the map
            // empty.
            for (String key : lineSection.getKeys(false)) lines.put(key, lineSection.getString(key, ""));
        }
        // Both warnings let the load go on. With no content slots, EggsMenu's draw loop fills
        // nothing, and every inventory slot is left to the template.
        if (contentSlots.isEmpty()) {
            plugin.getLogger().warning(name + ": the layout has no '" + contentSymbol
                    + "' slots, so the generator has no room for eggs. Put the content symbol in the layout.");
        }
        if (contentSymbol == config.fillerSymbol()) {
            plugin.getLogger().warning(name + ": menu.content-symbol is the same character as"
                    + " menu.filler-symbol, so the whole background is generator space.");
        }
    }

    /**
     * Parses one slot-state section. A material that is not a real item warns and is left
     * unset.
     */
    private static Decor readDecor(ConfigurationSection section, String path, String name, Plugin plugin) {
        // A missing section still yields a Decor: no material, the name "&f%egg%", no lore and no
        // glow.
        if (section == null) return new Decor(null, "&f%egg%", List.of(), false);
        Material material = null;
        String raw = section.getString("material", "");
        if (raw != null && !raw.isBlank()) {
            // The text is trimmed and upper-cased before matching, so " diamond " resolves to
            // DIAMOND. A blank value leaves the material null without a warning.
            material = Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
            // Block-only materials and air are rejected like unknown names. The warning wording
            // depends on whether the path ends in egg or idle.
            if (material == null || !material.isItem() || material.isAir()) {
                plugin.getLogger().warning(name + " " + path + ": material '" + raw
                        + "' is not an item - " + (path.endsWith("egg") || path.endsWith("idle")
                        ? "the egg's own item is used instead." : "a barrier is drawn instead."));
                material = null;
            }
        }
        return new Decor(material, section.getString("name", ""),
                List.copyOf(section.getStringList("lore")), section.getBoolean("glow", false));
    }

    public MenuConfig config() {
        return config;
    }

    /** Inventory slots of the generator grid: index i fills position i. */
    public List<Integer> contentSlots() {
        return contentSlots;
    }

    /** The template title; %keys% get substituted by the caller. */
    public String title() {
        return config.title();
    }

    public int rows() {
        return config.rows();
    }

    char contentSymbol() {
        return contentSymbol;
    }

    /** The template's render for one slot state — never null after load (defaults fill in). */
    Decor decor(State state) {
        return decor.get(state);
    }

    /** A text line by key; empty for unknown keys. */
    String line(String key) {
        String line = lines.get(key);
        return line == null ? "" : line;
    }
}
