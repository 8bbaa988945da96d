/*
 * Formats a second count as at most two adjacent units, with the unit words read once from a
 * config section.
 */
package net.beltaza.eggs;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The compact time format the pet screens show; the four unit words come from a config section.
 */
final class TimeText {

    private final String day;
    private final String hour;
    private final String minute;
    private final String second;

    TimeText(ConfigurationSection section) {
        this.day = read(section, "day", "d");
        this.hour = read(section, "hour", "h");
        this.minute = read(section, "minute", "m");
        this.second = read(section, "second", "s");
    }

    /** A missing word keeps the default one. */
    private static String read(ConfigurationSection section, String key, String def) {
        // A null section or a missing key keeps the default word.
        String value = section == null ? null : section.getString(key, def);
        return value == null ? def : value;
    }

    /**
     * Compact time, at most two adjacent counts: "5d", "5d 7h", "7h 5m", "30s".
     */
    String format(long seconds) {
        // Negative input counts as 0.
        long remaining = Math.max(0, seconds);
        // Days, hours, minutes and seconds: 93784 gives 1, 2, 3, 4 and formats as '1d 2h'.
        long[] counts = {
                remaining / 86_400, remaining % 86_400 / 3_600,
                remaining % 3_600 / 60, remaining % 60
        };
        String[] words = {day, hour, minute, second};
        List<String> parts = new ArrayList<>(2);
        // Leading zero units are skipped and output stops after two parts; 3601 gives 0, 1, 0, 1
        // and stops at the zero minutes, so only '1h'.
        for (int i = 0; i < counts.length && parts.size() < 2; i++) {
            if (counts[i] > 0) {
                parts.add(counts[i] + words[i]);
            } else if (!parts.isEmpty()) {
                // A zero unit after a non-zero bigger one ends the output: no "5d 3s".
                break;
            }
        }
        // Zero or negative input prints 0 with the second word, such as '0s'.
        return parts.isEmpty() ? "0" + second : String.join(" ", parts);
    }
}
