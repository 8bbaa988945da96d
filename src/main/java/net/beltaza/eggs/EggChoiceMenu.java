/*
 * Shows one of the viewer's egg slots, chosen by a zero-based index, as an inventory menu whose
 * layout and texts come from the plugin's choice file. Each draw rebuilds placeholder values from
 * the plugin's current view of the player, then renders them into the layout and the egg icon
 * slots. Clicks on the top inventory map to named actions. Take and upgrade call back into the
 * plugin, then either redraw or, once the slot is empty, return to the main menu through spaeter.
 */
package net.beltaza.eggs;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.eggs.lib.economy.EconomyHook;
import net.beltaza.eggs.lib.gui.Menu;
import net.beltaza.eggs.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

final class EggChoiceMenu extends Menu {

    /** Take and upgrade clicks within this many milliseconds of opening are ignored. */
    static final long GRACE_MILLIS = 400;

    private final SlotMenuFile file;
    private final EggsPlugin plugin;
    private final int index;
    /**
     * Set by open and compared in tooSoon; it is zero until the first open.
     */
    private long openedAt;

    EggChoiceMenu(Player player, EggsPlugin plugin, int index) {
        super(player);
        this.plugin = plugin;
        this.index = index;
        this.file = plugin.choiceFile();
    }

    /**
     * Records the open time before the menu is shown.
     */
    @Override
    public void open() {
        openedAt = plugin.now();
        super.open();
    }

    @Override
    protected String title() {
        return Text.apply(this.file.title(), values(plugin.view(viewer)));
    }

    @Override
    protected int rows() {
        return file.rows();
    }

    @Override
    protected void draw() {
        EggsPlugin.View view = plugin.view(viewer);
        Map<String, String> values = values(view);
        // Renders the configured layout first, so the take cover and the egg icons below overwrite
        // its slots.
        file.config().render(getInventory(), values, file.symbols());
        // Cover the take button when taking out is disabled.
        if (!plugin.takeOutAllowed()) file.config().fill(getInventory(), "take");

        String token = tokenIn(view);
        EggType type = plugin.types().get(EggRecord.typeOf(token));
        boolean charged = EggRecord.isCharged(token);

        for (int slot : file.slots("egg")) {
            // Configured egg slots outside the inventory are skipped instead of failing.
            if (slot < 0 || slot >= getInventory().getSize()) continue;
            ItemStack icon;
            // The barrier icon is shown whenever the type lookup gives null.
            if (type == null) {
                icon = PetService.icon(file.decor("none"), Material.BARRIER, false, values, 1);
            } else {
                Material material = charged ? type.charged().material() : type.material();
                icon = PetService.icon(file.decor("egg"), material, charged && type.charged().glow(), values, 1);
            }
            getInventory().setItem(slot, icon);
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (event.getClickedInventory() == null || !clickedTopInventory(event)) return;

        ClickType click = event.getClick();
        // Only plain and shift left or right clicks act; others, such as drops or number keys, are
        // ignored.
        if (click != ClickType.LEFT && click != ClickType.SHIFT_LEFT && click != ClickType.RIGHT && click != ClickType.SHIFT_RIGHT) return;

        String action = file.config().actionAt(event.getSlot());
        if (action == null) return;

        switch (action) {
            case "take" -> {
                if (tooSoon()) return;
                plugin.takeOut(viewer, index);
                // Re-reads the view after the action. If the slot is now empty the main menu is
                // reopened; otherwise this menu repaints.
                if (tokenIn(plugin.view(viewer)) == null) spaeter(() -> plugin.openMenu(viewer)); else redraw();
            }
            case "upgrade" -> {
                if (tooSoon()) return;
                plugin.upgrade(viewer, index);
                if (tokenIn(plugin.view(viewer)) == null) spaeter(() -> plugin.openMenu(viewer)); else redraw();
            }
            case "back" -> spaeter(() -> plugin.openMenu(viewer));
            case "close" -> spaeter(viewer::closeInventory);
            default -> {}
        }
    }

    private boolean tooSoon() {
        // Example: opened at 1000 ms, a click at 1300 ms gives 300, which is below 400, so it is
        // too soon.
        return plugin.now() - openedAt < GRACE_MILLIS;
    }

    /** The token in the viewer's slot at this menu's index, or null. */
    private String tokenIn(EggsPlugin.View view) {
        // A negative or too large index yields null, which the callers treat as an empty slot.
        return index >= 0 && index < view.slots().size() ? view.slots().get(index) : null;
    }

    private Map<String, String> values(EggsPlugin.View view) {
        // Copied so the slot and egg keys added below do not write into the map that plugin.values
        // returns.
        Map<String, String> values = new HashMap<>(plugin.values(viewer, view));
        values.put("slot", String.valueOf(index + 1));

        String token = tokenIn(view);
        EggType type = plugin.types().get(EggRecord.typeOf(token));
        if (type == null) return values;

        EggTypes types = plugin.types();
        boolean isCharged = EggRecord.isCharged(token);
        Integer storedLevel = view.levels().get(type.id());
        int level = storedLevel == null ? 0 : storedLevel;
        // Example: with a stored level of 3, a maximum of 5 and upgrades on, the egg is
        // upgradeable. At level 5, or with upgrades off, the max-level line is shown instead.
        boolean upgradeable = types.upgrades() && level < types.maxLevel();
        values.put("egg", EggsPlugin.eggName(type, isCharged));
        values.put("type", type.id());
        values.put("level", String.valueOf(level));
        values.put("max-level", String.valueOf(types.maxLevel()));
        values.put("income", EconomyHook.format(types.income(type, level, isCharged)));
        values.put("next-income", EconomyHook.format(types.income(type, level + 1, isCharged)));
        values.put("multiplier", EggTypes.plain(type.charged().multiplier()));
        values.put("cost", EconomyHook.format(EggsPlugin.cents(types.upgradeCost(type, level))));
        // These line templates see only the values placed so far, so charged-line can use cost or
        // level but not upgrade-line.
        values.put("charged-line", isCharged ? Text.apply(file.line("charged"), values) : "");
        values.put("upgrade-line", Text.apply(file.line(upgradeable ? "upgrade" : "max-level"), values));
        return values;
    }

    /**
     * Repaints only while this menu is still the viewer's open top inventory.
     */
    private void redraw() {
        // Skips the repaint if the viewer has meanwhile switched to another inventory.
        if (viewer.getOpenInventory().getTopInventory().getHolder() == this) refresh();
    }
}
