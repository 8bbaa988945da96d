/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Creeper. */
package org.bukkit.entity;

public interface Creeper extends Monster {
}
