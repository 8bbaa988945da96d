/* Stand-in for the Spigot 1.21 API enum org.bukkit.inventory.EquipmentSlot: the hand (and other slots) an action comes from. */
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
