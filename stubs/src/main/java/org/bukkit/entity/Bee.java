/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Bee. */
package org.bukkit.entity;

public interface Bee extends Animals {
}
