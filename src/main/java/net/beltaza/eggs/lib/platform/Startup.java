/*
 * The one start line: the plugin's version and the server software and version it runs on.
 */
package net.beltaza.eggs.lib.platform;

import org.bukkit.plugin.Plugin;

public final class Startup {

    private Startup() {
    }

    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " on "
                + plugin.getServer().getName() + " " + plugin.getServer().getVersion()
                + (Scheduler.folia() ? " (Folia)" : ""));
    }
}
