/* Stand-in for the Spigot 1.21 API interface org.bukkit.command.TabCompleter: completes a command's arguments. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /** The completions for the last argument, or null for the default (player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
