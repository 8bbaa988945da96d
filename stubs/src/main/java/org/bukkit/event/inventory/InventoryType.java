/* Stand-in for the Spigot 1.21 API enum org.bukkit.event.inventory.InventoryType: only its nested kinds of slots. */
package org.bukkit.event.inventory;

public enum InventoryType {
    ;

    public enum SlotType {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR,
        OUTSIDE
    }
}
