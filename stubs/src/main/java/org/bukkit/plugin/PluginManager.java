// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps the listeners' {@link EventHandler} methods and hands events to them. */
public final class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler how) {}

    private final List<Handler> handlers = new ArrayList<>();

    /** Registers every method of the listener that is marked {@link EventHandler} and takes one event. */
    public synchronized void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods()) {
                EventHandler how = m.getAnnotation(EventHandler.class);
                if (how == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, how));
            }
        handlers.sort(Comparator.comparing(h -> h.how().priority()));
    }

    /** Hands the event to every handler of its type, by priority; cancelled events skip the handlers that ignore them. */
    public void callEvent(Event event) {
        List<Handler> now;
        synchronized (this) {
            now = new ArrayList<>(handlers);
        }
        for (Handler h : now) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.how().ignoreCancelled() && event.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Disables the plug-in: runs its onDisable, cancels its tasks and drops its listeners. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        Bukkit.getScheduler().cancelTasks(plugin);
        synchronized (this) {
            handlers.removeIf(h -> h.plugin() == plugin);
        }
    }
}
