/* Stand-in for the Spigot 1.21 API interface org.bukkit.block.Block: one block of a world; the host implements it. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {

    Material getType();

    void setType(Material type);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Block getRelative(BlockFace face);

    /** Whether an entity can move through it: air, liquids, small plants. */
    boolean isPassable();

    boolean isLiquid();
}
