/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Display: a display entity and how it faces the viewer. */
package org.bukkit.entity;

public interface Display extends Entity {

    void setBillboard(Billboard billboard);

    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }
}
