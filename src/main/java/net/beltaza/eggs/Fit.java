/*
 * Counts whether a whole item stack could go into a slot array, without changing any slot.
 */
package net.beltaza.eggs;

import org.bukkit.inventory.ItemStack;

/** Stack-fit arithmetic against a slot array. */
final class Fit {

    private Fit() {}

    /** Does the whole stack fit into these slots together, filling partial slots and empty ones alike? */
    static boolean fits(ItemStack[] slots, ItemStack candidate) {
        int left = candidate.getAmount();
        int cap = Math.max(1, candidate.getMaxStackSize());
        for (ItemStack slot : slots) {
            if (left <= 0) break;
            if (slot == null || slot.getType().isAir()) {
                left -= cap;
            } else if (slot.isSimilar(candidate)) {
                // Traced: a candidate of 20 with cap 64 against similar stacks of 50 and 60 leaves
                // 20-14=6, then 6-4=2, so it does not fit.
                left -= Math.max(0, Math.min(cap, slot.getMaxStackSize()) - slot.getAmount());
            }
        }
        return left <= 0;
    }
}
