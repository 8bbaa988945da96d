/*
 * The sound effects of the plugin's events, read from a config section that maps an event name
 * to "sound-key [volume] [pitch]", for example "entity.experience_orb.pickup 1 1.5". An empty
 * value silences that event; a missing or unreadable volume or pitch is 1.
 */
package net.beltaza.eggs.lib.sound;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class Sounds {

    private record Effect(String key, float volume, float pitch) {
    }

    private final Map<String, Effect> effects = new HashMap<>();

    public Sounds(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String event : section.getKeys(false)) {
            String raw = section.getString(event, "");
            String[] parts = raw == null ? new String[0] : raw.trim().split("\\s+");
            if (parts.length == 0 || parts[0].isEmpty()) {
                continue;
            }
            effects.put(event, new Effect(parts[0].toLowerCase(Locale.ROOT),
                    number(parts, 1), number(parts, 2)));
        }
    }

    private static float number(String[] parts, int index) {
        if (index >= parts.length) {
            return 1f;
        }
        try {
            return Float.parseFloat(parts[index]);
        } catch (NumberFormatException notANumber) {
            return 1f;
        }
    }

    /** Plays the event's sound at the player; an unknown or silenced event plays nothing. */
    public void play(Player player, String event) {
        Effect effect = effects.get(event);
        if (effect != null) {
            player.playSound(player.getLocation(), effect.key(), effect.volume(), effect.pitch());
        }
    }
}
