/* Stand-in for the Spigot 1.21 API interface org.bukkit.permissions.Permissible: permission checks of a sender. */
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {

    /** Whether the node is set for this object itself, not merely defaulted. */
    boolean isPermissionSet(String name);

    boolean hasPermission(String name);
}
