/* Stand-in for the Spigot 1.21 API interface org.bukkit.block.BlockState: a captured block, as BlockPlaceEvent carries the replaced one. */
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {

    Material getType();

    Block getBlock();
}
