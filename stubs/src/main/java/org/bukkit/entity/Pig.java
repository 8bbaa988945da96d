/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Pig. */
package org.bukkit.entity;

public interface Pig extends Animals {
}
