/* Stand-in for the Spigot 1.21 API class org.bukkit.event.world.ChunkUnloadEvent: a chunk is being unloaded. */
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkUnloadEvent extends ChunkEvent {

    public ChunkUnloadEvent(Chunk chunk) {
        super(chunk);
    }
}
