/*
 * Base of the plugin's main class: a JavaPlugin that can switch itself off and tell whether a
 * command it looked up belongs to it.
 */
package net.beltaza.eggs.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin through the server's plugin manager. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Whether the command was registered by this plugin and not by another one of the same name. */
    protected boolean owns(PluginCommand command) {
        return command.getPlugin() == this;
    }
}
