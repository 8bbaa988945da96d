/* Stand-in for the Spigot 1.21 API class org.bukkit.event.entity.EntityCombustEvent: an entity is about to catch fire. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustEvent extends EntityEvent implements Cancellable {

    private boolean cancel;

    public EntityCombustEvent(Entity combustee, float duration) {
        super(combustee);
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
