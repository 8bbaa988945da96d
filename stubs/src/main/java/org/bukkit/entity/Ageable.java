/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Ageable: a creature with a baby form. */
package org.bukkit.entity;

public interface Ageable extends Creature {

    void setBaby();
}
