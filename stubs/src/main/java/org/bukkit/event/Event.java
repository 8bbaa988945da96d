/* Stand-in for the Spigot 1.21 API class org.bukkit.event.Event: the base of every event; the host dispatches them to @EventHandler methods. */
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /** What happens to the default action of an event. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
