/* Stand-in for the Paper server API: base class of every event. */
package org.bukkit.event;

public abstract class Event {
}
