/*
 * Stand-in for PlaceholderAPI's class me.clip.placeholderapi.expansion.PlaceholderExpansion: a
 * plugin's set of %identifier_...% placeholders. register() hands it to the PlaceholderAPI
 * registry when the "PlaceholderAPI" plugin is enabled.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** True: the expansion stays registered when PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** Registers the expansion; false when PlaceholderAPI is not enabled, it cannot register, or its identifier is taken. */
    public boolean register() {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") || !canRegister()) {
            return false;
        }
        return PlaceholderAPI.registerExpansion(this);
    }

    /** The value for the text after "identifier_", or null to leave the token. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }
}
