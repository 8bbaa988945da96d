/*
 * Tests Fit.fits, which decides whether a candidate stack fits into the given slots. An empty or
 * air slot takes up to one full stack, and a slot holding a similar stack takes only what it lacks
 * of the maximum.
 */
package net.beltaza.eggs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class FitTest {

    @TempDir
    Path dir;

    @BeforeEach
    void server() {
        // A fresh Host over the temp folder is created before each test and backs the item and
        // meta calls.
        new Host(dir.toFile());
    }

    private static ItemStack stack(Material material, int amount) {
        return new ItemStack(material, amount);
    }

    @Test
    void emptySlotsTakeAFullStackOfTheCandidate() {
        // 100 stone need two slots of 64, and the air stack counts as empty.
        assertTrue(Fit.fits(new ItemStack[] {null, stack(Material.AIR, 1)}, stack(Material.STONE, 100)));
        assertFalse(Fit.fits(new ItemStack[] {null}, stack(Material.STONE, 100)));
        // Eggs stack to 16, so 20 eggs need two empty slots.
        assertFalse(Fit.fits(new ItemStack[] {null}, stack(Material.EGG, 20)));
        assertTrue(Fit.fits(new ItemStack[] {null, null}, stack(Material.EGG, 20)));
    }

    @Test
    void onlySimilarStacksAreToppedUp() {
        // The free room is 14 + 4 = 18, below 20, and then 14 + 20 = 34.
        assertFalse(Fit.fits(new ItemStack[] {stack(Material.STONE, 50), stack(Material.STONE, 60)}, stack(Material.STONE, 20)));
        assertTrue(Fit.fits(new ItemStack[] {stack(Material.STONE, 50), stack(Material.STONE, 44)}, stack(Material.STONE, 20)));
        assertFalse(Fit.fits(new ItemStack[] {stack(Material.DIRT, 1)}, stack(Material.STONE, 1)));
        ItemStack named = stack(Material.STONE, 1);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("x");
        named.setItemMeta(meta);
        assertFalse(Fit.fits(new ItemStack[] {named}, stack(Material.STONE, 1)));
    }

    @Test
    void anOverfullStackLeavesNoNegativeRoom() {
        // The stack of 70 adds no room rather than -6, and the empty slot still takes all 64.
        assertTrue(Fit.fits(new ItemStack[] {stack(Material.STONE, 70), null}, stack(Material.STONE, 64)));
    }
}
