/* Stand-in for the Spigot 1.21 API class org.bukkit.event.entity.EntityTeleportEvent: a non-player entity is about to teleport. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTeleportEvent extends EntityEvent implements Cancellable {

    private boolean cancel;

    public EntityTeleportEvent(Entity what, Location from, Location to) {
        super(what);
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
