/*
 * Tests ConfigFile against a bundled menu.yml served from a temporary jar folder, with a separate
 * data folder. The tests cover copying the file when it is missing, adding missing keys except
 * inside named owned sections, reading a file as it is, shared files, broken files, and reading
 * the language from settings.yml.
 */
package net.beltaza.eggs.lib.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.beltaza.eggs.Support;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    private static final String BUNDLED = """
            menu:
              title: Eggs
              rows: 3
            items:
              a: {material: stone}
              b: {material: dirt}
            sounds:
              click: x
            """;

    @TempDir
    Path dir;
    private Path file;
    private JavaPlugin plugin;

    @BeforeEach
    void setUp() throws Exception {
        Path jar = Files.createDirectories(dir.resolve("jar"));
        Files.writeString(jar.resolve("menu.yml"), BUNDLED);
        // The jar folder becomes the plugin's resource class loader, so the bundled menu.yml is
        // found there.
        plugin = Support.plugin(dir.resolve("data"), jar);
        file = dir.resolve("data/menu.yml");
    }

    @Test
    void copiesTheBundledDefaultWhenTheFileIsMissing() throws Exception {
        YamlConfiguration yaml = new ConfigFile(plugin, "menu.yml").load(true, "items").yaml();
        assertEquals("Eggs", yaml.getString("menu.title"));
        // The bundled default is copied byte for byte when no file exists.
        assertEquals(BUNDLED, Files.readString(file));
    }

    @Test
    void addsMissingKeysButTakesOwnedSectionsAsTheyStand() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "menu:\n  title: Mine\nitems:\n  a: {material: chest}\n");
        // menu.rows is added from the bundle and saved. The owned section items is kept as the
        // user wrote it, so b is not added. sounds is missing entirely, so it is taken whole from
        // the bundle.
        YamlConfiguration yaml = new ConfigFile(plugin, "menu.yml").load(true, "items", "sounds").yaml();
        assertEquals("Mine", yaml.getString("menu.title"));
        assertEquals(3, yaml.getInt("menu.rows"));
        assertEquals("chest", yaml.getString("items.a.material"));
        assertFalse(yaml.contains("items.b"));
        assertEquals("x", yaml.getString("sounds.click"));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file.toFile());
        assertEquals(3, saved.getInt("menu.rows"));
        assertFalse(saved.contains("items.b"));
    }

    @Test
    void readsAsItIsWithoutDefaultsAndForSharedFiles() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "menu:\n  title: Mine\n");
        // Loading without defaults adds nothing. A shared file gets no defaults even with true and
        // is left unchanged on disk.
        assertFalse(new ConfigFile(plugin, "menu.yml").load(false).yaml().contains("menu.rows"));
        assertFalse(ConfigFile.shared(plugin, "menu.yml").load(true).yaml().contains("menu.rows"));
        assertEquals("menu:\n  title: Mine\n", Files.readString(file));
        Files.delete(file);
        // A shared file that is missing is not created.
        ConfigFile.shared(plugin, "menu.yml").load(false);
        assertFalse(Files.exists(file));
    }

    @Test
    void aBrokenFileIsLeftAloneAndTheDefaultsAreUsed() throws Exception {
        List<String> warnings = Support.warnings(plugin.getLogger());
        Files.createDirectories(file.getParent());
        // For unparseable YAML, the file is left untouched, the bundled values are used and a
        // warning is logged.
        Files.writeString(file, "menu: [unclosed\n");
        YamlConfiguration yaml = new ConfigFile(plugin, "menu.yml").load(true, "items").yaml();
        assertEquals("Eggs", yaml.getString("menu.title"));
        assertEquals("menu: [unclosed\n", Files.readString(file));
        assertTrue(warnings.stream().anyMatch(line -> line.startsWith("Could not read menu.yml")), warnings::toString);
    }

    @Test
    void languageIsUpperCaseAndEnByDefault() throws Exception {
        // With no settings.yml the language is EN. ' de ' is trimmed and upper-cased, and a blank
        // value falls back to EN.
        assertEquals("EN", ConfigFile.language(plugin));
        Files.createDirectories(file.getParent());
        Files.writeString(dir.resolve("data/settings.yml"), "language: ' de '\n");
        assertEquals("DE", ConfigFile.language(plugin));
        Files.writeString(dir.resolve("data/settings.yml"), "language: ''\n");
        assertEquals("EN", ConfigFile.language(plugin));
    }
}
