/*
 * Blocks players from using eggs that carry the plugin's tag while egg protection is on.
 * Right-click use, spawning onto a matching entity, dispensing and placing are all stopped.
 * Blocked players get an egg-protected message, sent at most once every few seconds per player
 * through a map that is cleared when they quit.
 */
package net.beltaza.eggs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

final class EggGuard implements Listener {

    /**
     * Minimum gap between two notices to the same player, in milliseconds.
     */
    private static final long NOTICE_MILLIS = 3_000;

    private final EggsPlugin plugin;

    /** When each player was last told, so the notice is sent at most once per window. */
    private final Map<UUID, Long> told = new ConcurrentHashMap<>();

    EggGuard(EggsPlugin plugin) {
        this.plugin = plugin;
    }

    private boolean marked(ItemStack item) {
        return this.plugin.protectEggs() && this.plugin.tag().typeOf(item) != null;
    }

    /**
     * Denies using a protected egg on right-click. The notice is skipped when the
     * click opens an interactable block without sneaking.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onUse(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR) return;
        if (!marked(event.getItem())) return;

        // Only item use is denied, so the clicked block can still react; for example, a chest
        // still opens.
        event.setUseItemInHand(Event.Result.DENY);
        boolean opensBlock = action == Action.RIGHT_CLICK_BLOCK
            && event.getClickedBlock() != null
            && event.getClickedBlock().getType().isInteractable()
            && !event.getPlayer().isSneaking();
        if (!opensBlock) notice(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onUseOnEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        // Reads the item from the hand that fired the event, since the event itself carries no
        // item.
        ItemStack item = event.getHand() == EquipmentSlot.OFF_HAND
            ? player.getInventory().getItemInOffHand()
            : player.getInventory().getItemInMainHand();
        if (!marked(item)) return;

        // Only a spawn egg matching the clicked entity's type is blocked here.
        if (!item.getType().name().equals(event.getRightClicked().getType().name() + "_SPAWN_EGG")) return;

        event.setCancelled(true);
        notice(player);
    }

    /** Protected eggs are never dispensed. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        if (marked(event.getItem())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (marked(event.getItemInHand())) {
            event.setCancelled(true);
            notice(event.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the player's entry so the map does not keep players who have left.
        told.remove(event.getPlayer().getUniqueId());
    }

    private void notice(Player player) {
        long now = System.currentTimeMillis();
        Long last = told.get(player.getUniqueId());
        // Example: told at 10000 ms, a block at 12000 ms is silent, while one at 13000 ms sends
        // again and resets the time.
        if (last != null && now - last < NOTICE_MILLIS) return;
        told.put(player.getUniqueId(), now);
        this.plugin.message(player, "egg-protected");
    }
}
