/*
 * Draws the Pets tab and routes its clicks to PetService. draw() paints the layout frame from the
 * menu file, then overwrites the 'hatch' and 'pet' areas with live icons, recording in hatchAt and
 * petAt which slot shows which hatch slot or pet. onClick() reads those maps, so they only match
 * what was last drawn. Clicks in the player's own inventory go to insertEgg, and clicks on buttons
 * go to the pet service or to the layout's action names. Each change is followed by a repaint
 * while this menu is still open.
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

/**
 * The Pets tab: the hatch slots and the player's placed pets. Clicks in the player's own
 * inventory insert an egg.
 */
final class PetsMenu extends Menu {

    private final EggsPlugin plugin;
    private final SlotMenuFile file;

    /** Button slot to hatch-slot index - read during a click. */
    private final Map<Integer, Integer> hatchAt = new HashMap<>();

    /**
     * Button slot to the id of the placed pet shown there, so a click opens that pet even if the
     * placed list has shifted since drawing.
     */
    private final Map<Integer, UUID> petAt = new HashMap<>();

    PetsMenu(Player viewer, EggsPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.file = plugin.pets().petsFile();
    }

    @Override protected String title() {
        PetService pets = plugin.pets();
        // The title's placeholders are filled from the same hatch values the slots use.
        return Text.apply(file.title(), pets.hatchValues(viewer, pets.hatchView(viewer)));
    }

    @Override protected int rows() { return file.rows(); }

    @Override
    protected void draw() {
        PetService pets = plugin.pets();
        // One hatch view and one value map per draw, shared by the frame and every icon so they
        // agree.
        PetService.HatchView view = pets.hatchView(viewer);
        Map<String, String> values = pets.hatchValues(viewer, view);

        // Frame first, slot states over it.
        file.config().render(getInventory(), values, file.symbols());

        // Cleared each draw so the map holds exactly the slots painted now.
        hatchAt.clear();
        List<Integer> hatchSlots = file.slots("hatch");
        for (int i = 0; i < hatchSlots.size(); i++) {
            int slot = hatchSlots.get(i);
            // Layout slots outside the inventory size are skipped and get no mapping.
            if (slot >= 0 && slot < getInventory().getSize()) {
                getInventory().setItem(slot, pets.hatchIcon(file, i, view, values));
                hatchAt.put(slot, i);
            }
        }

        petAt.clear();
        List<PetRecord> placed = pets.placedOf(viewer.getUniqueId());
        List<Integer> petSlots = file.slots("pet");
        for (int i = 0; i < petSlots.size(); i++) {
            int slot = petSlots.get(i);
            if (slot >= 0 && slot < getInventory().getSize()) {
                // Pets fill the pet slots in list order; slots past the placed count show the
                // 'no-pet' decor, and pets past the slot count are not shown.
                if (i < placed.size()) {
                    getInventory().setItem(slot, pets.petListIcon(file, placed.get(i)));
                    petAt.put(slot, placed.get(i).id());
                } else {
                    getInventory().setItem(slot, pets.decorIcon(file, "no-pet", values));
                }
            }
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Null when the click lands outside the window.
        if (event.getClickedInventory() == null) {
            return;
        }
        ClickType click = event.getClick();
        // Only plain and shift left or right clicks act; number keys, drops, double clicks and
        // other click types are ignored.
        boolean left = click == ClickType.LEFT || click == ClickType.SHIFT_LEFT;
        boolean right = click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT;
        if (!left && !right) {
            return;
        }
        PetService pets = plugin.pets();

        if (!clickedTopInventory(event)) {
            // A click in the player's inventory passes that inventory's slot and whether shift was
            // held.
            pets.insertEgg(viewer, event.getSlot(), click.isShiftClick());
            redraw();
            return;
        }
        // Hatch slots are checked before pets and layout actions, so a slot in both areas acts as
        // a hatch slot.
        Integer hatchIndex = hatchAt.get(event.getSlot());
        if (hatchIndex != null) {
            pets.hatchSlotClicked(viewer, hatchIndex);
            redraw();
            return;
        }
        UUID petId = petAt.get(event.getSlot());
        if (petId != null) {
            // Opening the pet screen is passed to spaeter rather than done inside this click
            // handler.
            spaeter(() -> pets.openPet(viewer, petId));
            return;
        }
        // Any other slot falls back to the action the layout assigns it; unknown actions do
        // nothing.
        String action = file.config().actionAt(event.getSlot());
        if (action == null) {
            return;
        }
        switch (action) {
            case "buy" -> {
                pets.buyHatchSlot(viewer);
                redraw();
            }
            case "generator" -> spaeter(() -> plugin.openMenu(viewer));
            case "close" -> spaeter(viewer::closeInventory);
            default -> { }
        }
    }

    /** Repaints the menu if it is still the one open. */
    private void redraw() {
        // The action may have opened another menu or closed this one; a refresh then would repaint
        // an inventory nobody sees.
        if (viewer.getOpenInventory().getTopInventory().getHolder() == this) {
            refresh();
        }
    }
}
