/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Entity: an entity in a world; the host implements it. */
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends CommandSender, PersistentDataHolder {

    Location getLocation();

    World getWorld();

    void setRotation(float yaw, float pitch);

    UUID getUniqueId();

    EntityType getType();

    double getHeight();

    void remove();

    /** Alive and in a loaded world, not removed. */
    boolean isValid();

    /** False: the entity is not saved with its chunk. */
    void setPersistent(boolean persistent);

    void setInvulnerable(boolean flag);

    void setSilent(boolean flag);

    void setGravity(boolean gravity);

    void setCustomNameVisible(boolean flag);

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);
}
