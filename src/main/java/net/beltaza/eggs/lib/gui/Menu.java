/*
 * An inventory menu for one viewer. A subclass names the title and rows, draws the items and
 * handles the clicks that MenuListener hands it; every click in it is cancelled before that. A
 * menu belongs to the plugin whose MenuListener was created last, which also gives the key that
 * marks menu icons as display only.
 */
package net.beltaza.eggs.lib.gui;

import net.beltaza.eggs.lib.platform.Scheduler;
import net.beltaza.eggs.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public abstract class Menu implements InventoryHolder {

    /** Set by the MenuListener of the plugin. */
    static volatile Plugin owner;
    static volatile NamespacedKey displayKey;

    protected final Player viewer;
    private final Plugin plugin;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
        this.plugin = owner;
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    /** Creates the inventory (rows x 9, coloured title), draws it and opens it for the viewer. */
    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws the open inventory again, and brings the open view's title up to date. */
    public void refresh() {
        if (inventory != null) {
            draw();
            InventoryView view = viewer.getOpenInventory();
            String title = Text.chat(title());
            if (view.getTopInventory() == inventory && !title.equals(view.getTitle())) {
                view.setTitle(title);
            }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public boolean isOwnedBy(Plugin plugin) {
        return this.plugin != null && this.plugin == plugin;
    }

    /** Whether the click landed in the menu rather than in the viewer's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return event.getRawSlot() >= 0 && event.getRawSlot() < event.getView().getTopInventory().getSize();
    }

    /**
     * Runs the action a tick later for the viewer: a menu switched or closed from inside a click
     * would otherwise act on the inventory the click still works on.
     */
    protected void spaeter(Runnable action) {
        Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, viewer, action), 1L);
    }

    /** Marks a menu icon; MenuListener removes a marked item found outside a menu of the plugin. */
    public static ItemStack displayOnly(ItemStack item) {
        NamespacedKey key = displayKey;
        ItemMeta meta = item.getItemMeta();
        if (key == null || meta == null) {
            return item;
        }
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    static boolean isDisplayOnly(ItemStack item) {
        NamespacedKey key = displayKey;
        if (key == null || item == null || !item.hasItemMeta()) {
            return false;
        }
        return item.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }
}
