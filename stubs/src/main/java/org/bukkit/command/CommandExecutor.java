/* Stand-in for the Spigot 1.21 API interface org.bukkit.command.CommandExecutor: runs a command. */
package org.bukkit.command;

public interface CommandExecutor {

    /** False makes the command show its usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
