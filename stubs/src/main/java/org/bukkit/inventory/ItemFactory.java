/* Stand-in for the Spigot 1.21 API interface org.bukkit.inventory.ItemFactory: makes item meta; the host implements it. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {

    /** A fresh, empty meta for the material, or null for air. */
    ItemMeta getItemMeta(Material material);
}
