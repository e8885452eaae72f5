// Stand-in for the Bukkit API (see README.md).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
