/* Stand-in for the Spigot 1.21 API interface org.bukkit.inventory.EntityEquipment: what a mob holds and wears. */
package org.bukkit.inventory;

public interface EntityEquipment {

    void clear();
}
