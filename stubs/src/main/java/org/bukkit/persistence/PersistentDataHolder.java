/* Stand-in for the Spigot 1.21 API interface org.bukkit.persistence.PersistentDataHolder: anything with a PersistentDataContainer. */
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
