/* Stand-in for the Spigot 1.21 API enum org.bukkit.event.inventory.InventoryAction: what a click would do to the items. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    PLACE_ALL,
    PLACE_ONE,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP,
    DROP_ONE_SLOT,
    UNKNOWN
}
