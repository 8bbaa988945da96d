/*
 * PlaceholderAPI's placeholders in menu text, filled without a player. Only when PlaceholderAPI
 * is enabled are its classes touched; otherwise the text stays as it is.
 */
package net.beltaza.eggs.lib.text;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class Placeholders {

    private Placeholders() {
    }

    public static String imMenue(String text) {
        return papi() ? PlaceholderAPI.setPlaceholders((OfflinePlayer) null, text) : text;
    }

    public static List<String> imMenue(List<String> lines) {
        return papi() ? PlaceholderAPI.setPlaceholders((OfflinePlayer) null, lines) : lines;
    }

    private static boolean papi() {
        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }
}
