/*
 * Stand-in server: the BukkitScheduler. Tasks run on the main thread when their tick comes; a task
 * scheduled from another thread is queued safely and picked up by the next tick.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduling only adds to the concurrent incoming queue. tick moves those tasks into waiting,
 * drops cancelled ones and runs the due ones ordered by due tick, then id. Repeating tasks are
 * rescheduled before they run, and one-shot tasks are cancelled first.
 */
final class HostScheduler implements BukkitScheduler {

    private final AtomicInteger ids = new AtomicInteger();
    /** Tasks handed in since the last tick, from any thread. */
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    /** Tasks waiting for their tick; main thread only. */
    private final List<Task> waiting = new ArrayList<>();
    private volatile long currentTick;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable action;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable action, long delay, long period) {
            this.owner = owner;
            this.action = action;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null || task == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        // Bukkit throws IllegalPluginAccessException for a disabled plugin; this stub throws
        // IllegalStateException instead.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        // A period of 0 repeats every tick, as on a real server.
        Task scheduled = new Task(plugin, task, delay, period == 0 ? 1 : period);
        incoming.add(scheduled);
        return scheduled;
    }

    @Override
    public void cancelTask(int taskId) {
        forEach(task -> {
            if (task.id == taskId) {
                task.cancel();
            }
        });
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        forEach(task -> {
            if (task.owner == plugin) {
                task.cancel();
            }
        });
    }

    private void forEach(Consumer<Task> action) {
        incoming.forEach(action);
        synchronized (waiting) {
            waiting.forEach(action);
        }
    }

    /** One tick on the main thread: runs every task whose tick has come, in order. */
    void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        synchronized (waiting) {
            for (Task task; (task = incoming.poll()) != null; ) {
                waiting.add(task);
            }
            waiting.removeIf(task -> task.cancelled);
            for (Task task : waiting) {
                if (task.due <= currentTick) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.due = currentTick + task.period;
            } else {
                task.cancel();
            }
            try {
                task.action.run();
            } catch (Throwable failure) {
                task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                        + task.owner.getDescription().getFullName() + " generated an exception", failure);
            }
        }
    }
}
