/*
 * Stand-in server: the Server itself, holding the plugin manager, scheduler, services, the one
 * world, the players and the console. The main thread is whichever thread the host runs on: the
 * console's clock, or the test that drives the ticks.
 */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Serves a single world, so getWorld finds only that one, by name or by id, and getName,
 * getVersion and getBukkitVersion give fixed strings where Bukkit reports the running build. join
 * and leave update the online list and the world together, while ops and the per-player permission
 * maps stay keyed by id after a player leaves.
 */
final class HostServer implements Server {

    private final Out out;
    private final Logger logger = Logger.getLogger("Server");
    private final HostPlugins plugins = new HostPlugins(this);
    private final HostScheduler scheduler = new HostScheduler();
    private final HostServices services = new HostServices();
    private final HostWorld world = new HostWorld(this, "world");
    private final HostConsole console = new HostConsole(this);
    private final List<HostPlayer> online = new CopyOnWriteArrayList<>();
    private final Collection<HostPlayer> onlineView = Collections.unmodifiableCollection(online);
    private final AtomicInteger entityIds = new AtomicInteger();
    /** Operators and the permissions set per player; they outlast a rejoin. */
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    volatile Thread mainThread = Thread.currentThread();

    HostServer(Out out) {
        this.out = out;
    }

    Out out() {
        return out;
    }

    HostPlugins plugins() {
        return plugins;
    }

    HostWorld world() {
        return world;
    }

    int nextEntityId() {
        return entityIds.incrementAndGet();
    }

    Map<String, Boolean> permissions(UUID player) {
        return permissions.computeIfAbsent(player, id -> new ConcurrentHashMap<>());
    }

    void join(HostPlayer player) {
        online.add(player);
        world.add(player);
    }

    void leave(HostPlayer player) {
        online.remove(player);
        world.removeEntity(player);
    }

    List<HostPlayer> players() {
        return new ArrayList<>(online);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.21-standin (MC: 1.21)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return onlineView;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (HostPlayer player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (HostPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public World getWorld(UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    HostScheduler scheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public ItemFactory getItemFactory() {
        return HostMeta.FACTORY;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new HostInventory(owner, size, title);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return plugins.command(name);
    }
}
