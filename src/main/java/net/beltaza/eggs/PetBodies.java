/*
 * Keeps one in-world body per placed pet: a mob frozen in place and not saved with its chunk, plus
 * an optional floating text label, tracked in a concurrent map keyed by pet id. ensure is the
 * entry point. On Folia it hands the work to the region that owns the pet's location; otherwise it
 * runs it right away. There sync either updates the label text or tears the body down and respawns
 * it through spawn. Every entity gets a scoreboard tag and its pet id in persistent data, so petOf
 * can recognise it and clearStrays and entitiesLoaded can remove copies that are not tracked.
 * Failed spawns pause further tries for each id, and each id is logged at most once.
 */
package net.beltaza.eggs;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.eggs.lib.platform.Scheduler;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.persistence.PersistentDataType;

/**
 * The pets visible in the world: the mob that stands there and, if wanted, its
 * {@link TextDisplay} label.
 *
 * <p>Both are real entities. They are never saved, and they carry a scoreboard
 * tag and their pet id, so that pet entities loaded with a chunk that belong
 * to no known body get removed.
 */
final class PetBodies {

    /** Marks every pet entity. */
    static final String TAG = "skeggs_pet";

    /** Nach einem fehlgeschlagenen Versuch so lange still bleiben. */
    private static final long RETRY_MILLIS = 30_000L;

    private final EggsPlugin plugin;
    /**
     * Key under which mob and label store their pet id as a string. spawn and setUp write it and
     * petOf reads it back.
     */
    private final NamespacedKey idKey;

    /** The living pets, by pet id. */
    private final Map<UUID, Body> bodies = new ConcurrentHashMap<>();

    /** Ids whose mob could not be spawned, and when that happened. */
    private final Map<UUID, Long> failedAt = new ConcurrentHashMap<>();

    /** Ids already reported in the server log. */
    private final Set<UUID> warned = ConcurrentHashMap.newKeySet();

    PetBodies(EggsPlugin plugin) {
        this.plugin = plugin;
        this.idKey = new NamespacedKey(plugin, "pet-body");
    }

    /** A living body and the spot it was spawned at. */
    private static final class Body {
        final LivingEntity mob;
        final TextDisplay label;
        final String type;
        /**
         * World uid and block coordinates as they were at spawn time. chunkUnloaded matches chunks
         * on these, not on where the mob currently is.
         */
        final UUID world;
        final int x;
        final int y;
        final int z;
        /**
         * Volatile because ensure reads it on the calling thread for its quick check, while sync
         * writes it on the thread that owns the region.
         */
        volatile String text;

        Body(LivingEntity mob, TextDisplay label, String type, UUID world, int x, int y, int z, String text) {
            this.mob = mob;
            this.label = label;
            this.type = type;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.text = text;
        }
    }

    // --------------------------------------------------------- spawning ---

    /**
     * Makes sure the pet stands where it should: spawns it if it is missing,
     * replaces it if the mob is gone or moved, and updates the label text.
     * On Folia the work runs on the region owning the location.
     *
     * @param record the pet as it is supposed to stand
     * @param type its type
     * @param world its world
     * @param text the label, or {@code null} for no hologram
     * @param force check fully even if nothing seems to have changed
     */
    void ensure(PetRecord record, PetType type, World world, String text, boolean force) {
        Body body = bodies.get(record.id());
        // The shortcut only applies on Folia, where sync costs a scheduled region task. It skips
        // the work when a body is known and the label already matches: no label wanted and none
        // present, or exactly the same text. It does not check that the mob is still valid, so a
        // body that has vanished is only replaced by a forced call or a change of text.
        boolean quick = Scheduler.folia() && !force && body != null
                && (text == null ? body.label == null : text.equals(body.text));
        if (quick) return; // nothing changed: no region task needed
        // The block centre is computed before scheduling, so the region task is bound to the pet's
        // own location.
        Location spot = spot(world, record);
        inRegion(spot, () -> sync(record, type, spot, text));
    }

    /** Runs on the thread owning the location. */
    private void sync(PetRecord record, PetType type, Location spot, String text) {
        World world = spot.getWorld();
        // The record is checked again against the spot because the pet may have moved between
        // scheduling and running; a moved pet is left to its own later call. Chunk coordinates are
        // block coordinates shifted right by 4: block x 37 gives chunk 2, and block x -1 gives
        // chunk -1.
        if (world == null
                || !record.standsAt(world.getUID(), spot.getBlockX(), spot.getBlockY(), spot.getBlockZ())
                || !world.isChunkLoaded(spot.getBlockX() >> 4, spot.getBlockZ() >> 4)) {
            return; // the chunk isn't loaded: nothing to maintain yet
        }

        Body body = bodies.get(record.id());
        if (body != null && healthy(body, type, spot, text != null)) {
            // healthy has already confirmed that a label exists whenever text is non-null, so a
            // changed text only rewrites the label and nothing is respawned.
            if (text != null && !text.equals(body.text)) {
                body.label.setText(text);
                body.text = text;
            }
            return;
        }

        if (body != null) {
            // The two-argument remove drops the entry only while it still maps to this exact body.
            // killHere is enough because this code already runs on the owning thread.
            bodies.remove(record.id(), body);
            killHere(body);
        }
        spawn(record, type, spot, text);
    }

    /** Is the known body still there, right and standing still? */
    private static boolean healthy(Body body, PetType type, Location spot, boolean wantsLabel) {
        // A mob that is no longer valid, a changed pet type id or a different entity type all
        // force a respawn.
        if (!body.mob.isValid() || !body.type.equals(type.id())
                || body.mob.getType() != type.entity()) {
            return false;
        }
        // Whether a label exists must match whether one is wanted; a label that exists but is
        // invalid also fails.
        if (wantsLabel != (body.label != null)
                || (body.label != null && !body.label.isValid())) {
            return false;
        }
        // Each axis is allowed 0.6 blocks from the block centre. A mob at x 10.9 for a spot at x
        // 10.5 is 0.4 off and passes; one at 11.2 is 0.7 off and gets respawned. Worlds are
        // compared by identity.
        Location at = body.mob.getLocation();
        return at.getWorld() == spot.getWorld()
                && Math.abs(at.getX() - spot.getX()) < 0.6
                && Math.abs(at.getY() - spot.getY()) < 0.6
                && Math.abs(at.getZ() - spot.getZ()) < 0.6;
    }

    /** Spawns the mob and its hologram and registers the body. */
    private void spawn(PetRecord record, PetType type, Location spot, String text) {
        UUID id = record.id();
        long now = System.currentTimeMillis();
        Long failedLast = failedAt.get(id);
        // With RETRY_MILLIS at 30000, a failure at time 100000 blocks new tries until 130000. The
        // entry is cleared on success and in despawn.
        if (failedLast != null && now - failedLast < RETRY_MILLIS) {
            return; // stay quiet for a while after a failed attempt
        }
        World world = spot.getWorld();
        // Runs before spawning, so an older mob or label carrying this id within 1.5 blocks
        // horizontally and 3 vertically is not left standing beside the new one.
        clearStrays(world, spot, id); // leftover bodies of this pet

        float yaw = record.yaw();
        Entity spawned;
        try {
            // The pet type's entity class is spawned, and setUp runs in the spawn callback with
            // the id and a copy of the yaw.
            spawned = world.spawn(spot, type.entity().getEntityClass(), e -> setUp(e, id, type, yaw));
        } catch (RuntimeException e) {
            spawned = null; // another plugin or the world cancelled the spawn
            warnOnce(id, "could not be shown as " + type.entity() + ": " + e.getMessage());
        }
        // A result that is not a living entity, or not valid, counts as a failure. A valid but
        // non-living entity is removed so it does not stay in the world untracked.
        if (!(spawned instanceof LivingEntity mob) || !spawned.isValid()) {
            if (spawned != null && spawned.isValid()) spawned.remove();
            // Records the time that starts the retry pause checked above.
            failedAt.put(id, now);
            warnOnce(id, "of " + record.ownerName() + " could not be shown as " + type.entity()
                    + " at " + spot.getWorld().getName() + " "
                    + spot.getBlockX() + " " + spot.getBlockY() + " " + spot.getBlockZ()
                    + " - another plugin or the difficulty refused the mob. It keeps working.");
            return;
        }
        failedAt.remove(id);

        // The hologram floats above the mob's head.
        TextDisplay label = null;
        if (text != null) {
            // The label's height is the spot's y plus the mob's height plus the configured
            // hologram offset. For example, spot y 64, mob height 0.7 and offset 0.3 put it at y
            // 65.
            Location at = spot.clone().add(0, mob.getHeight() + plugin.pets().hologramHeight(), 0);
            try {
                label = world.spawn(at, TextDisplay.class, display -> {
                    // The label is marked like the mob: not persistent, tagged and carrying the
                    // id, so petOf, clearStrays and entitiesLoaded treat it the same way.
                    display.setPersistent(false);
                    display.addScoreboardTag(TAG);
                    display.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id.toString());
                    display.setText(text);
                    display.setBillboard(Display.Billboard.CENTER);
                    display.setSeeThrough(false);
                    display.setDefaultBackground(false);
                    // Fully transparent ARGB background with the default background turned off, so
                    // only the text shows.
                    display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
                    display.setAlignment(TextDisplay.TextAlignment.CENTER);
                    display.setLineWidth(300);
                });
            } catch (RuntimeException e) {
                label = null; // the pet stands without its label rather than not at all
                warnOnce(id, "got no hologram: " + e.getMessage());
            }
        }

        // Registered only after the mob has spawned successfully, so the map never holds a body
        // without a living mob. put replaces any body stored earlier under this id.
        bodies.put(id, new Body(
                mob,
                label,
                type.id(),
                world.getUID(),
                spot.getBlockX(),
                spot.getBlockY(),
                spot.getBlockZ(),
                text));
    }

    /** Prepares a freshly spawned mob before it enters the world. */
    private void setUp(Entity entity, UUID id, PetType type, float yaw) {
        entity.setPersistent(false); // never saved with the chunk
        entity.addScoreboardTag(TAG);
        entity.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id.toString());

        // Invulnerable, silent and without gravity, so the mob stays at the spot that healthy
        // measures against.
        entity.setInvulnerable(true);
        entity.setSilent(true);
        entity.setGravity(false);
        entity.setCustomNameVisible(false);
        entity.setRotation(yaw, 0.0f);

        if (entity instanceof LivingEntity living) {
            // Together with setRemoveWhenFarAway(false), this keeps the mob from wandering off or
            // despawning while its chunk is loaded.
            living.setAI(false); // stands where it was placed
            living.setRemoveWhenFarAway(false);
            living.setCollidable(false);
            living.setCanPickupItems(false);
            EntityEquipment equipment = living.getEquipment();
            if (equipment != null) equipment.clear(); // mobs may spawn with equipment
        }
        // The baby form is applied only to ageable mobs; the age lock on breedable ones keeps them
        // from growing up.
        if (type.baby()) {
            if (entity instanceof Ageable ageing) {
                ageing.setBaby();
                if (entity instanceof Breedable breeding) breeding.setAgeLock(true);
            }
        }
    }

    /** Removes nearby mobs and holograms that belong to this pet. */
    private void clearStrays(World world, Location spot, UUID id) {
        for (Entity near : world.getNearbyEntities(spot, 1.5, 3.0, 1.5)) {
            UUID petId = petOf(near);
            // Only entities carrying exactly this pet id are removed; other pets and untagged
            // entities nearby stay.
            if (id.equals(petId)) near.remove();
        }
    }

    // ------------------------------------------------------- taking down ---

    /** Takes a pet body and its hologram from the world. */
    void despawn(UUID id) {
        Body body = bodies.remove(id);
        // The pause entry is cleared even when no body exists, so a later ensure tries again at
        // once.
        failedAt.remove(id);
        if (body == null) return;
        // killThere is used because the caller may not own the region the entities stand in.
        killThere(body);
    }

    /** Removes a body on the thread owning each of its entities. */
    private void killThere(Body body) {
        // Mob and label can sit in different regions, so each gets its own task on the entity's
        // scheduler, with the validity check inside the task. A failure to schedule one does not
        // stop the other.
        for (Entity entity : new Entity[]{body.mob, body.label}) {
            if (entity == null) continue;
            try {
                Scheduler.atEntity(plugin, entity, () -> {
                    if (entity.isValid()) entity.remove();
                });
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Removes a body directly on the current thread. */
    private static void killHere(Body body) {
        if (body.mob.isValid()) body.mob.remove();
        if (body.label != null && body.label.isValid()) body.label.remove();
    }

    /** Removes all pet bodies. */
    void despawnAll() {
        // Scheduling per region is only used while the plugin is enabled, because a disabled
        // plugin cannot schedule tasks. During shutdown the entities are removed directly.
        boolean regional = Scheduler.folia() && plugin.isEnabled();
        for (Body body : bodies.values()) {
            if (regional) {
                killThere(body);
            } else {
                try {
                    killHere(body);
                } catch (RuntimeException ignored) {
                }
            }
        }
        // The maps are cleared after the loop; warned keeps its ids, so problems are not reported
        // again.
        bodies.clear();
        failedAt.clear();
    }

    // ---------------------------------------------------- chunk loading ---

    /**
     * Removes loaded pet entities that belong to no known body. Entities
     * without our tag are left alone.
     */
    void entitiesLoaded(Iterable<Entity> entities) {
        for (Entity entity : entities) {
            UUID id = petOf(entity);
            if (id == null) continue;
            Body body = bodies.get(id);
            // The check is by identity. Only the exact tracked mob or label survives, and any
            // other entity carrying the same id is removed.
            if (body != null && (body.mob == entity || body.label == entity)) continue;
            entity.remove();
        }
    }

    /** Forgets the bodies standing in an unloading chunk. */
    void chunkUnloaded(UUID world, int chunkX, int chunkZ) {
        // Only forgets the body. The entities are not persistent, so they are not saved with the
        // chunk, and the next ensure after a reload spawns a new body. Matching uses the spawn
        // block: x 37 and z -20 fall in chunk 2, -2.
        bodies.entrySet().removeIf(entry -> {
            Body body = entry.getValue();
            if (!body.world.equals(world)) return false;
            return (body.x >> 4) == chunkX && (body.z >> 4) == chunkZ;
        });
    }

    // ------------------------------------------------------- recognition ---

    /** Is this entity one of our pets? */
    boolean isPet(Entity entity) {
        // Checks the tag only, so it is also true for labels and for tagged entities whose id
        // cannot be read.
        return entity != null && entity.getScoreboardTags().contains(TAG);
    }

    /** What pet id does this entity carry, or {@code null}. */
    UUID petOf(Entity entity) {
        if (entity == null || !entity.getScoreboardTags().contains(TAG)) return null;
        // Returns null when the tag is there but the id is missing or not a UUID string.
        // clearStrays and entitiesLoaded then leave such an entity alone.
        String raw = entity.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
        try {
            return raw == null ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    // ------------------------------------------------------------ helpers ---

    /** The middle of the pet's block, facing its yaw. */
    static Location spot(World world, PetRecord record) {
        // Adds 0.5 to x and z to reach the block centre, keeps y at the block's floor and sets
        // pitch 0. For example, block 10, 64, -3 gives 10.5, 64, -2.5.
        return new Location(world, record.x() + 0.5, record.y(), record.z() + 0.5, record.yaw(), 0.0f);
    }

    /** Runs something on the region of the location on Folia, otherwise here. */
    private void inRegion(Location location, Runnable action) {
        if (Scheduler.folia()) {
            Scheduler.atLocation(plugin, location, action);
        } else {
            action.run();
        }
    }

    /** Reports a problem only once per pet. */
    private void warnOnce(UUID id, String message) {
        // Set.add is false for an id already seen, so only the first problem of each pet is
        // logged, even when later messages differ.
        if (warned.add(id)) plugin.getLogger().warning("Pet " + id + " " + message);
    }
}
