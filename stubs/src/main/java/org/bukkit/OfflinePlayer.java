/* Stand-in for the Spigot 1.21 API interface org.bukkit.OfflinePlayer: a player known by UUID, online or not. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {

    boolean isOnline();

    String getName();

    UUID getUniqueId();

    /** The online player, or null. */
    Player getPlayer();
}
