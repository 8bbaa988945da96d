/* Stand-in for the Spigot 1.21 API class org.bukkit.enchantments.Enchantment: an enchantment known by its key; only the constants the plugin uses. */
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public abstract class Enchantment {

    public static final Enchantment UNBREAKING = new Vanilla("unbreaking", 3);

    public abstract int getMaxLevel();

    /** A vanilla enchantment of the stand-in. */
    private static final class Vanilla extends Enchantment {

        private final NamespacedKey key;
        private final int maxLevel;

        Vanilla(String key, int maxLevel) {
            this.key = NamespacedKey.minecraft(key);
            this.maxLevel = maxLevel;
        }

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }

        @Override
        public String toString() {
            return "Enchantment[" + key + "]";
        }
    }
}
