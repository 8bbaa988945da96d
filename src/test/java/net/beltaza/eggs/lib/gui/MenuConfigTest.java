/*
 * Loads menus from YAML through MenuConfig.load and checks how layout strings become inventory
 * slots. Layouts are cut to six rows of nine characters, and a missing layout gives one empty row.
 * Item actions map to slots, and render and fill write items into a Bukkit inventory.
 */
package net.beltaza.eggs.lib.gui;

import static net.beltaza.eggs.Support.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.eggs.Support;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class MenuConfigTest {

    /**
     * The layout has seven rows, one short and one long. Item ab has a two-character key, z an
     * unknown material, and y is not a section.
     */
    private static final String MENU = """
            menu:
              title: '&6Eggs'
              filler-symbol: '%'
              layout: ['%%%%%%%%%', '%ab', '%cccccccccccc', x, x, x, x]
            items:
              a: {material: chest, action: ' Collect '}
              b: {material: paper, action: ''}
              '%': {material: gray_stained_glass_pane}
              ab: {material: stone}
              z: {material: nothing}
              y: 5
            """;

    @Test
    void layoutIsCutToSixRowsOfNine() {
        Logger logger = Support.logger();
        List<String> warnings = Support.warnings(logger);
        MenuConfig menu = MenuConfig.load(yaml(MENU), "menu.layout", logger);
        assertEquals(6, menu.rows());
        // A short row is padded with spaces to nine characters.
        assertEquals("%ab      ", menu.layout().rows().get(1));
        // The long row is cut to nine characters, slots 18 to 26, with '%' at 18 and c filling 19
        // to 26.
        assertEquals(List.of(19, 20, 21, 22, 23, 24, 25, 26), menu.layout().slotsOf('c'));
        // x sits at the start of rows 3, 4 and 5, so 27, 36 and 45. The seventh row is dropped.
        assertEquals(List.of(27, 36, 45), menu.layout().slotsOf('x'));
        assertEquals("&6Eggs", menu.title());
        assertEquals('%', menu.fillerSymbol());
        // 7 rows, 5 kept rows of the wrong length, items ab, z and y
        assertEquals(9, warnings.size(), warnings::toString);
    }

    @Test
    void actionsAreTrimmedLowerCaseAndBlankMeansNone() {
        MenuConfig menu = MenuConfig.load(yaml(MENU), "menu.layout", Support.logger());
        // Slot 10 is row 1, column 1, which is a, and its action ' Collect ' is trimmed and
        // lower-cased. The blank action of b, the filler with no action and slots outside 0 to 53
        // all give null.
        assertEquals("collect", menu.actionAt(10));
        assertNull(menu.actionAt(11));
        assertNull(menu.actionAt(0));
        assertNull(menu.actionAt(54));
        assertNull(menu.actionAt(-1));
    }

    @Test
    void aMissingLayoutGivesOneEmptyRow() {
        // No layout at the given path gives a single row of spaces. The item for ' ' therefore
        // holds slot 8, and the filler defaults to '#'.
        MenuConfig menu = MenuConfig.load(yaml("title: Top\nitems: {' ': {material: stone, action: x}}"), "layout",
                Support.logger());
        assertEquals(1, menu.rows());
        assertEquals("Top", menu.title());
        assertEquals('#', menu.fillerSymbol());
        assertEquals("x", menu.actionAt(8));
    }

    @Test
    void renderLeavesContentSlotsAndFillCoversAnAction(@TempDir Path dir) {
        // Constructing the Host makes Bukkit's static calls, such as createInventory, work.
        new Host(dir.toFile());
        MenuConfig menu = MenuConfig.load(yaml("""
                menu: {layout: ['#ab', ooo]}
                items:
                  a: {material: chest, name: 'Pay %price%', action: buy}
                  '#': {material: gray_stained_glass_pane}
                """), "menu.layout", Support.logger());
        Inventory inventory = Bukkit.createInventory(null, 18, "t");
        inventory.setItem(2, new ItemStack(Material.DIRT));
        inventory.setItem(9, new ItemStack(Material.STONE));
        // The content symbol o leaves slots 9 to 11 alone, so the stone stays. Slot 2 is b, which
        // has no item, so it is cleared. %price% is filled in, and the name gets a reset prefix.
        menu.render(inventory, Map.of("price", "5"), 'o');
        assertEquals(Material.STONE, inventory.getItem(9).getType());
        assertNull(inventory.getItem(2));
        assertEquals("\u00a7rPay 5", inventory.getItem(1).getItemMeta().getDisplayName());
        // fill puts the filler item over the slot whose action is buy.
        menu.fill(inventory, "buy");
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, inventory.getItem(1).getType());
    }
}
