/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.PigZombie: the zombified piglin a zapped pig turns into. */
package org.bukkit.entity;

public interface PigZombie extends Zombie {
}
