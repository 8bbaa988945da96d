/* Stand-in for the Spigot 1.21 API enum org.bukkit.event.inventory.InventoryAction: what a click would do to the items. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP
}
