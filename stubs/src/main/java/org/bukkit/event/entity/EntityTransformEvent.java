/* Stand-in for the Spigot 1.21 API class org.bukkit.event.entity.EntityTransformEvent: an entity is about to turn into others. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTransformEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    public EntityTransformEvent(Entity original, List<Entity> convertedList, TransformReason transformReason) {
        super(original);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum TransformReason {
        LIGHTNING,
        UNKNOWN
    }
}
