/* Stand-in for the Spigot 1.21 API interface org.bukkit.block.data.BlockData: the data of a block, as EntityChangeBlockEvent carries the new one. */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {

    Material getMaterial();
}
