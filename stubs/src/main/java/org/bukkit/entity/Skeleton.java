/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Skeleton. */
package org.bukkit.entity;

public interface Skeleton extends Monster {
}
