/* Stand-in for the Spigot 1.21 API interface org.bukkit.event.Listener: marks a class holding @EventHandler methods. */
package org.bukkit.event;

public interface Listener {
}
