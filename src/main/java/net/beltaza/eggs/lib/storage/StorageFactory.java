/*
 * Builds the storage that the settings' storage section selects: type sqlite (the default, a file
 * in the plugin folder) or type mysql (host, port, database, user, password). Both use the JDBC
 * driver the server ships.
 */
package net.beltaza.eggs.lib.storage;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Takes the JDBC URL and credentials from the section, loads the matching driver class by name,
 * and hands both to JdbcStorage, whose table is named after the plugin.
 */
public final class StorageFactory {

    private StorageFactory() {
    }

    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        if (section == null) {
            // A missing section becomes an empty one, so every lookup below falls back to its
            // default and the result is SQLite.
            section = new YamlConfiguration();
        }
        // A plugin named SKEggs gets the table skeggs_data.
        String table = plugin.getName().toLowerCase(Locale.ROOT) + "_data";
        // Trimmed and lowercased, so " MySQL " still selects MySQL.
        String type = section.getString("type", "sqlite").trim().toLowerCase(Locale.ROOT);
        if (type.equals("mysql")) {
            load("com.mysql.cj.jdbc.Driver");
            // Unset keys fall back to localhost, port 3306 and database minecraft.
            String url = "jdbc:mysql://" + section.getString("host", "localhost") + ":" + section.getInt("port", 3306)
                    + "/" + section.getString("database", "minecraft");
            plugin.getLogger().info("Storage: MySQL at " + url);
            return new JdbcStorage(url, section.getString("user", "root"), section.getString("password", ""), table);
        }
        if (!type.equals("sqlite")) {
            plugin.getLogger().warning("storage.type '" + type + "' is neither sqlite nor mysql - using sqlite.");
        }
        load("org.sqlite.JDBC");
        // The folder must exist before the driver can create data.db in it; the boolean result is
        // ignored, since an existing folder also returns false.
        plugin.getDataFolder().mkdirs();
        File file = new File(plugin.getDataFolder(), "data.db");
        return new JdbcStorage("jdbc:sqlite:" + file.getAbsolutePath(), null, null, table);
    }

    private static void load(String driver) {
        try {
            // Loading the class registers the driver with DriverManager; without it this storage
            // type cannot be opened, so the failure is thrown unchecked.
            Class.forName(driver);
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException("The server has no JDBC driver " + driver, missing);
        }
    }
}
