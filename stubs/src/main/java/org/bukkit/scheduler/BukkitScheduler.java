// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks on the main thread: {@link #tick()} is called 20 times a second by the server's tick loop and
 * runs every task that is due. Asynchronous tasks run on threads of their own.
 */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;
    private int nextId = 1;

    private synchronized BukkitTask add(JavaPlugin owner, Runnable run, long delay, long period) {
        BukkitTask t = new BukkitTask(nextId++, owner, run, tick + Math.max(1, delay), period <= 0 ? 0 : Math.max(1, period));
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable run) { return add(plugin, run, 1, 0); }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable run, long delay) { return add(plugin, run, delay, 0); }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable run, long delay, long period) {
        return add(plugin, run, delay, period);
    }

    /** A repeating task that is handed itself, so that it can cancel itself. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Consumer<BukkitTask> run, long delay, long period) {
        BukkitTask[] self = new BukkitTask[1];
        synchronized (this) {
            self[0] = add(plugin, () -> run.accept(self[0]), delay, period);
        }
        return self[0];
    }

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
        return runTaskTimer(plugin, run, delay, period).getTaskId();
    }

    public synchronized void cancelTask(int id) {
        for (BukkitTask t : tasks) if (t.getTaskId() == id) t.cancel();
    }

    /** Cancels every task of that owner (when a plug-in is disabled). */
    public synchronized void cancelTasks(JavaPlugin plugin) {
        for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable run) {
        BukkitTask t;
        synchronized (this) {
            t = new BukkitTask(nextId++, plugin, run, tick, 0);
        }
        Thread th = new Thread(() -> guarded(t), "Scheduler async task #" + t.getTaskId());
        th.setDaemon(true);
        th.start();
        return t;
    }

    /** Runs the call on the main thread at the next tick; the future holds its result. */
    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> call) {
        FutureTask<T> f = new FutureTask<>(call);
        runTask(plugin, f);
        return f;
    }

    /** One tick of the main thread: runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) if (t.due <= tick) due.add(t);
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            guarded(t);
            synchronized (this) {
                if (t.period > 0) t.due = tick + t.period;
                else tasks.remove(t);
            }
        }
    }

    private static void guarded(BukkitTask t) {
        try {
            t.run.run();
        } catch (Throwable e) {
            Bukkit.getLogger().log(Level.WARNING, "Task #" + t.getTaskId() + " generated an exception", e);
        }
    }
}
