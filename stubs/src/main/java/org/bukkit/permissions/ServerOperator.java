/* Stand-in for the Spigot 1.21 API interface org.bukkit.permissions.ServerOperator: the op flag. */
package org.bukkit.permissions;

public interface ServerOperator {

    boolean isOp();

    void setOp(boolean value);
}
