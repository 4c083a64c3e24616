// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

  private record Handler(Listener listener, Method method, EventHandler info) {}

  /** Kept sorted by priority; handlers of one priority stay in the order they were registered. */
  private final List<Handler> handlers = new ArrayList<>();

  /** Registers each public method annotated @EventHandler that takes one event. */
  public void registerEvents(Listener listener, JavaPlugin plugin) {
    for (Method m : listener.getClass().getMethods()) {
      EventHandler info = m.getAnnotation(EventHandler.class);
      if (info != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
        handlers.add(new Handler(listener, m, info));
      }
    }
    handlers.sort(Comparator.comparing(h -> h.info().priority()));
  }

  public void callEvent(Event event) {
    for (Handler h : handlers) {
      if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
      if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
      try {
        h.method().invoke(h.listener(), event);
      } catch (InvocationTargetException e) {
        throw new IllegalStateException("Could not pass event " + event.getClass().getSimpleName(), e.getCause());
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
