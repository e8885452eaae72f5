// Stand-in for a server (see README.md): it loads the plug-in, fires player events and runs
// scheduled tasks tick by tick.
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Host {

    record Task(Runnable run, long due, long period) {}

    final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long now;
    public final JavaPlugin plugin;

    /** Loads the plug-in from a jar or classes folder, gives it plugins/NAME and enables it. */
    public Host(String path, File plugins) throws Exception {
        Bukkit.host = this;
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(path).toURI().toURL()}, getClass().getClassLoader());
        Properties yml = new Properties();
        // Reads plugin.yml as Java properties, so only plain key: value lines are understood,
        // where a server parses full YAML.
        yml.load(loader.findResource("plugin.yml").openStream());
        plugin = (JavaPlugin) loader.loadClass(yml.getProperty("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(plugins, yml.getProperty("name")));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(args[0], new File("plugins"));
        Scanner in = new Scanner(System.in);
        while (host.command(in.hasNextLine() ? in.nextLine() : "stop")) {}
    }

    /** Returns false once stopped. */
    public boolean command(String line) throws ReflectiveOperationException {
        String[] w = line.trim().split(" +", 3);
        try {
            switch (w[0]) {
                case "join" -> {
                    online.put(w[1], new Player(w[1]));
                    callEvent(new PlayerJoinEvent(online.get(w[1])));
                }
                case "quit" -> {
                    callEvent(new PlayerQuitEvent(online(w[1])));
                    online.remove(w[1]);
                }
                case "chat" -> {
                    // The chat event runs on the calling thread, where a server fires it off the
                    // main thread, and the line is broadcast with no cancel check.
                    callEvent(new AsyncPlayerChatEvent(online(w[1]), w[2]));
                    Bukkit.broadcastMessage("<" + w[1] + "> " + w[2]);
                }
                case "move" -> {
                    Player p = online(w[1]);
                    String[] xyz = w[2].split(" +");
                    Location to = new Location(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                    callEvent(new PlayerMoveEvent(p, p.getLocation(), to));
                    p.teleport(to);
                }
                case "tick" -> tick(Long.parseLong(w[1]));
                case "stop" -> {
                    plugin.onDisable();
                    return false;
                }
                default -> throw new IllegalArgumentException("unknown command");
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            System.out.println("Wrong line '" + line + "': " + e.getMessage());
        }
        return true;
    }

    private Player online(String name) {
        Player p = online.get(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) handlers.put(m, listener);
        }
    }

    void callEvent(Object event) throws ReflectiveOperationException {
        for (Map.Entry<Method, Listener> h : handlers.entrySet()) {
            // A handler's exception escapes as InvocationTargetException and stops the command,
            // where Bukkit logs it and goes on.
            if (h.getKey().getParameterTypes()[0].isInstance(event)) h.getKey().invoke(h.getValue(), event);
        }
    }

    public void runTask(JavaPlugin plugin, Runnable run) {
        runTaskLater(plugin, run, 1);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable run, long delay) {
        runTaskTimer(plugin, run, delay, 0);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable run, long delay, long period) {
        tasks.add(new Task(run, now + delay, period));
    }

    void tick(long ticks) {
        for (long end = now + ticks; now < end; ) {
            now++;
            for (Task t : List.copyOf(tasks)) {
                if (t.due > now) continue;
                tasks.remove(t);
                if (t.period > 0) runTaskTimer(plugin, t.run, t.period, t.period);
                t.run.run();
            }
        }
    }
}
