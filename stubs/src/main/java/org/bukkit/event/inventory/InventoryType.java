/* Stand-in for the Spigot 1.21 API enum org.bukkit.event.inventory.InventoryType: kinds of inventories and, nested, kinds of slots. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    PLAYER,
    CRAFTING;

    public enum SlotType {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR,
        OUTSIDE,
        FUEL
    }
}
