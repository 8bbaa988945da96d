/* Stand-in for the Spigot 1.21 API class org.bukkit.event.entity.PlayerLeashEntityEvent: a player is about to leash an entity. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerLeashEntityEvent extends Event implements Cancellable {

    private final Entity entity;
    private boolean cancelled;

    public PlayerLeashEntityEvent(Entity what, Entity leashHolder, Player leasher, EquipmentSlot hand) {
        this.entity = what;
    }

    /** The entity being leashed. */
    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
