// Stand-in for the Bukkit API (see README.md).
package org.bukkit;

public record Location(double x, double y, double z) {

    public double distance(Location o) {
        return Math.sqrt((x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z));
    }
}
