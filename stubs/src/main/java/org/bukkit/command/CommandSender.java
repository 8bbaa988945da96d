/* Stand-in for the Spigot 1.21 API interface org.bukkit.command.CommandSender: whoever runs a command (player or console). */
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {

    void sendMessage(String message);

    String getName();
}
