/*
 * Stand-in for PlaceholderAPI's class me.clip.placeholderapi.PlaceholderAPI: fills %identifier_params%
 * tokens from the registered expansions. The registry is kept here, as static state of the
 * stand-in, so that the host's "PlaceholderAPI" plugin needs nothing else.
 */
package me.clip.placeholderapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    /** Registered expansions by lower-case identifier. */
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /**
     * The text with every %identifier_params% of a registered expansion replaced by its answer;
     * tokens it answers with null, and those of unknown identifiers, stay as they are.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    public static List<String> setPlaceholders(OfflinePlayer player, List<String> text) {
        if (text == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (String line : text) {
            result.add(setPlaceholders(player, line));
        }
        return result;
    }

    /** Stand-in registry: adds the expansion unless its identifier is taken. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Stand-in registry: empties it when the host's "PlaceholderAPI" plugin is disabled. */
    public static void unregisterAll() {
        EXPANSIONS.clear();
    }
}
