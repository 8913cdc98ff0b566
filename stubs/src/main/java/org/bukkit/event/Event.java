/* Stand-in for the Paper server API: base class of every event. */
package org.bukkit.event;

public abstract class Event {
    /** Kept here once for every event; only events that implement Cancellable expose it as such and are skipped by ignoreCancelled handlers. */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
