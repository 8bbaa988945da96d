/*
 * Bukkit event handlers that keep pet eggs, pet items and placed pet entities away from vanilla
 * behaviour and pass real actions to the pet service. A right click with a pet item is denied at
 * LOW and handled at HIGH: eggs get a notice, and items used from the main hand on a block are
 * placed. Clicks on pet entities open the pet's handling, and damage, dispensing and block
 * placement of pet things are cancelled. Chunk events keep PetBodies in step with loading and
 * unloading. Notices to each player are throttled through a shared timestamp map.
 */
package net.beltaza.eggs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Handles everything that touches a pet: eggs, pet items and placed pets.
 */
final class PetListener implements Listener {

    /**
     * Minimum gap between two notices to the same player: 3000 ms.
     */
    private static final long NOTICE_MILLIS = 3_000L;

    private final EggsPlugin plugin;

    /** When a player was last sent a notice. */
    private final Map<UUID, Long> told = new ConcurrentHashMap<>();

    PetListener(EggsPlugin plugin) {
        this.plugin = plugin;
    }

    private PetService pets() {
        return plugin.pets();
    }

    /**
     * Stops the vanilla use of pet items early; the actual handling follows
     * in {@link #onUse} at {@code HIGH}.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onUseFirst(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR) return;
        if (!pets().tag().isPetThing(event.getItem())) return;
        // Denied at LOW so handlers running before HIGH already see the vanilla item use as
        // refused.
        event.setUseItemInHand(Event.Result.DENY);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR) return;

        ItemStack stack = event.getItem();
        PetTag tag = pets().tag();
        if (!tag.isPetThing(stack)) return;

        // Pet items are never used the vanilla way.
        event.setUseItemInHand(Event.Result.DENY);

        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();

        // A click on a block that opens something stays with that block,
        // unless the player sneaks.
        boolean opens =
            action == Action.RIGHT_CLICK_BLOCK && clicked != null
                && clicked.getType().isInteractable() && !player.isSneaking();
        if (opens) return;

        if (tag.eggType(stack) != null) {
            notice(player, "pet-egg-use");
            return;
        }
        // Placement only works from the main hand; an off-hand click just gets a notice.
        if (event.getHand() != EquipmentSlot.HAND) {
            notice(player, "pet-place-hand");
            return;
        }
        if (action == Action.RIGHT_CLICK_AIR) {
            notice(player, "pet-place-air");
            return;
        }
        // Returns without a notice when the use of the block was denied elsewhere, leaving that
        // decision alone.
        if (event.useInteractedBlock() == Event.Result.DENY) return; // denied elsewhere
        // The event is cancelled only when the placement succeeded; otherwise the item use stays
        // denied but the click goes on.
        if (pets().place(player, clicked, event.getBlockFace())) event.setCancelled(true);

        // No notice right after a placement attempt.
        told.put(player.getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onEntity(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();

        // Labels carry the pet id too, so clicking the hologram acts like clicking the mob.
        // Off-hand clicks are cancelled but do nothing.
        UUID id = pets().bodies().petOf(entity);
        if (id != null) {
            event.setCancelled(true);
            if (event.getHand() == EquipmentSlot.HAND) {
                pets().clicked(event.getPlayer(), id, event.getPlayer().isSneaking());
            }
            return;
        }

        // A pet item that is a spawn egg of this mob must not act on it.
        Player player = event.getPlayer();
        ItemStack held =
            event.getHand() == EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
        // Compares enum names, for example ZOMBIE with ZOMBIE_SPAWN_EGG, so only an egg of the
        // clicked mob's own type is blocked.
        if (pets().tag().isPetThing(held) && held.getType().name()
                .equals(entity.getType().name() + "_SPAWN_EGG")) {
            event.setCancelled(true);
            notice(player, "pet-egg-use");
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Covers both mob and label, because the check only needs the tag.
        if (pets().bodies().isPet(event.getEntity())) event.setCancelled(true);
    }

    /** Bodies in an unloading chunk are forgotten. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        pets().bodies().chunkUnloaded(event.getWorld().getUID(), event.getChunk().getX(), event.getChunk().getZ());
    }

    /** Loaded pet entities without a known body are removed. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        pets().bodies().entitiesLoaded(event.getEntities());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        // Stops dispensers from using pet items in any way.
        if (pets().tag().isPetThing(event.getItem())) event.setCancelled(true);
    }

    /** Pet items must never be placed as blocks. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (pets().tag().isPetThing(event.getItemInHand())) event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        told.remove(event.getPlayer().getUniqueId());
    }

    /** Sends a message at most once per {@link #NOTICE_MILLIS} per player. */
    private void notice(Player player, String key) {
        long now = System.currentTimeMillis();
        Long last = told.get(player.getUniqueId());
        if (last != null && now - last < NOTICE_MILLIS) return;
        told.put(player.getUniqueId(), now);
        plugin.message(player, key);
    }
}
