/* Stand-in for the Spigot 1.21 API interface org.bukkit.Chunk: a 16x16 column of a world; the host implements it. */
package org.bukkit;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();
}
