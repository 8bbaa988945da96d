/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.LightningStrike: the bolt of a PigZapEvent. */
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
