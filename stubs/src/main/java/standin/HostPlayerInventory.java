/*
 * Stand-in server: a player's 41-slot PlayerInventory (0-8 hotbar, 9-35 storage, 36-39 armour,
 * 40 off hand) with the held hotbar slot.
 */
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Narrows addItem and getStorageContents to slots 0-35 and reads an empty hand as a new air stack
 * rather than null.
 */
final class HostPlayerInventory extends HostInventory implements PlayerInventory {

    static final int OFF_HAND = 40;

    private final HostPlayer player;
    private int held;

    HostPlayerInventory(HostPlayer player) {
        super(player, 41, "Inventory");
        this.player = player;
    }

    @Override
    int storageSize() {
        return 36;
    }

    /** An empty hand holds air. */
    @Override
    public ItemStack getItemInMainHand() {
        ItemStack stack = getItem(held);
        return stack == null ? new ItemStack(Material.AIR, 0) : stack;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack stack = getItem(OFF_HAND);
        return stack == null ? new ItemStack(Material.AIR, 0) : stack;
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        held = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return player;
    }
}
