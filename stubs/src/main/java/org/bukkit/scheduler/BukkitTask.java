// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.scheduler;

/** A task that the scheduler runs on the main thread, once or again and again. */
public final class BukkitTask {
    private final int id;
    final Object owner;
    final Runnable run;
    final long period;
    long due;
    private volatile boolean cancelled;

    BukkitTask(int id, Object owner, Runnable run, long due, long period) {
        this.id = id;
        this.owner = owner;
        this.run = run;
        this.due = due;
        this.period = period;
    }

    public int getTaskId() { return id; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
