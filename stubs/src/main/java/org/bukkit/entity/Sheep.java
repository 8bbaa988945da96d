/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Sheep. */
package org.bukkit.entity;

public interface Sheep extends Animals {
}
