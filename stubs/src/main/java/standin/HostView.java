/*
 * Stand-in server: an InventoryView, what a player has open: the top inventory (a menu, or the
 * player's own crafting grid when nothing is open) above the player's inventory. Raw slots count
 * the top first; below a menu come storage slots 9-35 and then the hotbar 0-8, as in a chest view;
 * below the crafting grid (raw 0-4) come the armour (5-8), storage (9-35), hotbar (36-44) and off
 * hand (45), as in the player's own view.
 */
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class HostView implements InventoryView {

    private final HostPlayer player;
    private final HostInventory top;
    /** True for the player's own view, with the crafting grid on top. */
    final boolean own;
    private ItemStack cursor;
    private String title;

    HostView(HostPlayer player, HostInventory top, boolean own) {
        this.player = player;
        this.top = top;
        this.own = own;
        this.title = top.title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** Shows the new title, as the server sends the window again with it. */
    @Override
    public void setTitle(String title) {
        this.title = title;
        player.server.out().print("[" + player.getName() + " view] title: " + title);
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) {
            return null;
        }
        if (rawSlot < top.getSize()) {
            return top;
        }
        return rawSlot < (own ? 46 : top.getSize() + 36) ? getBottomInventory() : null;
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        if (own) {
            if (rawSlot <= 8) {
                return 39 - (rawSlot - 5);
            }
            if (rawSlot <= 35) {
                return rawSlot;
            }
            return rawSlot <= 44 ? rawSlot - 36 : HostPlayerInventory.OFF_HAND;
        }
        int below = rawSlot - top.getSize();
        return below < 27 ? below + 9 : below - 27;
    }

    /** The raw slot of a slot of the player's inventory, or -1 when this view does not show it. */
    int rawSlotOf(int slot) {
        if (own) {
            if (slot <= 8) {
                return slot + 36;
            }
            if (slot <= 35) {
                return slot;
            }
            return slot <= 39 ? 5 + (39 - slot) : slot == HostPlayerInventory.OFF_HAND ? 45 : -1;
        }
        if (slot <= 8) {
            return top.getSize() + 27 + slot;
        }
        return slot <= 35 ? top.getSize() + slot - 9 : -1;
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? cursor : inventory.getItem(convertSlot(slot));
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        }
    }

    @Override
    public ItemStack getCursor() {
        return cursor;
    }

    @Override
    public void setCursor(ItemStack item) {
        cursor = item;
    }

    @Override
    public void close() {
        player.closeInventory();
    }
}
