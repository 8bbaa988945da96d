/*
 * One YAML file in the plugin folder. A file made with new ConfigFile has the jar resource of the
 * same name as its bundled default: load copies it when the file is missing and, asked to, adds
 * every key of it that the file lacks, saving the file when it added something. Sections named as
 * owned belong to the admin: when the file has one it is taken as it stands, so an entry the admin
 * removed does not come back; only an absent one is copied from the default. A shared file was
 * copied from lang/<CODE>/ by the plugin and has no bundled default of its own.
 */
package net.beltaza.eggs.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class ConfigFile {

    private final Plugin plugin;
    private final String name;
    private final File file;
    private final boolean bundled;
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String name) {
        this(plugin, name, true);
    }

    private ConfigFile(Plugin plugin, String name, boolean bundled) {
        this.plugin = plugin;
        this.name = name;
        this.file = new File(plugin.getDataFolder(), name);
        this.bundled = bundled;
    }

    /** A template file that the plugin copied from lang/<CODE>/; load(false) reads it as it is. */
    public static ConfigFile shared(Plugin plugin, String name) {
        return new ConfigFile(plugin, name, false);
    }

    /** The language code from settings.yml, upper-case, EN when none is set. */
    public static String language(Plugin plugin) {
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "settings.yml"));
        String language = settings.getString("language", "EN");
        return language == null || language.isBlank() ? "EN" : language.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * @param defaults add the keys of the bundled default that the file lacks
     * @param owned sections that are copied from the default only when the file has none
     */
    public ConfigFile load(boolean defaults, String... owned) {
        YamlConfiguration fallback = bundled ? bundledDefault() : null;
        if (!file.exists() && fallback != null) {
            plugin.saveResource(name, false);
        }
        yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException failure) {
            // The file is left alone, so the admin's text is not overwritten by the defaults.
            plugin.getLogger().warning("Could not read " + name + " - using the defaults: " + failure.getMessage());
            if (fallback != null) {
                yaml = fallback;
            }
            return this;
        }
        if (!defaults || fallback == null) {
            return this;
        }
        List<String> kept = new ArrayList<>();
        for (String path : owned) {
            if (yaml.contains(path)) {
                kept.add(path);
            }
        }
        boolean added = false;
        for (String key : fallback.getKeys(true)) {
            if (yaml.contains(key) || isBelow(key, kept)) {
                continue;
            }
            if (fallback.isConfigurationSection(key)) {
                yaml.createSection(key);
            } else {
                yaml.set(key, fallback.get(key));
            }
            added = true;
        }
        if (added) {
            try {
                yaml.save(file);
            } catch (IOException failure) {
                plugin.getLogger().warning("Could not add the missing keys to " + name + ": " + failure.getMessage());
            }
        }
        return this;
    }

    private static boolean isBelow(String key, List<String> sections) {
        for (String section : sections) {
            if (key.equals(section) || key.startsWith(section + ".")) {
                return true;
            }
        }
        return false;
    }

    private YamlConfiguration bundledDefault() {
        InputStream in = plugin.getResource(name);
        if (in == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException failure) {
            return null;
        }
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The file's path below the plugin folder. */
    public String realPath() {
        return name;
    }
}
