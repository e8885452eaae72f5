// Stand-in for the Bukkit API (see README.md).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {

    static Host host;

    /**
     * Gives the host itself, not Bukkit's separate plugin manager.
     */
    public static Host getPluginManager() {
        return host;
    }

    public static Host getScheduler() {
        return host;
    }

    public static Collection<Player> getOnlinePlayers() {
        return host.online.values();
    }

    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findAny().orElse(null);
    }

    public static void broadcastMessage(String message) {
        getOnlinePlayers().forEach(p -> p.sendMessage(message));
    }
}
