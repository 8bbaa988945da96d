/*
 * Inventory menu for one pet, laid out from the pet menu file. draw renders the configured layout,
 * fills the info slots and maps the pet's storage entries to the storage slots in order,
 * remembering in materialAt which material each slot shows. onClick sends left and right clicks in
 * the player's own inventory to feeding, clicks on storage slots to taking items out, and other
 * slots to the actions named in the file; after a change the menu redraws itself while it is still
 * open.
 */
package net.beltaza.eggs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.eggs.lib.gui.Menu;
import net.beltaza.eggs.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

/** The menu of a single pet, built from the pet menu file. */
final class PetMenu extends Menu {

    private final SlotMenuFile file;
    private final EggsPlugin plugin;
    private final UUID petId;

    /** Which storage material sits in which slot. */
    private final Map<Integer, String> materialAt = new HashMap<>();

    PetMenu(Player viewer, EggsPlugin plugin, UUID petId) {
        super(viewer);
        this.plugin = plugin;
        this.petId = petId;
        this.file = plugin.pets().petFile();
    }

    @Override
    protected String title() {
        PetService pets = plugin.pets();
        // Title placeholders are filled from the pet's current values; the pet passed in may be
        // null if the id no longer resolves.
        return Text.apply(file.title(), pets.petValues(pets.pet(petId), plugin.now()));
    }

    @Override
    protected int rows() {
        return file.rows();
    }

    @Override
    protected void draw() {
        PetService pets = plugin.pets();
        PetRecord pet = pets.pet(petId);
        // A pet that isn't placed is drawn as missing.
        if (pet != null && !pet.placed()) pet = null;
        Map<String, String> values = pets.petValues(pet, plugin.now());

        file.config().render(getInventory(), values, file.symbols());

        // Slots outside the inventory size are skipped, so a file that asks for more rows than the
        // menu has does not throw.
        for (int slot : file.slots("info")) {
            if (slot < 0 || slot >= getInventory().getSize()) continue;
            getInventory().setItem(slot, pets.petInfoIcon(file, pet, values));
        }

        materialAt.clear();
        // Storage entries are paired with storage slots by position. Entries beyond the last slot
        // are not shown, and the remaining slots get the "empty" icon.
        List<Map.Entry<String, Integer>> storage = pet == null ? List.of() : List.copyOf(pet.storageCopy().entrySet());
        List<Integer> slots = file.slots("storage");
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            if (slot < 0 || slot >= getInventory().getSize()) continue;
            if (i < storage.size()) {
                Map.Entry<String, Integer> entry = storage.get(i);
                getInventory()
                    .setItem(slot, pets.storageIcon(file, entry.getKey(), entry.getValue(), values));
                materialAt.put(slot, entry.getKey());
            } else {
                getInventory().setItem(slot, pets.decorIcon(file, "empty", values));
            }
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (event.getClickedInventory() == null) return;
        ClickType click = event.getClick();
        boolean left = click == ClickType.LEFT || click == ClickType.SHIFT_LEFT;
        boolean right = click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT;
        if (!left && !right) return;

        PetService pets = plugin.pets();
        if (!clickedTopInventory(event)) {
            // A click in the player's inventory feeds from that slot; shift feeds more than a
            // single click.
            pets.feed(viewer, petId, event.getSlot(), click.isShiftClick());
            redraw();
            return;
        }

        String material = materialAt.get(event.getSlot());
        // Storage slots take priority over configured actions at the same slot.
        if (material != null) {
            pets.take(viewer, petId, material, click.isShiftClick());
            redraw();
            return;
        }

        String action = file.config().actionAt(event.getSlot());
        if (action == null) return;
        switch (action) {
            case "collect" -> {
                pets.collectAll(viewer, petId);
                redraw();
            }
            case "pickup" -> {
                // Closes after a successful pickup; otherwise the menu is redrawn to show the
                // result.
                if (pets.pickUp(viewer, petId)) spaeter(viewer::closeInventory);
                else redraw();
            }
            case "back" -> spaeter(() -> pets.openMenu(viewer));
            case "close" -> spaeter(viewer::closeInventory);
            default -> {}
        }
    }

    private void redraw() {
        // Only refreshes while this menu is still the top inventory, so a view already closed or
        // replaced is left untouched.
        if (viewer.getOpenInventory().getTopInventory().getHolder() == this) refresh();
    }
}
