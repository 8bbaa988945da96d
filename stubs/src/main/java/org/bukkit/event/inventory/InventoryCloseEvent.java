/* Stand-in for the Spigot 1.21 API class org.bukkit.event.inventory.InventoryCloseEvent: a player closes a view. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {

    public InventoryCloseEvent(InventoryView transaction) {
        super(transaction);
    }
}
