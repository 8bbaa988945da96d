/*
 * Draws the generator menu for one viewer and routes its clicks. draw renders the template, then
 * fills each content slot with an icon the plugin builds from a fresh view of the viewer. It
 * records in indexAt which inventory slot shows which generator index. onClick uses that map to
 * tell generator slots from template buttons and from the viewer's own inventory, passes the click
 * to the plugin, and redraws only while this menu is still open.
 */
package net.beltaza.eggs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.eggs.lib.gui.Menu;
import net.beltaza.eggs.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * One open generator menu: the template draws the backdrop and fixed buttons, the generator
 * slots are drawn from the viewer's current state, and clicks are handed to the plugin. State is
 * never cached in here: every redraw re-reads the owner's slots.
 */
final class EggsMenu extends Menu {

    private final MenuFile file;
    private final EggsPlugin plugin;

    /** Inventory slot to slot index, rebuilt on every draw. */
    private final Map<Integer, Integer> indexAt = new HashMap<>();

    EggsMenu(Player viewer, EggsPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.file = plugin.menuFile();
    }

    @Override
    protected String title() {
        // The title is computed from the viewer's current values on each call, so %keys% in it
        // track the same data as the slot icons.
        return Text.apply(file.title(), plugin.values(viewer, plugin.view(viewer)));
    }

    @Override
    protected int rows() {
        return file.rows();
    }

    @Override
    protected void draw() {
        EggsPlugin.View view = plugin.view(viewer);
        Map<String, String> values = plugin.values(viewer, view);
        // Backdrop and fixed buttons from the template.
        file.config().render(getInventory(), values, file.contentSymbol());
        // Clearing first means a slot dropped from the layout cannot route a click to a generator
        // index left over from an earlier draw.
        indexAt.clear();
        List<Integer> slots = file.contentSlots();
        // Whether egg slots lead to the choice menu for this viewer.
        boolean detour = plugin.choiceMenuFor(viewer);
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            // Out-of-range slots get neither an item nor a mapping, but the index i still counts
            // them. In a 27-slot menu a content slot at 30 is skipped, and the next slot keeps its
            // index.
            if (slot < 0 || slot >= getInventory().getSize()) continue;
            getInventory().setItem(slot, plugin.slotIcon(viewer, file, i, view, values, detour));
            indexAt.put(slot, i);
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // A click outside both inventories has no clicked inventory and is ignored.
        if (event.getClickedInventory() == null) return;
        ClickType click = event.getClick();
        // Only left and right clicks, with or without shift.
        boolean left = click == ClickType.LEFT || click == ClickType.SHIFT_LEFT;
        boolean right = click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT;
        if (!left && !right) return;

        // A click in the player's own inventory inserts the clicked item into the generator.
        if (!clickedTopInventory(event)) {
            // getSlot is the position inside the viewer's own inventory here. The shift state goes
            // along unchanged.
            plugin.insert(viewer, event.getSlot(), click.isShiftClick());
            redraw();
            return;
        }

        Integer index = indexAt.get(event.getSlot());
        if (index != null) {
            // A left click on an egg opens the choice menu, a tick later so the menu's own
            // close cannot land on top of it. Every other slot click goes to the plugin.
            if (left && plugin.hasEgg(viewer, index) && plugin.choiceMenuFor(viewer)) {
                spaeter(() -> plugin.openChoice(viewer, index));
                return;
            }
            plugin.slotClicked(viewer, index, left);
            redraw();
            return;
        }
        // Slots with no generator index are checked for a template action; slots with no action,
        // or an unknown one, do nothing.
        String action = file.config().actionAt(event.getSlot());
        if (action == null) return;
        switch (action) {
            case "collect" -> { plugin.collect(viewer); redraw(); }
            case "buy" -> { plugin.buySlot(viewer); redraw(); }
            // Neither pets nor close redraws, because this menu is about to be replaced or closed.
            case "pets" -> spaeter(() -> plugin.pets().openMenu(viewer));
            case "close" -> spaeter(viewer::closeInventory);
            default -> { }
        }
    }

    private void redraw() {
        // Only refresh while this menu is still the open inventory: a click can close it.
        if (viewer.getOpenInventory().getTopInventory().getHolder() == this) refresh();
    }
}
