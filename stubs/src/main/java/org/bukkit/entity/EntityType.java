/*
 * Stand-in for the Spigot 1.21 API enum org.bukkit.entity.EntityType: only the entity types the
 * plugin, its bundled files and the stand-in server name, with their entity interface and whether
 * they can be spawned.
 */
package org.bukkit.entity;

public enum EntityType {
    ITEM(Item.class, false),
    TEXT_DISPLAY(TextDisplay.class, true),
    BEE(Bee.class, true),
    CHICKEN(Chicken.class, true),
    COW(Cow.class, true),
    CREEPER(Creeper.class, true),
    PIG(Pig.class, true),
    RABBIT(Rabbit.class, true),
    SHEEP(Sheep.class, true),
    SKELETON(Skeleton.class, true),
    WOLF(Wolf.class, true),
    ZOMBIE(Zombie.class, true),
    ZOMBIFIED_PIGLIN(PigZombie.class, true),
    LIGHTNING_BOLT(LightningStrike.class, false),
    PLAYER(Player.class, false);

    private final Class<? extends Entity> clazz;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> clazz, boolean spawnable) {
        this.clazz = clazz;
        this.spawnable = spawnable;
    }

    /** The entity interface of this type. */
    public Class<? extends Entity> getEntityClass() {
        return clazz;
    }

    public boolean isSpawnable() {
        return spawnable;
    }
}
