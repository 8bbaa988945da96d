package net.beltaza.eggs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Host;

/**
 * The plugin enabled in the stand-in host in a temporary folder, driven by console lines. After
 * every line the plugin's storage work so far is waited for and one tick runs, so loads and
 * replies have arrived. The plugin's clock stands still until advance moves it.
 */
public final class Harness implements AutoCloseable {

    private static final YamlConfiguration BUNDLED = YamlConfiguration.loadConfiguration(new InputStreamReader(
            Harness.class.getClassLoader().getResourceAsStream("settings.yml"), StandardCharsets.UTF_8));

    public final Host host;
    private final Path folder;
    private long millis = 1_700_000_000_000L;
    private String started = "";

    private Harness(Path dir) {
        host = new Host(dir.toFile());
        folder = dir.resolve("plugins/SKEggs");
    }

    /** Enables the plugin; settings (YAML text, may be empty) is written as settings.yml first. */
    public static Harness start(Path dir, String settings) {
        Harness harness = new Harness(dir);
        if (!settings.isEmpty()) {
            harness.write("settings.yml", settings);
        }
        harness.started = String.join("\n", harness.host.enable(Harness.class.getClassLoader()));
        harness.clock();
        return harness;
    }

    public static Harness start(Path dir) {
        return start(dir, "");
    }

    public EggsPlugin plugin() {
        return (EggsPlugin) host.plugin();
    }

    /** What the first enable printed. */
    public String started() {
        return started;
    }

    /** The plugin folder, plugins/SKEggs. */
    public Path folder() {
        return folder;
    }

    /** Runs the console lines, each followed by a sync; returns everything printed, one line each. */
    public String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            clock();
            add(out, host.run(line));
            clock(); // a restart made a new plugin instance
            add(out, sync());
        }
        return out.toString();
    }

    /** Runs n ticks, then a sync. */
    public String ticks(int n) {
        StringBuilder out = new StringBuilder();
        add(out, host.tick(n));
        add(out, sync());
        return out.toString();
    }

    /** Gives the player eggs ("type [amount] [charged]"), opens /eggs and shift-clicks inventory slot 0. */
    public String eggs(String player, String give) {
        return run("console: eggs give " + player + " " + give, player + ": /eggs", "click " + player + " inv 0 shift_left");
    }

    /** Disables a plugin ("SKEggs", "Vault") as the server's plugin manager does. */
    public String disable(String name) {
        host.server().getPluginManager().disablePlugin(host.server().getPluginManager().getPlugin(name));
        return String.join("\n", host.tick(0));
    }

    /** Enables a plugin again, with the players who are online. */
    public String enable(String name) {
        host.server().getPluginManager().enablePlugin(host.server().getPluginManager().getPlugin(name));
        clock();
        return String.join("\n", host.tick(0)) + "\n" + ticks(0);
    }

    /** Moves the plugin's clock forward. */
    public void advance(long seconds) {
        millis += seconds * 1000;
        clock();
    }

    /** The bundled text of messages.key, colour codes removed, with the %key% values filled. */
    public static String msg(String key, String... values) {
        String text = BUNDLED.getString("messages." + key);
        for (int i = 0; i + 1 < values.length; i += 2) {
            text = text.replace("%" + values[i] + "%", values[i + 1]);
        }
        return text.replaceAll("&[0-9a-fk-or]", "");
    }

    /** Fails showing the output unless it holds every part. */
    public static void seen(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), "expected \"" + part + "\" in:\n" + out);
        }
    }

    /** Writes a file into the plugin folder. */
    public void write(String name, String text) {
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(name), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Replaces text in a file of the plugin folder. */
    public void edit(String name, String from, String to) {
        try {
            String text = Files.readString(folder.resolve(name));
            assertTrue(text.contains(from), from + " not in " + name);
            write(name, text.replace(from, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets one key of a YAML file in the plugin folder (comments are not kept). */
    public void set(String name, String path, Object value) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(folder.resolve(name).toFile());
        yaml.set(path, value);
        write(name, yaml.saveToString());
    }

    @Override
    public void close() {
        if (plugin() != null && plugin().isEnabled()) {
            host.disable();
        }
    }

    private void clock() {
        if (plugin() != null) {
            plugin().clock = Clock.fixed(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
        }
    }

    /** Waits until the storage thread has done what was queued so far, then runs one tick; twice. */
    private List<String> sync() {
        EggsPlugin plugin = plugin();
        if (plugin == null || !plugin.isEnabled()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (int round = 0; round < 2; round++) { // the second round catches work the first one queued
            AtomicBoolean done = new AtomicBoolean();
            try {
                Field field = EggsPlugin.class.getDeclaredField("store");
                field.setAccessible(true);
                ((EggStore) field.get(plugin)).readRow("sync", "sync", fields -> done.set(true), () -> done.set(true));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            out.addAll(host.await(done::get));
            out.addAll(host.tick(1));
        }
        return out;
    }

    private static void add(StringBuilder out, List<String> lines) {
        lines.forEach(line -> out.append(line).append('\n'));
    }
}
