/*
 * Stand-in server: the host that loads and runs the plugin. It reads plugin.yml from the plugin's
 * class loader, creates the main class, enables it (after the stand-in "Vault" and
 * "PlaceholderAPI") with its data folder in <run>/plugins/<name>/, and runs console lines and
 * ticks on the calling thread, which is the main thread. The console drives it with a 20-tick
 * clock; tests drive the ticks by hand and get back what was printed.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Host {

    private final File runFolder;
    private final Out out;
    private final HostServer server;
    /** The console's clock: wait lets real time pass; in tests it runs the ticks at once. */
    private final boolean realtime;
    private final VaultPlugin.Bank bank = new VaultPlugin.Bank();
    private final Commands commands;
    private Supplier<ClassLoader> loaders;
    /** Vault, PlaceholderAPI and the plugin, in the order they were enabled. */
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private JavaPlugin plugin;
    private boolean stopped;

    /** A host for tests: nothing is printed, every call returns the lines printed since the last one. */
    public Host(File runFolder) {
        this(runFolder, null);
    }

    Host(File runFolder, Consumer<String> echo) {
        this.runFolder = runFolder;
        this.out = new Out(echo);
        this.realtime = echo != null;
        this.server = new HostServer(out);
        this.commands = new Commands(this, server);
        Bukkit.setServer(server);
    }

    /** Loads and enables the plugin whose plugin.yml and classes this loader holds. */
    public List<String> enable(ClassLoader loader) {
        return enable(() -> loader);
    }

    /** As enable(ClassLoader); a restart asks the supplier for a fresh loader. */
    List<String> enable(Supplier<ClassLoader> loaders) {
        main();
        this.loaders = loaders;
        start();
        return out.take();
    }

    /** Shuts down as a server does: everyone quits, then the plugins are disabled. */
    public List<String> disable() {
        main();
        commands.run("stop");
        return out.take();
    }

    /** Runs one console line (see STANDIN.md), then returns the lines printed since the last call. */
    public List<String> run(String line) {
        main();
        commands.run(line);
        return out.take();
    }

    /** Runs n ticks at once. */
    public List<String> tick(int n) {
        main();
        for (int i = 0; i < n; i++) {
            server.scheduler().tick();
        }
        return out.take();
    }

    /**
     * Runs ticks until the condition holds, giving the plugin's other threads (its storage) a
     * millisecond between two ticks; fails after 10 seconds.
     */
    public List<String> await(BooleanSupplier condition) {
        main();
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("Still not done after 10 seconds; printed: " + out.take());
            }
            server.scheduler().tick();
            sleep(1);
        }
        return out.take();
    }

    /** The online player of that name, else the one who last played under it, else null. */
    public Player player(String name) {
        return commands.player(name);
    }

    public Economy economy() {
        return bank;
    }

    /** The plugin that was loaded, or null before enable. */
    public Plugin plugin() {
        return plugin;
    }

    public World world() {
        return server.world();
    }

    public Server server() {
        return server;
    }

    boolean stopped() {
        return stopped;
    }

    /** Lets the clock run: in real time for the console, at once in tests. */
    void advance(int ticks) {
        long next = System.nanoTime();
        for (int i = 0; i < ticks; i++) {
            server.scheduler().tick();
            if (realtime) {
                next += 50_000_000L;
                sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
            }
        }
    }

    void start() {
        stopped = false;
        String version = "version: 1.0.0-standin\n";
        load(new VaultPlugin(bank), "name: Vault\nmain: standin.VaultPlugin\n" + version, Host.class.getClassLoader());
        load(new PapiPlugin(), "name: PlaceholderAPI\nmain: standin.PapiPlugin\n" + version, Host.class.getClassLoader());
        ClassLoader loader = loaders.get();
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IllegalStateException("No plugin.yml on the plugin's class path");
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
            Class<?> main = Class.forName(description.getMain(), true, loader);
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            File file = new File(main.getProtectionDomain().getCodeSource().getLocation().toURI());
            plugin.init(server, description, new File(runFolder, "plugins/" + description.getName()), file, loader);
        } catch (IOException | InvalidDescriptionException | ReflectiveOperationException | URISyntaxException failure) {
            throw new IllegalStateException("Could not load the plugin: " + failure, failure);
        }
        server.getLogger().info("Loading " + description.getFullName());
        plugin.onLoad();
        server.plugins().add(plugin);
        loaded.add(plugin);
        for (JavaPlugin each : loaded) {
            server.plugins().enablePlugin(each);
        }
    }

    private void load(JavaPlugin stand, String yml, ClassLoader loader) {
        try {
            PluginDescriptionFile description = new PluginDescriptionFile(
                    new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8)));
            stand.init(server, description, new File(runFolder, "plugins/" + description.getName()), null, loader);
        } catch (InvalidDescriptionException failure) {
            throw new IllegalStateException(failure);
        }
        server.plugins().add(stand);
        loaded.add(stand);
    }

    /** Disables the plugins in reverse order and forgets them. */
    void shutdown() {
        for (int i = loaded.size() - 1; i >= 0; i--) {
            server.plugins().disablePlugin(loaded.get(i));
            server.plugins().remove(loaded.get(i));
        }
        loaded.clear();
        stopped = true;
    }

    /** Makes the calling thread the main thread. */
    private void main() {
        server.mainThread = Thread.currentThread();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
