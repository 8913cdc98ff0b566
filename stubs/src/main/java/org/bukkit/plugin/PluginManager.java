/* Stand-in for the Paper server API: event registration and delivery. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's public @EventHandler methods (static ones too) that take one Event. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the matching handlers, LOWEST to MONITOR, skipping ignoreCancelled ones once the event is cancelled. */
    void callEvent(Event event);
}
