/* Stand-in for the Spigot 1.21 API interface org.bukkit.command.ConsoleCommandSender: the server console as a sender. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
