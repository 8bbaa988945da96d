/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Creature: a mob that can pathfind. */
package org.bukkit.entity;

public interface Creature extends Mob {
}
