/* Stand-in for the Spigot 1.21 API class org.bukkit.event.entity.EntityPortalEvent: a non-player entity is about to go through a portal. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class EntityPortalEvent extends EntityTeleportEvent {

    public EntityPortalEvent(Entity entity, Location from, Location to) {
        super(entity, from, to);
    }
}
