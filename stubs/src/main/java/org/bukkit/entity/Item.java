/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Item: an item stack lying in the world. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    ItemStack getItemStack();
}
