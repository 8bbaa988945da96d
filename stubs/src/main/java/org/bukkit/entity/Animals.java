/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Animals: a breedable animal. */
package org.bukkit.entity;

public interface Animals extends Breedable {
}
