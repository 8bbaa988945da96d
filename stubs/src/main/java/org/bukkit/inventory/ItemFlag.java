/* Stand-in for the Spigot 1.21 API enum org.bukkit.inventory.ItemFlag: tooltip parts an item hides; only those the plugin sets. */
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES,
    HIDE_ADDITIONAL_TOOLTIP
}
