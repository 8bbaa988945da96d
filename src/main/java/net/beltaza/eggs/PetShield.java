/*
 * Keeps pet entities out of environment and player effects by cancelling their events. Each
 * handler passes the event's entity to stop(), which asks the plugin's pet bodies whether the
 * entity is a pet and cancels only then. Handlers run at LOW priority and skip events already
 * cancelled, so the cancellation is in place before handlers at normal priority run.
 */
package net.beltaza.eggs;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PigZapEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;

/**
 * Cancels events that would burn, transform, zap, teleport, move through a
 * portal, drop items, change blocks, leash or shear a pet entity.
 */
final class PetShield implements Listener {

    /**
     * Used at event time to reach the current pet bodies; nothing about the pets is cached here.
     */
    private final EggsPlugin plugin;

    PetShield(EggsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Cancels the event when the entity is a pet. */
    private void stop(Entity entity, Cancellable event) {
        // Checked on every event, so an entity stops being shielded once it is no longer a pet.
        if (plugin.pets().bodies().isPet(entity)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        stop(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        stop(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPigZap(PigZapEvent event) {
        stop(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTeleport(EntityTeleportEvent event) {
        stop(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPortal(EntityPortalEvent event) {
        stop(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrop(EntityDropItemEvent event) {
        stop(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChangeBlock(EntityChangeBlockEvent event) {
        stop(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onLeash(PlayerLeashEntityEvent event) {
        // The entity here is the one being leashed, not the player.
        stop(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent event) {
        // The entity here is the one being sheared, not the player.
        stop(event.getEntity(), event);
    }
}
