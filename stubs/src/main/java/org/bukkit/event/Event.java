/* Stand-in for the Spigot 1.21 API class org.bukkit.event.Event: the base of every event; the host dispatches them to @EventHandler methods. */
package org.bukkit.event;

public abstract class Event {

    public Event() {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** What happens to the default action of an event. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
