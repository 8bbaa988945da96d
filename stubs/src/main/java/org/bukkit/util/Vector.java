/* Stand-in for the Spigot 1.21 API class org.bukkit.util.Vector: a 3D vector, as BlockDispenseEvent carries the velocity. */
package org.bukkit.util;

public class Vector {

    protected double x;
    protected double y;
    protected double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
