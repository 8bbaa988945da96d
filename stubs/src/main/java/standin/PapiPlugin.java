/*
 * Stand-in for the PlaceholderAPI plugin: being there and enabled is all it does; its expansion
 * registry is the static one in me.clip.placeholderapi.PlaceholderAPI, emptied when the plugin is
 * disabled, as the real registry goes with the plugin.
 */
package standin;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.plugin.java.JavaPlugin;

final class PapiPlugin extends JavaPlugin {

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}
