/* Stand-in for the Spigot 1.21 API interface org.bukkit.World: blocks, chunks and entities of one world; the host implements it. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    UUID getUID();

    String getName();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    boolean isChunkLoaded(int x, int z);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) throws IllegalArgumentException;

    Item dropItemNaturally(Location location, ItemStack item);
}
