package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Bukkit API: hands events to the @EventHandler methods of registered listeners
 * and disables plug-ins.
 */
public class PluginManager {
    private final Server server;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /** Calls onDisable, then drops the plug-in's listeners and tasks. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        // Every listener is dropped, whoever registered it; Bukkit removes only the disabled
        // plug-in's listeners.
        listeners.clear();
        server.getScheduler().cancelTasks(plugin);
    }

    public <T extends Event> T callEvent(T event) {
        for (Listener listener : listeners) {
            // Only public handler methods are found here; Bukkit also registers private ones
            // declared in the listener class.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        e.getCause().printStackTrace();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return event;
    }
}
