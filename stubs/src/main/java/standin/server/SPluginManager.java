// Stand-in server (host side): the plugin manager - plug-in registry and @EventHandler dispatch.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Handlers are matched to an event by its class being assignable to their parameter type, cut off
 * at classes in OWN_HANDLER_LIST, where Bukkit keys them by each event's own HandlerList.
 */
final class SPluginManager implements PluginManager {
    /** Events that keep their own handler list, so handlers of their supertypes do not see them. */
    private static final Set<String> OWN_HANDLER_LIST = Set.of("org.bukkit.event.player.PlayerTeleportEvent");

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Handler>> cache = new ConcurrentHashMap<>();

    private record Handler(Listener listener, Method method, Class<?> eventType, int slot, boolean ignoreCancelled, Plugin plugin) {
    }

    synchronized void addPlugin(Plugin p) {
        plugins.put(p.getName(), p);
    }

    void unregisterAll(Plugin p) {
        handlers.removeIf(h -> h.plugin == p);
        cache.clear();
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        Plugin p = plugins.get(name);
        if (p == null) {
            for (Plugin q : plugins.values()) {
                if (q.getName().equalsIgnoreCase(name)) {
                    return q;
                }
            }
        }
        return p;
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // No check that the plug-in is enabled is made, where Bukkit throws
        // IllegalPluginAccessException for a disabled one.
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                methods.add(m);
            }
        }
        Set<String> seen = new java.util.HashSet<>();
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])
                    || m.isBridge() || m.isSynthetic()) {
                continue;
            }
            String sig = m.getName() + m.getParameterTypes()[0].getName();
            if (!seen.add(sig)) {
                continue; // overridden in a subclass: only the most specific one counts
            }
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, m.getParameterTypes()[0], eh.priority().getSlot(), eh.ignoreCancelled(), plugin));
        }
        cache.clear();
    }

    private List<Handler> handlersFor(Class<?> eventClass) {
        return cache.computeIfAbsent(eventClass, ec -> {
            List<Handler> list = new ArrayList<>();
            for (Handler h : handlers) {
                if (h.eventType.isAssignableFrom(ec) && !separated(ec, h.eventType)) {
                    list.add(h);
                }
            }
            list.sort(Comparator.comparingInt(Handler::slot)); // stable: registration order within a priority
            return list;
        });
    }

    private static boolean separated(Class<?> eventClass, Class<?> handlerType) {
        for (Class<?> c = eventClass; c != null && c != handlerType; c = c.getSuperclass()) {
            if (OWN_HANDLER_LIST.contains(c.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made; Bukkit throws IllegalStateException for an asynchronous event
        // called on the main thread or a synchronous one called off it.
        for (Handler h : handlersFor(event.getClass())) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                Logger.getLogger("server").log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + (h.plugin == null ? "?" : h.plugin.getName()) + " (" + h.listener.getClass().getName() + "."
                        + h.method.getName() + ")", e.getCause());
            } catch (IllegalAccessException e) {
                Logger.getLogger("server").log(Level.SEVERE, "Could not call handler " + h.method, e);
            }
        }
    }
}
