/*
 * Stand-in for the Spigot 1.21 API interface org.bukkit.inventory.InventoryView: what a player has
 * open, the top inventory above the player's own. Raw slots count the top inventory first, then
 * the player's storage and hotbar.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    void setTitle(String title);

    /** The inventory that a raw slot belongs to, or null for a slot outside both. */
    Inventory getInventory(int rawSlot);

    /** The raw slot as a slot of its own inventory. */
    int convertSlot(int rawSlot);

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    ItemStack getCursor();

    void setCursor(ItemStack item);

    void close();
}
