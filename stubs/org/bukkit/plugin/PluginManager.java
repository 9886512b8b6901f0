// Stand-in for Paper 1.21.1's org.bukkit.plugin.PluginManager: the enabled plug-ins and their event listeners.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> enabled = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public void enable(Plugin plugin) { enabled.put(plugin.getName(), plugin); }

    public Plugin getPlugin(String name) { return enabled.get(name); }

    public boolean isPluginEnabled(String name) { return enabled.containsKey(name); }

    public void registerEvents(Listener listener, Plugin plugin) { listeners.add(listener); }

    /** Hands the event to each @EventHandler method whose parameter takes it. */
    public void callEvent(Object event) {
        for (Listener listener : listeners) {
            // Only public methods are found and the plugin argument is ignored, where Bukkit also
            // registers non-public handlers.
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        // A failing handler ends the call, where Bukkit logs the failure and goes
                        // on.
                        throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
                    }
                }
            }
        }
    }
}
