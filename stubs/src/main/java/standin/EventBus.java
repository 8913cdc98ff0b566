/* Stand-in for the Paper server API: delivers events to registered @EventHandler methods. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Calls registered handlers whose event type matches, in priority order; unlike Paper, it never
 * rejects a disabled plugin's registration or an event fired on the wrong thread.
 */
final class EventBus implements PluginManager {
    private record Handler(Listener listener, Method method, Class<?> eventType, EventHandler settings, Plugin plugin) {
    }

    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    EventBus(StandInServer server) {
        this.server = server;
    }

    /** Within one listener, handlers are taken in method-name order so the order does not vary between runs. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Non-public handler methods are skipped here, unlike Bukkit, which also registers them.
        Method[] methods = listener.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName).thenComparing(Method::toString));
        for (Method method : methods) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, method.getParameterTypes()[0], settings, plugin));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> ordered = handlers.stream()
                .sorted(Comparator.comparing(handler -> handler.settings().priority()))
                .toList();
        for (Handler handler : ordered) {
            if (!handler.eventType().isInstance(event)) {
                continue;
            }
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.printError("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.printError("Could not call " + handler.method(), e);
            }
        }
    }
}
