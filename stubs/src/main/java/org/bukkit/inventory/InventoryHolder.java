/* Stand-in for the Spigot 1.21 API interface org.bukkit.inventory.InventoryHolder: whatever owns an inventory (a menu, a player, a chest). */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
