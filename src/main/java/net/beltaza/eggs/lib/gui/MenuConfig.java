/*
 * The frame of a menu read from its YAML file: the layout (at most 6 rows of 9 characters, one
 * character per slot), the title and the filler symbol beside it, and the items of the top-level
 * items section keyed by symbol (material, name, lore, glow, action). A bad entry is warned about
 * and skipped. render draws each symbol's item into its slots with the %keys% filled; the slots of
 * content symbols are left to the menu.
 */
package net.beltaza.eggs.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.eggs.lib.text.Placeholders;
import net.beltaza.eggs.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MenuConfig {

    /** The layout rows, each exactly 9 characters. */
    public record Layout(List<String> rows) {

        /** The slots showing the symbol, in reading order. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < rows.size() * 9; slot++) {
                if (symbolAt(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }

        char symbolAt(int slot) {
            return rows.get(slot / 9).charAt(slot % 9);
        }
    }

    private record Item(Material material, String name, List<String> lore, boolean glow, String action) {

        ItemStack build(Map<String, String> values) {
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return item;
            }
            if (!name.isEmpty()) {
                meta.setDisplayName(Text.item(Placeholders.imMenue(Text.apply(name, values))));
            }
            if (!lore.isEmpty()) {
                meta.setLore(Text.lore(Placeholders.imMenue(Text.apply(lore, values))));
            }
            if (glow) {
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
            return Menu.displayOnly(item);
        }
    }

    private final String title;
    private final Layout layout;
    private final char fillerSymbol;
    private final Map<Character, Item> items;

    private MenuConfig(String title, Layout layout, char fillerSymbol, Map<Character, Item> items) {
        this.title = title;
        this.layout = layout;
        this.fillerSymbol = fillerSymbol;
        this.items = items;
    }

    /**
     * @param layoutPath the path of the layout list; title and filler-symbol sit in the same section
     */
    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger logger) {
        int dot = layoutPath.lastIndexOf('.');
        String base = dot < 0 ? "" : layoutPath.substring(0, dot + 1);

        List<String> rows = new ArrayList<>();
        for (String row : yaml.getStringList(layoutPath)) {
            if (rows.size() == 6) {
                logger.warning(layoutPath + " has more than 6 rows - the rest is left out.");
                break;
            }
            if (row.length() != 9) {
                logger.warning(layoutPath + " row '" + row + "' is not 9 characters long - it is cut or filled with spaces.");
                row = (row + " ".repeat(9)).substring(0, 9);
            }
            rows.add(row);
        }
        if (rows.isEmpty()) {
            logger.warning(layoutPath + " is missing or empty - the menu has one empty row.");
            rows.add(" ".repeat(9));
        }

        String title = yaml.getString(base + "title", "");
        String filler = yaml.getString(base + "filler-symbol", "#");
        char fillerSymbol = filler == null || filler.isEmpty() ? '#' : filler.charAt(0);

        Map<Character, Item> items = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("items");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Item item = readItem(section, key, logger);
                if (item != null) {
                    items.put(key.charAt(0), item);
                }
            }
        }
        return new MenuConfig(title == null ? "" : title, new Layout(List.copyOf(rows)), fillerSymbol, items);
    }

    private static Item readItem(ConfigurationSection items, String key, Logger logger) {
        ConfigurationSection entry = items.getConfigurationSection(key);
        if (key.length() != 1 || entry == null) {
            logger.warning("items." + key + " is not a one-character symbol with its item - skipped.");
            return null;
        }
        String raw = entry.getString("material", "");
        Material material = raw == null ? null : Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
        if (material == null || !material.isItem() || material.isAir()) {
            logger.warning("items." + key + ": material '" + raw + "' is not an item - skipped.");
            return null;
        }
        String action = entry.getString("action", "");
        return new Item(material, entry.getString("name", ""), List.copyOf(entry.getStringList("lore")),
                entry.getBoolean("glow", false),
                action == null || action.isBlank() ? null : action.trim().toLowerCase(Locale.ROOT));
    }

    public String title() {
        return title;
    }

    public int rows() {
        return layout.rows().size();
    }

    public char fillerSymbol() {
        return fillerSymbol;
    }

    public Layout layout() {
        return layout;
    }

    /**
     * Puts each symbol's item into its slots, with the %keys% filled from values; a slot whose
     * symbol has no item is emptied, and the slots of the content symbols are left alone.
     */
    public void render(Inventory inventory, Map<String, String> values, char... contentSymbols) {
        int size = Math.min(inventory.getSize(), rows() * 9);
        for (int slot = 0; slot < size; slot++) {
            char symbol = layout.symbolAt(slot);
            if (new String(contentSymbols).indexOf(symbol) >= 0) {
                continue;
            }
            Item item = items.get(symbol);
            inventory.setItem(slot, item == null ? null : item.build(values));
        }
    }

    /** Covers the slots whose item has that action with the filler item. */
    public void fill(Inventory inventory, String action) {
        Item filler = items.get(fillerSymbol);
        int size = Math.min(inventory.getSize(), rows() * 9);
        for (int slot = 0; slot < size; slot++) {
            Item item = items.get(layout.symbolAt(slot));
            if (item != null && action.equals(item.action())) {
                inventory.setItem(slot, filler == null ? null : filler.build(Map.of()));
            }
        }
    }

    /** The action of the item in that slot, or null. */
    public String actionAt(int slot) {
        if (slot < 0 || slot >= rows() * 9) {
            return null;
        }
        Item item = items.get(layout.symbolAt(slot));
        return item == null ? null : item.action();
    }
}
