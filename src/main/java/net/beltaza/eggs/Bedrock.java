/*
 * Decides whether a player is on Bedrock by asking the Floodgate API, then the Geyser API, and
 * finally checking the UUID itself. The first yes wins. Each API is reached by reflection through
 * the named plugin, so a missing or disabled plugin, class or method simply answers no.
 */
package net.beltaza.eggs;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class Bedrock {

    private Bedrock() {}

    static boolean is(Player player) {
        UUID id = player.getUniqueId();
        return ask("floodgate", "org.geysermc.floodgate.api.FloodgateApi", "getInstance", "isFloodgatePlayer", id)
            || ask("Geyser-Spigot", "org.geysermc.geyser.api.GeyserApi", "api", "isBedrockPlayer", id)
            // Fallback when neither API answers: an id whose upper 64 bits are zero counts as Bedrock.
            || id.getMostSignificantBits() == 0L;
    }

    private static boolean ask(String pluginName, String className, String accessor, String method, UUID id) {
        try {
            Plugin provider = Bukkit.getPluginManager().getPlugin(pluginName);
            if (provider == null || !provider.isEnabled()) return false;
            // Loads the class through the provider plugin's own class loader, without initialising
            // it.
            Class<?> api = Class.forName(className, false, provider.getClass().getClassLoader());
            Object instance = api.getMethod(accessor).invoke(null);
            if (instance == null) return false;
            Method check = api.getMethod(method, UUID.class);
            // A null or non-Boolean result counts as no.
            return Boolean.TRUE.equals(check.invoke(instance, id));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return false;
        }
    }
}
