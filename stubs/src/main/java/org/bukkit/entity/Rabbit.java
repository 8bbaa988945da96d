/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Rabbit. */
package org.bukkit.entity;

public interface Rabbit extends Animals {
}
