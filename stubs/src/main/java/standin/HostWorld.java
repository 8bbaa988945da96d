/*
 * Stand-in server: the one World. Blocks are a flat floor (grass at y=64, dirt below, air above)
 * plus whatever was set; chunks are loaded unless unloaded by the console; entities are spawned
 * with their consumer run before they enter the world. An unloaded chunk keeps its entities out of
 * the world until it loads again, then they come back with an EntitiesLoadEvent.
 */
package standin;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;

final class HostWorld implements World {

    static final int FLOOR = 64;

    private final HostServer server;
    private final String name;
    /** Stable across runs, as a real world keeps its uid in its folder. */
    private final UUID uid;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    /** Unloaded chunks and the entities they keep. */
    private final Map<List<Integer>, List<Entity>> unloaded = new HashMap<>();

    HostWorld(HostServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new HostBlock(x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        synchronized (unloaded) {
            return !unloaded.containsKey(List.of(x, z));
        }
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                near.add(entity);
            }
        }
        return near;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        T entity = create(location, clazz);
        if (function != null) {
            function.accept(entity);
        }
        add(entity);
        return entity;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        HostEntity.Dropped dropped = new HostEntity.Dropped(server, location, item);
        add(dropped);
        server.out().print("[world] dropped " + Commands.item(item) + " at " + Commands.place(location));
        return dropped;
    }

    /** A new entity of that kind, not yet in the world. */
    <T extends Entity> T create(Location location, Class<T> clazz) {
        EntityType type = HostEntity.typeOf(clazz);
        Location at = location.clone();
        at.setWorld(this);
        HostEntity body;
        if (clazz == TextDisplay.class) {
            body = new HostEntity.Text(server, at);
        } else if (LivingEntity.class.isAssignableFrom(clazz) && type != EntityType.PLAYER) {
            body = new HostEntity.Mob(server, type, at);
        } else if (type == EntityType.ITEM || type == EntityType.PLAYER) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        } else {
            body = new HostEntity(server, type, at);
        }
        if (!clazz.isInstance(body)) {
            body.self = (Entity) Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] {clazz},
                    new HostEntity.Kind(body));
        }
        return clazz.cast(body.self);
    }

    void add(Entity entity) {
        body(entity).valid = true;
        entities.add(entity);
    }

    void removeEntity(Entity entity) {
        entities.remove(entity);
        synchronized (unloaded) {
            unloaded.values().forEach(kept -> kept.remove(entity));
        }
    }

    /** The host's object behind an entity of this world (itself, or the one behind its proxy). */
    static HostEntity body(Entity entity) {
        if (entity instanceof HostEntity host) {
            return host;
        }
        return ((HostEntity.Kind) Proxy.getInvocationHandler(entity)).body();
    }

    List<Entity> entities() {
        return List.copyOf(entities);
    }

    Entity entity(int id) {
        for (Entity entity : entities) {
            if (body(entity).id == id) {
                return entity;
            }
        }
        return null;
    }

    /** Unloads a chunk: the event first, then its entities leave the world and wait for the load. */
    int unload(int x, int z) {
        if (!isChunkLoaded(x, z)) {
            return -1;
        }
        HostChunk chunk = new HostChunk(x, z);
        server.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        List<Entity> kept = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z && !(entity instanceof HostPlayer)) {
                kept.add(entity);
            }
        }
        // The entities leave with no EntitiesUnloadEvent, unlike Bukkit, which fires one for a
        // chunk's entities as they unload.
        entities.removeAll(kept);
        kept.forEach(entity -> body(entity).valid = false);
        synchronized (unloaded) {
            unloaded.put(List.of(x, z), kept);
        }
        return kept.size();
    }

    /** Loads a chunk again: its entities come back, then the EntitiesLoadEvent. */
    int load(int x, int z) {
        List<Entity> kept;
        synchronized (unloaded) {
            kept = unloaded.remove(List.of(x, z));
        }
        if (kept == null) {
            return -1;
        }
        kept.forEach(this::add);
        server.getPluginManager().callEvent(new EntitiesLoadEvent(new HostChunk(x, z), new ArrayList<>(kept)));
        return kept.size();
    }

    /** A chunk of this world. */
    final class HostChunk implements Chunk {
        private final int x;
        private final int z;

        HostChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return HostWorld.this;
        }
    }

    /** A block of this world, by its coordinates. */
    final class HostBlock implements Block, BlockState {
        private final int x;
        private final int y;
        private final int z;
        /** Set for a captured state: the type then. */
        private final Material captured;

        HostBlock(int x, int y, int z) {
            this(x, y, z, null);
        }

        private HostBlock(int x, int y, int z, Material captured) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.captured = captured;
        }

        @Override
        public Material getType() {
            if (captured != null) {
                return captured;
            }
            Material set = blocks.get(List.of(x, y, z));
            if (set != null) {
                return set;
            }
            return y > FLOOR ? Material.AIR : y == FLOOR ? Material.GRASS_BLOCK : Material.DIRT;
        }

        @Override
        public void setType(Material type) {
            // Stores the type with no physics update, unlike Bukkit's setType, which applies
            // physics by default.
            blocks.put(List.of(x, y, z), type);
        }

        /** The block as it is now, kept for a BlockPlaceEvent. */
        BlockState state() {
            return new HostBlock(x, y, z, getType());
        }

        @Override
        public Block getBlock() {
            return new HostBlock(x, y, z);
        }

        @Override
        public World getWorld() {
            return HostWorld.this;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Location getLocation() {
            return new Location(HostWorld.this, x, y, z);
        }

        @Override
        public Block getRelative(BlockFace face) {
            return new HostBlock(x + face.getModX(), y + face.getModY(), z + face.getModZ());
        }

        @Override
        public boolean isPassable() {
            // Goes by Material.isSolid, unlike Bukkit, which checks whether the block has a
            // collision shape.
            return !getType().isSolid();
        }

        @Override
        public boolean isLiquid() {
            return getType() == Material.WATER || getType() == Material.LAVA;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof HostBlock other && other.getWorld() == getWorld() && x == other.x && y == other.y
                    && z == other.z && captured == other.captured;
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y, z);
        }

        @Override
        public String toString() {
            return "Block{" + getType() + " " + x + " " + y + " " + z + "}";
        }
    }
}
