/*
 * Closes the menus that online players have open, chosen by their inventory holder.
 */
package net.beltaza.eggs.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import net.beltaza.eggs.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

public final class Menus {

    private Menus() {
    }

    /**
     * Closes the view of every online player whose top inventory holder matches; on the player's
     * scheduler while the plugin is enabled, directly while it is being disabled.
     */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            Runnable close = () -> {
                if (which.test(player.getOpenInventory().getTopInventory().getHolder())) {
                    player.closeInventory();
                }
            };
            if (plugin.isEnabled()) {
                Scheduler.atEntity(plugin, player, close);
            } else {
                close.run();
            }
        }
    }
}
