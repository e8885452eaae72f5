/*
 * Drives the plug-in with Host text commands and checks what players were shown, which Player
 * prints to System.out as "[name] text". Each test gets a new temporary plugins folder and a new
 * Host, built after System.out is redirected so lines printed while enabling are kept. seen()
 * holds everything since the last out.reset(), so checks also match earlier output. Some tests run
 * the plug-in's inner tasks directly, outside the tick loop.
 */
package me.darsh.itsyourfault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Pattern;

import org.bukkit.Host;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Loads the plug-in through the stand-in host, as a server would, and reads what players are shown.
// Where the plug-in rolls dice, each loop is long enough that a miss has odds below one in a billion.
class ITSYOURFAULTTest {

    /**
     * Put unquoted into the regexes below, which holds only while it has no regex special
     * characters.
     */
    static final String CORE = "xxitxxyouxxfxlt";

    @TempDir
    File dir;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Host host;

    @BeforeEach
    void start() throws Exception {
        // Autoflush keeps out current after each println.
        System.setOut(new PrintStream(out, true));
        host = new Host("target/classes", dir);
    }

    /**
     * A bad command is printed as a Wrong line message, not thrown, so it shows up only as a
     * failed assertion.
     */
    void run(String... lines) throws Exception {
        for (String line : lines) host.command(line);
    }

    String seen() {
        return out.toString();
    }

    ITSYOURFAULT plugin() {
        return (ITSYOURFAULT) host.plugin;
    }

    @Test
    void enableMakesMemoryAndDisableWritesBackEveryName() throws Exception {
        Path memory = dir.toPath().resolve("ITSYOURFAULT/memory.txt");
        assertEquals(List.of(), Files.readAllLines(memory));
        run("stop");
        Files.write(memory, List.of("Steve", "Steve"));
        // The plug-in logger is named after the data folder; StreamHandler buffers, hence the
        // flush before reading log.
        Logger logger = Logger.getLogger("ITSYOURFAULT");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        logger.addHandler(handler);
        host = new Host("target/classes", dir);
        handler.flush();
        logger.removeHandler(handler);
        assertTrue(log.toString().contains("ITSYOURFAULT enabled."));
        for (int i = 0; i < 6; i++) run("join Alex", "quit Alex");
        run("stop");
        List<String> names = Files.readAllLines(memory);
        // Steve, read twice from the file and never online, must be written back once.
        assertEquals(1, Collections.frequency(names, "Steve"));
        assertTrue(names.contains("Alex"));
    }

    @Test
    void returningPlayerWithGrudgeIsGreetedSixtyTicksLater() throws Exception {
        run("join Alex", "tick 200", "join Bob");
        assertOnlyAlexIsGreetedOnRejoining();
    }

    /**
     * Rejoins take no ticks; the greeting must come at tick 60, not 59, and only to Alex.
     */
    void assertOnlyAlexIsGreetedOnRejoining() throws Exception {
        for (int i = 0; i < 60; i++) run("quit Alex", "join Alex", "quit Bob", "join Bob");
        run("tick 59");
        assertFalse(seen().contains("You came back anyway."));
        run("tick 1");
        assertTrue(seen().contains("[Alex] §8<" + CORE + "> You came back anyway."));
        assertFalse(seen().contains("[Bob] §8<"));
    }

    @Test
    void corruptNameShiftsOneCharacterUpOneCodePoint() {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 1100; i++) names.add(plugin().corruptName("Alex"));
        // Allowed: Alex unchanged or with one letter raised a code point, e.g. l to m giving Amex;
        // at least two distinct results must show.
        assertTrue(names.size() > 1 && Set.of("Alex", "Blex", "Amex", "Alfx", "Aley").containsAll(names), names::toString);
    }

    @Test
    void triggerPhraseInAnyCaseRepliesThenTakesHealthDownToTwo() throws Exception {
        run("join Alex", "chat Alex its not real", "tick 1");
        assertTrue(seen().contains("[Alex] §4<" + CORE + "> HE IS GOD"));
        run("tick 18");
        assertFalse(seen().contains("HE IS EVERYTHING"));
        run("tick 1");
        // First hit takes health 20 to 6, the capitals repeat 6 to 2, each twenty ticks after its
        // chat.
        assertTrue(seen().contains("[Alex] §4<" + CORE + "> HE IS EVERYTHING\n[Alex] health 20.0 -> 6.0"));
        run("chat Alex ITS NOT REAL", "tick 20");
        assertTrue(seen().contains("health 6.0 -> 2.0"));
        // A trailing ! or an apostrophe must trigger nothing.
        out.reset();
        run("chat Alex its not real!", "chat Alex it's not real", "tick 20");
        assertFalse(seen().contains("HE IS") || seen().contains("health"));
    }

    @Test
    void newestKeptChatLineEchoesBackOnce() throws Exception {
        run("join Alex");
        for (int i = 0; i < 500; i++) run("chat Alex old");
        for (int i = 0; i < 500; i++) run("chat Alex hush");
        out.reset();
        run("tick 1199");
        assertFalse(seen().contains("hush"));
        run("tick " + 1200 * 80);
        // Each println ends in a newline, so split drops no trailing empty piece and length minus
        // one counts the echoes.
        assertEquals(1, seen().split("\\[Alex\\] §8<" + CORE + "> hush").length - 1);
        assertFalse(seen().contains("> old"));
        // The echo task runs here while another thread fires chats, so both act at once; an
        // exception from run() fails the test.
        Thread chat = new Thread(() -> {
            for (int i = 0; i < 200000; i++) plugin().onChat(new AsyncPlayerChatEvent(new Player("P" + i), "x"));
        });
        chat.start();
        while (chat.isAlive()) plugin().new DelayedEchoTask().run();
    }

    @Test
    void focusHearsVisitorsAndIsMissedWhenGone() throws Exception {
        run("join Alex", "tick 200", "join Bob", "tick " + 500 * 700);
        assertTrue(seen().contains("[Alex] §8<Observer> ") && seen().contains("[Alex] §7<Bob> "));
        // Fails on an §8 speaker other than CORE, Observer or Null, and on Bob getting Observer or
        // Null lines or a §7 line spoken as Alex.
        assertFalse(Pattern.compile("§8<(?!" + CORE + "|Observer|Null)|\\[Bob\\] §(8<(Observer|Null)|7<Alex)").matcher(seen()).find());
        ITSYOURFAULT.AmbientWhispers whispers = plugin().new AmbientWhispers();
        // Direct runs, no ticks; Bob must see a leave line for Alex while Alex is still online.
        for (int i = 0; i < 25000; i++) whispers.run();
        assertTrue(seen().contains("[Bob] §7Alex left the game"));
        run("quit Alex");
        for (int i = 0; i < 100; i++) whispers.run();
        assertTrue(seen().contains("[Bob] §7<Observer> They were louder before."));
    }

    @Test
    void grudgeBringsEveryKindOfUnease() throws Exception {
        run("join Alex", "tick 200");
        ITSYOURFAULT.GrudgeEscalation escalation = plugin().new GrudgeEscalation();
        // Darkness for 40 ticks, a cave sound at volume 0.4 and pitch 0.5, and an ellipsis must
        // each appear at least once.
        for (int i = 0; i < 25000; i++) escalation.run();
        assertTrue(seen().contains("[Alex] PotionEffect[type=DARKNESS, duration=40, amplifier=0, ambient=false, particles=false]"));
        assertTrue(seen().contains("[Alex] sound AMBIENT_CAVE 0.4 0.5"));
        assertTrue(seen().contains("[Alex] §8<" + CORE + "> …"));
    }

    @Test
    void noGrudgeBringsNoUnease() throws Exception {
        // A line starting P, s or § after a name means a potion, sound or colored message.
        for (int i = 0; i < 5000; i++) run("join P" + i);
        run("tick 200");
        // Only the new focus has a grudge at the first run.
        assertTrue(Pattern.compile("\\[(P\\d+)\\] (P|s|§)").matcher(seen()).results().map(m -> m.group(1)).distinct().count() <= 1);
    }

    @Test
    void standingStillBuildsAGrudgeButMovingDoesNot() throws Exception {
        run("join Alex", "join Bob");
        // Alex stays put while Bob moves one block further on x in each of 10999 rounds, with no
        // ticks passing.
        for (int i = 1; i < 11000; i++) run("move Alex 0 0 0", "move Bob " + i + " 0 0");
        assertOnlyAlexIsGreetedOnRejoining();
    }
}
