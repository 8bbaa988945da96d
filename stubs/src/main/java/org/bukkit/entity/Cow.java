/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Cow. */
package org.bukkit.entity;

public interface Cow extends Animals {
}
