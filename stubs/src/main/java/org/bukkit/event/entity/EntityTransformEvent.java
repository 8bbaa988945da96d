/* Stand-in for the Spigot 1.21 API class org.bukkit.event.entity.EntityTransformEvent: an entity is about to turn into others. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTransformEvent extends EntityEvent implements Cancellable {

    private final Entity converted;
    private final List<Entity> convertedList;
    private final TransformReason reason;
    private boolean cancelled;

    public EntityTransformEvent(Entity original, List<Entity> convertedList, TransformReason transformReason) {
        super(original);
        this.convertedList = List.copyOf(convertedList);
        this.converted = convertedList.isEmpty() ? null : convertedList.get(0);
        this.reason = transformReason;
    }

    public Entity getTransformedEntity() {
        return converted;
    }

    public List<Entity> getTransformedEntities() {
        return convertedList;
    }

    public TransformReason getTransformReason() {
        return reason;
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
        CURED,
        INFECTION,
        DROWNED,
        SHEARED,
        LIGHTNING,
        UNKNOWN
    }
}
