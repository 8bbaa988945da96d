/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Breedable: an ageable creature whose age can be locked. */
package org.bukkit.entity;

public interface Breedable extends Ageable {

    void setAgeLock(boolean lock);
}
