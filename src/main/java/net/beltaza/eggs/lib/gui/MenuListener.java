/*
 * Keeps the plugin's menus shut: while a menu of this plugin is open every click and drag is
 * cancelled, and clicks go to the menu's onClick with the "click" sound. A display-only icon found
 * outside a menu of this plugin is removed. Creating the listener makes the plugin the owner of
 * the menus opened from then on.
 */
package net.beltaza.eggs.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.eggs.lib.sound.Sounds;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

public final class MenuListener implements Listener {

    private static final Map<Plugin, Sounds> SOUNDS = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
        Menu.owner = plugin;
        Menu.displayKey = new NamespacedKey(plugin, "display-only");
    }

    public static void useSounds(Plugin plugin, Sounds sounds) {
        SOUNDS.put(plugin, sounds);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Menu menu = ours(event.getView().getTopInventory().getHolder());
        if (menu == null || !menu.clickedTopInventory(event)) {
            if (Menu.isDisplayOnly(event.getCurrentItem())) {
                event.setCancelled(true);
                event.setCurrentItem(null);
                return;
            }
        }
        if (menu == null) {
            return;
        }
        event.setCancelled(true);
        Sounds sounds = SOUNDS.get(plugin);
        if (sounds != null && event.getWhoClicked() instanceof Player player) {
            sounds.play(player, "click");
        }
        menu.onClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (ours(event.getView().getTopInventory().getHolder()) != null) {
            event.setCancelled(true);
        }
    }

    private Menu ours(InventoryHolder holder) {
        return holder instanceof Menu menu && menu.isOwnedBy(plugin) ? menu : null;
    }
}
