/*
 * Stand-in for the Spigot 1.21 API interface org.bukkit.configuration.ConfigurationSection: a
 * section of a configuration, addressed by '.'-separated paths.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {

    /** The keys of this section in file order; deep adds the paths below nested sections. */
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    /** The path of this section from the root; "" for the root. */
    String getCurrentPath();

    /** The key of this section in its parent; "" for the root. */
    String getName();

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value; null removes it, a map or section becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection createSection(String path, Map<?, ?> map);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    boolean isList(String path);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
