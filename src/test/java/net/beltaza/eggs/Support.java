package net.beltaza.eggs;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** Shared test inputs: YAML from text, a logger that keeps its lines, a bare plugin in a folder. */
public final class Support {

    private Support() {
    }

    public static YamlConfiguration yaml(String text) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return yaml;
    }

    /** The warnings logged to {@code logger} from now on. */
    public static List<String> warnings(Logger logger) {
        List<String> lines = new ArrayList<>();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { lines.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return lines;
    }

    public static Logger logger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        return logger;
    }

    /** A plugin named Test with its data folder and its jar resources read from {@code resources}. */
    public static JavaPlugin plugin(Path folder, Path resources) throws Exception {
        JavaPlugin plugin = new JavaPlugin() { };
        byte[] description = "name: Test\nmain: t.T\nversion: 1\n".getBytes(StandardCharsets.UTF_8);
        plugin.init(null, new PluginDescriptionFile(new ByteArrayInputStream(description)), folder.toFile(), null,
                new URLClassLoader(new URL[] {resources.toUri().toURL()}, null));
        return plugin;
    }
}
