/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Zombie. */
package org.bukkit.entity;

public interface Zombie extends Monster, Ageable {
}
