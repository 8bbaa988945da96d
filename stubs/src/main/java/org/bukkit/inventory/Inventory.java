/* Stand-in for the Spigot 1.21 API interface org.bukkit.inventory.Inventory: numbered item slots with a holder; the host implements it. */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    /** The item in the slot, or null when it is empty. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /**
     * Adds the items, filling similar stacks first and then empty slots; what did not fit is
     * returned, keyed by the argument's index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    ItemStack[] getContents();

    /** The slots that hold ordinary items (for a player without armour and off hand). */
    ItemStack[] getStorageContents();

    void clear();

    InventoryHolder getHolder();
}
