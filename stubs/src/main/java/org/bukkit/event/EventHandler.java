/* Stand-in for the Spigot 1.21 API annotation org.bukkit.event.EventHandler: marks an event handler method. */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** True: the handler does not see events that an earlier handler cancelled. */
    boolean ignoreCancelled() default false;
}
