/*
 * Runs plugin work on the right thread. On Spigot and Paper everything goes through Bukkit's
 * scheduler on the main thread. On Folia, told by its RegionizedServer class, work goes to the
 * global region, the region of a location or the scheduler of an entity; those schedulers are
 * reached by reflection, so nothing of Paper's API is needed to compile or to run elsewhere.
 */
package net.beltaza.eggs.lib.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler {

    /** A scheduled repeating or delayed task. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

    private static final String GLOBAL = "io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler";
    private static final String REGION = "io.papermc.paper.threadedregions.scheduler.RegionScheduler";
    private static final String ENTITY = "io.papermc.paper.threadedregions.scheduler.EntityScheduler";
    private static final String SCHEDULED = "io.papermc.paper.threadedregions.scheduler.ScheduledTask";

    private Scheduler() {
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the action every periodTicks, the first time after delayTicks. */
    public static Task timer(Plugin plugin, Runnable action, long delayTicks, long periodTicks) {
        if (FOLIA) {
            // Folia refuses delays below one tick.
            Object task = call(server("getGlobalRegionScheduler"), GLOBAL, "runAtFixedRate",
                    plugin, (Consumer<Object>) scheduled -> action.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
            return () -> call(task, SCHEDULED, "cancel");
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, action, delayTicks, periodTicks);
        return task::cancel;
    }

    public static void later(Plugin plugin, Runnable action, long delayTicks) {
        if (FOLIA) {
            call(server("getGlobalRegionScheduler"), GLOBAL, "runDelayed",
                    plugin, (Consumer<Object>) scheduled -> action.run(), Math.max(1, delayTicks));
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, action, delayTicks);
    }

    /**
     * Runs the action on the thread that owns the entity: at once when called on the server
     * thread, else the next tick. On Folia it always goes through the entity's scheduler, and
     * does not run once the entity is gone.
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable action) {
        if (FOLIA) {
            Object scheduler = call(entity, Entity.class.getName(), "getScheduler");
            call(scheduler, ENTITY, "run", plugin, (Consumer<Object>) scheduled -> action.run(), null);
            return;
        }
        if (Bukkit.isPrimaryThread()) {
            action.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, action);
        }
    }

    /** Runs the action on the region owning the location; the next tick on the main thread elsewhere. */
    public static void atLocation(Plugin plugin, Location location, Runnable action) {
        if (FOLIA) {
            call(server("getRegionScheduler"), REGION, "execute", plugin, location, action);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, action);
    }

    /** Runs the action the next tick on the global region, or on the main thread. */
    public static void global(Plugin plugin, Runnable action) {
        if (FOLIA) {
            call(server("getGlobalRegionScheduler"), GLOBAL, "execute", plugin, action);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, action);
    }

    private static Object server(String getter) {
        return call(Bukkit.getServer(), Server.class.getName(), getter);
    }

    /**
     * Calls the public method of that name and number of parameters declared by the type (the
     * Folia schedulers have no two such methods alike).
     */
    private static Object call(Object target, String type, String name, Object... args) {
        try {
            for (Method method : Class.forName(type).getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(type + "." + name);
        } catch (InvocationTargetException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Folia scheduler not reachable: " + type + "." + name, failure);
        }
    }

    private static boolean present(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }
}
