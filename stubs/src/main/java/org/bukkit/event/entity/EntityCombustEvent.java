/* Stand-in for the Spigot 1.21 API class org.bukkit.event.entity.EntityCombustEvent: an entity is about to catch fire. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustEvent extends EntityEvent implements Cancellable {

    private float duration;
    private boolean cancel;

    public EntityCombustEvent(Entity combustee, float duration) {
        super(combustee);
        this.duration = duration;
    }

    /** Seconds the entity burns. */
    public float getDuration() {
        return duration;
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
