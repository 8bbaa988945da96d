/*
 * Stand-in server: the PluginManager. Holds the plugins, their commands from plugin.yml (name,
 * aliases and the "plugin:command" names) and permission defaults, and dispatches events to the
 * @EventHandler methods found by reflection, by priority, honouring ignoreCancelled.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps plugins by name, command labels and permission defaults, filled by add and emptied by
 * remove. permission and permissionSet resolve a sender's nodes against those defaults, and
 * registerEvents keeps one handler list sorted by priority, which callEvent walks in order.
 */
final class HostPlugins implements PluginManager {

    private final HostServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /** Command labels (lower case) to commands, including aliases and "plugin:label". */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /** Declared permission nodes to their defaults. */
    private final Map<String, PermissionDefault> defaults = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {
    }

    HostPlugins(HostServer server) {
        this.server = server;
    }

    /** Adds a loaded plugin with its commands and permissions from plugin.yml. */
    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> body = entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            if (body.get("description") != null) {
                command.setDescription(String.valueOf(body.get("description")));
            }
            if (body.get("usage") != null) {
                command.setUsage(String.valueOf(body.get("usage")));
            }
            if (body.get("permission") != null) {
                command.setPermission(String.valueOf(body.get("permission")));
            }
            if (body.get("permission-message") != null) {
                command.setPermissionMessage(String.valueOf(body.get("permission-message")));
            }
            List<String> aliases = new ArrayList<>();
            if (body.get("aliases") instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            } else if (body.get("aliases") != null) {
                aliases.add(String.valueOf(body.get("aliases")));
            }
            command.setAliases(aliases);
            List<String> labels = new ArrayList<>();
            labels.add(command.getName());
            labels.addAll(aliases);
            for (String label : labels) {
                String lower = label.toLowerCase(Locale.ROOT);
                // The first plugin keeps a plain label; "plugin:label" always reaches this one.
                commands.putIfAbsent(lower, command);
                commands.put(prefix + lower, command);
            }
        }
        for (Permission permission : plugin.getDescription().getPermissions()) {
            defaults.putIfAbsent(permission.getName(), permission.getDefault());
        }
    }

    /** Forgets a disabled plugin, its commands and permissions (before it is loaded again). */
    void remove(Plugin plugin) {
        plugins.remove(plugin.getName(), plugin);
        commands.values().removeIf(command -> command.getPlugin() == plugin);
        for (Permission permission : plugin.getDescription().getPermissions()) {
            defaults.remove(permission.getName());
        }
    }

    PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** What a sender holds: its own setting, else the declared default; an undeclared node only for ops. */
    boolean permission(Map<String, Boolean> set, boolean op, String node) {
        Boolean own = set.get(node);
        if (own != null) {
            return own;
        }
        PermissionDefault value = defaults.get(node);
        return value == null ? op : value.getValue(op);
    }

    /** Whether the node is set: by the sender, or by a declared default that grants it. */
    boolean permissionSet(Map<String, Boolean> set, boolean op, String node) {
        PermissionDefault value = defaults.get(node);
        return set.containsKey(node) || value != null && value.getValue(op);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled();
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        // Bukkit's plugin loader calls a PluginEnableEvent once a plugin is enabled; this stub
        // only logs and sets the enabled flag, so listeners for that event never hear of it.
        if (plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", failure);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // No PluginDisableEvent is called here, unlike Bukkit, which calls it before disabling the
        // plugin.
        if (!plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", failure);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    @Override
    public void callEvent(Event event) {
        // Bukkit checks the thread by the event: asynchronous events must come off the main thread
        // and all others on it. This stub ignores isAsynchronous and demands the main thread for
        // every event.
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event) || !handler.plugin().isEnabled()) {
                continue;
            }
            if (handler.info().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + handler.plugin().getDescription().getFullName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here; this stub throws IllegalStateException,
        // so a catch for the former will not see it.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Handler> found = new ArrayList<>();
        for (Method method : methods) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            found.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], info));
        }
        // Within one listener the order of methods is not defined; by name keeps runs repeatable.
        found.sort(Comparator.comparing((Handler handler) -> handler.method().getName()));
        List<Handler> all = new ArrayList<>(handlers);
        all.addAll(found);
        all.sort(Comparator.comparingInt((Handler handler) -> handler.info().priority().getSlot()));
        handlers.clear();
        handlers.addAll(all);
    }
}
