/*
 * Connects PlaceholderAPI to the plugin. Each %skeggs_...% request passes the player and the text
 * after the identifier unchanged to EggsPlugin.placeholder, whose answer is returned as is.
 */
package net.beltaza.eggs;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** The PlaceholderAPI expansion for the plugin's placeholders. */
final class EggsPlaceholders extends PlaceholderExpansion {

    private final EggsPlugin plugin;

    private EggsPlaceholders(EggsPlugin plugin) {
        this.plugin = plugin;
    }

    /** True when PlaceholderAPI accepted the registration. */
    static boolean register(EggsPlugin plugin) {
        // The constructor is private, so this is the only way to create and register the
        // expansion.
        return new EggsPlaceholders(plugin).register();
    }

    @Override public String getIdentifier() { return "skeggs"; }
    @Override public String getAuthor() { return "Example Author"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    @Override public boolean persist() { return true; } // Survive PlaceholderAPI reloads

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        return plugin.placeholder(offline, params);
    }
}
