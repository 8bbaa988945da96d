/* Stand-in for the Spigot 1.21 API interface org.bukkit.inventory.PlayerInventory: a player's 41 slots (0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand). */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    /** The held hotbar slot, 0-8. */
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
