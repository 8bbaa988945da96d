/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Wolf. */
package org.bukkit.entity;

public interface Wolf extends Animals {
}
