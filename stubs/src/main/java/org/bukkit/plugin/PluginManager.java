/* Stand-in for the Spigot 1.21 API interface org.bukkit.plugin.PluginManager: the loaded plugins and the event dispatch; the host implements it. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** The plugin of that name, enabled or not, or null. */
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    /** Hands the event to every registered handler of its type, by priority. */
    void callEvent(Event event) throws IllegalStateException;

    /** Registers the listener's @EventHandler methods for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);
}
