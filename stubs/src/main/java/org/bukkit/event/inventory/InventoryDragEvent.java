/* Stand-in for the Spigot 1.21 API class org.bukkit.event.inventory.InventoryDragEvent: the cursor's items are dragged over several slots. */
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    /** slots maps raw slots to the items they will hold. */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
    }
}
