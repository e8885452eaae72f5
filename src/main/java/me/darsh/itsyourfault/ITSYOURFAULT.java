/*
 * Runs a small horror-atmosphere layer on a server, built from chance rolls on timers and player
 * events. One player at a time is the focus, picked at enable and re-picked every three minutes by
 * the grudge task. The whisper task sends visitor lines to that player. A per-player grudge score,
 * raised by chance and by standing still, sets how often the unease effects fire. Chat can queue
 * one delayed echo per player, which a slower task delivers later. Seen names are kept in a text
 * file in the data folder between restarts.
 */
package me.darsh.itsyourfault;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class ITSYOURFAULT extends JavaPlugin implements Listener {

    /* ================= CONSTANTS ================= */

    private static final String CORE = "xxitxxyouxxfxlt";

    /* ================= STATE ================= */

    private final Random random = new Random();

    // Grudge score per player (UUID keyed, kept in memory only)
    private final Map<UUID, Integer> grudge = new HashMap<>();

    // Deferred chat echoes, put by the async chat thread
    private final Map<UUID, String> delayedEchoes = new ConcurrentHashMap<>();

    // Fake “presence memory”
    private final Set<String> rememberedNames = new HashSet<>();

    /**
     * Both files are assigned only in setupMemory, so saveMemory depends on onEnable having run
     * setupMemory first.
     */
    private File memoryFile;
    private File worldFlagFile;

    // Visitors (fake personalities)
    private final List<String> visitors = Arrays.asList(
            "Herobrine",
            "Entity_303",
            "Null",
            "Observer",
            "WhiteEyes",
            "TheForgotten",
            "Watcher",
            "Echo",
            CORE
    );

    /**
     * Only CORE, Observer and Null get lines, so the other visitor names never produce a message.
     */
    private final Map<String, List<String>> visitorLines = new HashMap<>();

    /**
     * Stays null until a player is online when pickNewFocus runs; several paths check for null
     * before use.
     */
    private UUID focusedPlayer;
    private long nextFocusShift;

    /**
     * True when once.flag already existed at startup.
     */
    private boolean oneTimeEventFired = false;

    /* ================= LIFECYCLE ================= */

    @Override
    public void onEnable() {
        Bukkit.getPluginManager().registerEvents(this, this);

        setupMemory();
        setupVisitors();

        // Focus must be picked after memory and visitor setup; with nobody online it stays null
        // and nextFocusShift stays 0, so the first grudge run retries.
        pickNewFocus();

        // Start ambient systems
        new AmbientWhispers().runTaskTimer(this, 300, 500);
        // Periods are in server ticks: whispers every 500 (about 25 s), grudge every 200 (10 s),
        // echoes every 1200 (60 s).
        new GrudgeEscalation().runTaskTimer(this, 200, 200);
        new DelayedEchoTask().runTaskTimer(this, 1200, 1200);

        getLogger().info("ITSYOURFAULT enabled.");
    }

    @Override
    public void onDisable() {
        // Writes the whole name set back, one name per line, replacing the file contents.
        saveMemory();
    }

    /* ================= MEMORY ================= */

        void setupMemory() {
        memoryFile = new File(getDataFolder(), "memory.txt");
        worldFlagFile = new File(getDataFolder(), "once.flag");
        try {
            getDataFolder().mkdirs();
            if (!memoryFile.exists()) memoryFile.createNewFile();
            // Lines already in the file are merged into the set, so duplicates collapse; if an
            // IOException is thrown, the set stays as loaded so far.
            rememberedNames.addAll(Files.readAllLines(memoryFile.toPath()));
            oneTimeEventFired = worldFlagFile.exists();
        } catch (IOException ignored) {}
    }

        void saveMemory() {
        try {
            Files.write(memoryFile.toPath(), rememberedNames);
        } catch (IOException ignored) {}
    }

    /* ================= VISITORS ================= */

        void setupVisitors() {
        visitorLines.put(CORE, Arrays.asList(
                "You already said that.",
                "Wrong time.",
                "You don’t remember typing that.",
                "You were quieter before.",
                "Nothing happened. That’s worse.",
                "You felt safer a moment ago."
        ));
        visitorLines.put("Observer", Arrays.asList(
                "Still.",
                "Don’t move.",
                "That counted."
        ));
        visitorLines.put("Null", Arrays.asList(
                " ",
                " ",
                "undefined"
        ));
    }

    /* ================= FOCUS LOGIC ================= */

        void pickNewFocus() {
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (online.isEmpty()) return;

        focusedPlayer = online.get(random.nextInt(online.size())).getUniqueId();
        // Measured in wall-clock milliseconds, unlike the tick-based task periods.
        nextFocusShift = System.currentTimeMillis() + 180_000; // 3 min

        // Gives a new focus a grudge of at least 1 so the escalation roll can act on them; an
        // existing higher score is kept.
        grudge.putIfAbsent(focusedPlayer, 1);
    }

    /* ================= TASKS ================= */

    class AmbientWhispers extends BukkitRunnable {
            @Override
        public void run() {

            // Fake "left the game" message for the focused player
            if (focusedPlayer != null && random.nextInt(1000) == 0) {
                // About a 1 in 1000 chance per run, and only when the focused player is still
                // online.
                Player fake = Bukkit.getPlayer(focusedPlayer);
                if (fake != null) {
                    Bukkit.broadcastMessage("§7" + fake.getName() + " left the game");
                }
            }

            if (focusedPlayer == null) return;

            Player p = Bukkit.getPlayer(focusedPlayer);

            // If focused player isn't online, narrate absence
            if (p == null && random.nextInt(5) == 0) {
                // Sent to every online player, in roughly 1 of 5 runs while the focus is offline.
                Bukkit.broadcastMessage("§7<Observer> They were louder before.");
                return;
            }

            if (p == null) return;

            // Three of the nine visitors have lines, so about two runs in three end here without a
            // message.
            String visitor = visitors.get(random.nextInt(visitors.size()));
            // Only some visitors have lines
            if (visitorLines.get(visitor) == null) return;
            String msg = visitorLines.get(visitor)
                    .get(random.nextInt(visitorLines.get(visitor).size()));

            // Pretend chat message
            if (random.nextInt(100) < 10 && Bukkit.getOnlinePlayers().size() > 1) {
                // In about 10% of runs with two or more online, the line appears under another
                // real player's name but only the focus sees it.
                Player other = Bukkit.getOnlinePlayers().stream()
                        .filter(o -> !o.equals(p))
                        .findAny().orElse(null);

                if (other != null) {
                    p.sendMessage("§7<" + other.getName() + "> " + msg);
                    return;
                }
            }

            p.sendMessage("§8<" + visitor + "> " + msg);
        }
    }

    class DelayedEchoTask extends BukkitRunnable {
            @Override
        public void run() {
            // Offline players' echoes stay queued, and a later chat from the same player
            // overwrites their pending echo.
            for (UUID id : delayedEchoes.keySet()) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && random.nextInt(4) == 0) {
                    p.sendMessage("§8<" + CORE + "> " + delayedEchoes.get(id));
                    // The loop breaks right after, so at most one echo is delivered per run.
                    delayedEchoes.remove(id);
                    break;
                }
            }
        }
    }

    class GrudgeEscalation extends BukkitRunnable {
            @Override
        public void run() {

            // Re-picking can land on the same player; the deadline resets either way.
            if (System.currentTimeMillis() > nextFocusShift) {
                pickNewFocus();
            }

            for (Player p : Bukkit.getOnlinePlayers()) {
                // The grudge roll comes first; only when it misses does the player face a
                // level-in-300 roll, so level 0 never triggers unease and level 3 does about 1% of
                // runs.
                int level = grudge.getOrDefault(p.getUniqueId(), 0);

                // Occasionally raise the grudge, otherwise maybe act on it
                if (random.nextInt(400) == 0) {
                    grudge.put(p.getUniqueId(), level + 1);
                } else if (random.nextInt(300) < level) {
                    applyUnease(p, level);
                }
            }
        }
    }

        void applyUnease(Player p, int level) {
        // Darkness lasts 40 ticks with the particle and ambient flags off; case 3 does nothing, so
        // a quarter of calls have no effect.
        switch (random.nextInt(4)) {
            case 0 -> p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 40, 0, false, false));
            case 1 -> p.playSound(p.getLocation(), Sound.AMBIENT_CAVE, 0.4f, 0.5f);
            case 2 -> p.sendMessage("§8<" + CORE + "> …");
            case 3 -> { }
        }
    }

    /* ================= EVENTS ================= */

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();

        // Sometimes greet returning players who have a grudge
        if (grudge.getOrDefault(p.getUniqueId(), 0) > 0 && random.nextInt(3) == 0) {
            // Sent 60 ticks after joining, in about one in three joins by a player with a grudge
            // above 0.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                p.sendMessage("§8<" + CORE + "> You came back anyway.");
            }, 60);
        }

        // Remember the name, rarely corrupted
        rememberedNames.add(corruptName(p.getName()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        if (e.getPlayer().getUniqueId().equals(focusedPlayer) && random.nextBoolean()) { }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        String msg = e.getMessage();

        // One message in 20 is stored for DelayedEchoTask.
        if (random.nextInt(20) == 0) {
            delayedEchoes.put(p.getUniqueId(), msg);
        }

        // Trigger phrase "Its Not Real" (case-insensitive)
        if (msg.equalsIgnoreCase("Its Not Real")) {
            // The chat event runs off the main thread, so the replies and the health change are
            // scheduled back onto it.
            Bukkit.getScheduler().runTask(this, () -> {
                p.sendMessage("§4<" + CORE + "> HE IS GOD");
            });
            Bukkit.getScheduler().runTaskLater(this, () -> {
                p.sendMessage("§4<" + CORE + "> HE IS EVERYTHING");
                // At 20 health this leaves 6, at 10 it leaves 2, and a player at 1 is set to 2.
                p.setHealth(Math.max(2, p.getHealth() - 14));
            }, 20);
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        // Standing still occasionally raises the grudge
        if (e.getFrom().distance(e.getTo()) == 0.0) {
            // Move events also fire for pure head turns, which have zero distance and count here
            // as standing still.
            if (random.nextInt(500) == 0) {
                grudge.put(e.getPlayer().getUniqueId(),
                        grudge.getOrDefault(e.getPlayer().getUniqueId(), 0) + 1);
            }
        }
    }

    /* ================= HELPERS ================= */

        String corruptName(String name) {
        // Returns the name unchanged 49 times in 50.
        if (random.nextInt(50) != 0) return name;
        int i = random.nextInt(name.length());
        // Raises one character by one code point, so "Steve" with i = 2 becomes "Stfve".
        return name.substring(0, i) + (char) (name.charAt(i) + 1) + name.substring(i + 1);
    }
}
