/* Stand-in for the Spigot 1.21 API class org.bukkit.event.entity.EntityDropItemEvent: an entity is about to drop an item. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

public class EntityDropItemEvent extends EntityEvent implements Cancellable {

    private boolean cancel;

    public EntityDropItemEvent(Entity entity, Item drop) {
        super(entity);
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
