/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Mob: a living entity driven by AI. */
package org.bukkit.entity;

public interface Mob extends LivingEntity {
}
