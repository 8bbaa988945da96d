/*
 * Stand-in server: an entity of the world (org.bukkit.entity.Entity) with its place, scoreboard
 * tags, persistent data and flags. Subclasses add the living entity, the text display, the dropped
 * item and the player. A kind the host has no class for (Chicken, Pig, ...) is a proxy of that
 * interface whose calls go to one of these objects (see HostWorld.create).
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

class HostEntity implements Entity {

    final HostServer server;
    final int id;
    final EntityType type;
    private final UUID uuid;
    Location location;
    /** What the world holds and hands out: this object, or the proxy of a kind the host has no class for. */
    Entity self = this;
    volatile boolean valid;
    boolean persistent = true;
    boolean invulnerable;
    boolean silent;
    boolean gravity = true;
    boolean customNameVisible;
    private final Set<String> tags = new LinkedHashSet<>();
    private final HostData data = new HostData();

    HostEntity(HostServer server, EntityType type, Location location, UUID uuid) {
        this.server = server;
        this.id = server.nextEntityId();
        this.type = type;
        this.location = location.clone();
        this.uuid = uuid;
    }

    HostEntity(HostServer server, EntityType type, Location location) {
        this(server, type, location, UUID.randomUUID());
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    /** Rough heights of the vanilla mobs. */
    @Override
    public double getHeight() {
        // Unlisted types give 0.0 here, whereas a server reports each entity's actual bounding-box
        // height.
        return switch (type) {
            case CHICKEN -> 0.7;
            case BEE -> 0.6;
            case RABBIT -> 0.5;
            case PIG, WOLF -> 0.9;
            case SHEEP -> 1.3;
            case COW -> 1.4;
            case CREEPER -> 1.7;
            case PLAYER -> 1.8;
            case ZOMBIE, ZOMBIFIED_PIGLIN, SKELETON -> 1.95;
            case ITEM -> 0.25;
            default -> 0.0;
        };
    }

    @Override
    public void remove() {
        valid = false;
        server.world().removeEntity(self);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public void setSilent(boolean flag) {
        silent = flag;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Entities are told nothing. */
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public String getName() {
        // Builds the name from the type alone, so ZOMBIFIED_PIGLIN gives "Zombified piglin"; a
        // server gives the custom name if one is set, else the entity's translated type name.
        String name = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.plugins().permissionSet(Map.of(), false, name);
    }

    @Override
    public boolean hasPermission(String name) {
        return server.plugins().permission(Map.of(), false, name);
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
    }

    /** One line for the console's entities list. */
    String describe() {
        StringBuilder line = new StringBuilder();
        line.append('#').append(id).append(' ').append(type).append(String.format(Locale.ROOT, " %.1f %.1f %.1f",
                location.getX(), location.getY(), location.getZ()));
        if (!tags.isEmpty()) {
            line.append(" tags=").append(tags);
        }
        if (!persistent) {
            line.append(" not-persistent");
        }
        return line.toString();
    }

    @Override
    public String toString() {
        return "Host" + getName().replace(" ", "") + "{#" + id + "}";
    }

    /** Calls on the proxy of a kind the host has no class for go to the host's object. */
    static final class Kind implements InvocationHandler {
        private final HostEntity body;

        Kind(HostEntity body) {
            this.body = body;
        }

        HostEntity body() {
            return body;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> body.toString();
                };
            }
            try {
                return method.invoke(body, args);
            } catch (InvocationTargetException failure) {
                throw failure.getCause();
            }
        }
    }

    /** A living entity: AI and equipment. */
    static class Living extends HostEntity implements LivingEntity {
        boolean ai = true;

        Living(HostServer server, EntityType type, Location location, UUID uuid) {
            super(server, type, location, uuid);
        }

        @Override
        public void setAI(boolean ai) {
            this.ai = ai;
        }

        /**
         * Accepted and ignored here, as are the collidable and item pickup settings that follow; a
         * server applies them to the mob.
         */
        @Override
        public void setRemoveWhenFarAway(boolean remove) {
        }

        @Override
        public void setCollidable(boolean collidable) {
        }

        @Override
        public void setCanPickupItems(boolean pickup) {
        }

        /** Stand-in mobs spawn with nothing in their hands or on their body. */
        @Override
        public EntityEquipment getEquipment() {
            return () -> { };
        }

        @Override
        String describe() {
            return super.describe() + (ai ? "" : " no-ai");
        }
    }

    /** The body of every mob kind: the baby form and age lock are there for those that have them. */
    static final class Mob extends Living implements Breedable {
        boolean baby;
        boolean ageLock;

        Mob(HostServer server, EntityType type, Location location) {
            super(server, type, location, UUID.randomUUID());
        }

        @Override
        public void setBaby() {
            baby = true;
        }

        @Override
        public void setAgeLock(boolean lock) {
            ageLock = lock;
        }

        @Override
        public double getHeight() {
            return baby ? super.getHeight() / 2 : super.getHeight();
        }

        @Override
        String describe() {
            return super.describe() + (baby ? " baby" : "");
        }
    }

    /** A floating text label. */
    static final class Text extends HostEntity implements TextDisplay {
        private String text;

        Text(HostServer server, Location location) {
            super(server, EntityType.TEXT_DISPLAY, location);
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public void setText(String text) {
            this.text = text;
        }

        /**
         * Line width, background, see-through, default background, alignment and billboard are
         * ignored in this stub; only the text is kept.
         */
        @Override
        public void setLineWidth(int width) {
        }

        @Override
        public void setBackgroundColor(Color color) {
        }

        @Override
        public void setSeeThrough(boolean seeThrough) {
        }

        @Override
        public void setDefaultBackground(boolean defaultBackground) {
        }

        @Override
        public void setAlignment(TextAlignment alignment) {
        }

        @Override
        public void setBillboard(Display.Billboard billboard) {
        }

        @Override
        String describe() {
            return super.describe() + " text=\"" + (text == null ? "" : text.replace("\n", " / ")) + "\"";
        }
    }

    /** An item stack lying on the ground. */
    static final class Dropped extends HostEntity implements Item {
        private final ItemStack stack;

        Dropped(HostServer server, Location location, ItemStack stack) {
            super(server, EntityType.ITEM, location);
            this.stack = stack.clone();
        }

        @Override
        public ItemStack getItemStack() {
            return stack.clone();
        }

        @Override
        String describe() {
            return super.describe() + " " + Commands.item(stack);
        }
    }

    /** The entity type whose interface this is; a class of no type cannot be spawned. */
    static EntityType typeOf(Class<? extends Entity> clazz) {
        for (EntityType type : EntityType.values()) {
            if (type.getEntityClass() == clazz) {
                return type;
            }
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
    }
}
