/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Monster: a hostile creature. */
package org.bukkit.entity;

public interface Monster extends Creature {
}
