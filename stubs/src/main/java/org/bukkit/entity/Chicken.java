/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Chicken. */
package org.bukkit.entity;

public interface Chicken extends Animals {
}
