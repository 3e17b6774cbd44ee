/*
 * Starts a local rank server from stubs/RankServer.java on a free port, gathers its output in
 * serverLines, and starts the MIDlet from a copy of the JAD whose Results-Server entry points at
 * that port. Each test walks the main menu to the scores page, checks whether the left soft key
 * offers sending, types a name with multi-tap keys and confirms it, and watches which page
 * follows. Test c stops the server and relies on the name test b typed, so the name order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue "Online scores" through the real MIDlet: the scores page offers sending only with a score,
 * the name entry, and the sent and not-sent pages against the stand-in in stubs/ on a free port.
 * The tests share one MIDlet, so they run in name order and each starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest
{
    /**
     * Level indexes of the scores page, the sent and not-sent pages and the sending screen.
     */
    private static final int SCORES = 2, SENT = 17, NOT_SENT = 18, SENDING = 25;
    private static final List<String> serverLines = new CopyOnWriteArrayList<>();
    private static Process server;

    @BeforeClass
    public static void startServerAndMidlet() throws IOException
    {
        int port;
        // Port 0 asks the system for a free port; the probe socket is closed before the server
        // binds it.
        try (ServerSocket probe = new ServerSocket(0))
        {
            port = probe.getLocalPort();
        }
        // The java launcher runs the single source file directly with the port as its argument;
        // stderr is merged so every line reaches serverLines.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java", "" + port)
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        Thread reader = new Thread(() ->
        {
            try
            {
                for (String line; (line = out.readLine()) != null; )
                    serverLines.add(line);
            }
            catch (IOException e)
            {
            }
        });
        // Daemon so the blocked read does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // No request is made until a line containing listening has arrived.
        Harness.waitFor("the stand-in", () -> serverLines.stream().anyMatch(l -> l.contains("listening")));
        // Beside target/game.jad, so that its relative MIDlet-Jar-URL still holds.
        File jad = File.createTempFile("online", ".jad", new File("target"));
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("target/game.jad").toPath()), StandardCharsets.UTF_8);
        // (?m) makes ^ and $ match per line, so only the Results-Server line changes; the assert
        // fails if the JAD had no such line.
        text = text.replaceAll("(?m)^Results-Server:.*$", "Results-Server: http://127.0.0.1:" + port + "/rank");
        assertTrue(text.contains("Results-Server: http://127.0.0.1:" + port + "/rank"));
        Files.write(jad.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Harness.startToMainMenu(jad.getPath());
    }

    @AfterClass
    public static void stopServer()
    {
        if (server != null)
            server.destroyForcibly();
    }

    @Test
    public void a_withAllScoresZeroSendingIsNotOffered()
    {
        for (int[] mode : GameEngine.highScores)
            for (int score : mode)
                assertEquals("a best score at the start", 0, score);
        openScores();
        // -1 means the scores page has no left soft key action.
        assertEquals("left soft key on the scores page", -1, GameEngine.currentScene.getLevel(SCORES).getLeftSoftKey());
        // Held ten passes and then paused, so any action would have shown before state and level
        // are checked.
        Harness.hold(Harness.SOFT1, 10, () -> true);
        Harness.sleep(200);
        assertEquals("state after the left soft key", 3, GameEngine.getState());
        assertTrue(Harness.atLevel(SCORES));
        backToMainMenu();
    }

    @Test
    public void b_withServerUpTheNameIsSent() throws InterruptedException
    {
        // A best score in mode 1 makes sending available.
        GameEngine.highScores[1][0] = 500;
        openScores();
        assertEquals("left soft key offers sending", 5, GameEngine.currentScene.getLevel(SCORES).getLeftSoftKey());
        // State 5 is the name entry, which opens with an empty name.
        Harness.hold(Harness.SOFT1, 2, () -> GameEngine.getState() == 5);
        assertEquals("", name());
        Harness.hold(Harness.SOFT1, 10, () -> true);
        Harness.sleep(200);
        assertEquals("left soft with no name does not confirm", 5, GameEngine.getState());
        // Three presses of 2 within the multi-tap window cycle A, B, C in place.
        type('2', "A");
        type('2', "B");
        type('2', "C");
        Harness.sleep(700); // the multi-tap window closes
        // After the pause the next 2 starts a new letter; 8 and 9 add T and W, and SOFT2 deletes
        // the last letter.
        type('2', "CA");
        type('8', "CAT");
        type('9', "CATW");
        type(Harness.SOFT2, "CAT");
        // The sending screen is left out of the watch, so the scores page is followed only by the
        // sent page.
        assertEquals(Arrays.asList(SCORES, SENT), confirmAndWatch(SENT));
        // The server's line carries the name CAT and the score 500.
        Harness.waitFor("the stand-in's line", () -> serverLines.contains("RankServer got RANK|NDS|CAT|0|0|0|0|500|0|0& -> 0|1|0|0"));
        // Fire on the result page returns to the scores page.
        Harness.hold(Harness.FIRE, 2, () -> Harness.atLevel(SCORES));
        backToMainMenu();
    }

    @Test
    public void c_withServerDownTheNameIsNotSent() throws InterruptedException
    {
        // Waiting for the process to exit makes sure nothing accepts the request.
        server.destroy();
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        // Line count before sending; it must not grow, as the server is gone.
        int lines = serverLines.size();
        openScores();
        Harness.hold(Harness.SOFT1, 2, () -> GameEngine.getState() == 5);
        // The name typed in test b is offered again.
        assertEquals("the last name is offered", "CAT", name());
        // Each SOFT2 deletes one letter; on the empty name SOFT2 leaves the entry for the scores
        // page.
        type(Harness.SOFT2, "CA");
        type(Harness.SOFT2, "C");
        type(Harness.SOFT2, "");
        Harness.hold(Harness.SOFT2, 2, () -> GameEngine.getState() == 3 && Harness.atLevel(SCORES));
        // Reopening offers CAT again, so deleting letters did not change the kept name.
        Harness.hold(Harness.SOFT1, 2, () -> GameEngine.getState() == 5);
        assertEquals("CAT", name());
        assertEquals(Arrays.asList(SCORES, NOT_SENT), confirmAndWatch(NOT_SENT));
        assertEquals(lines, serverLines.size());
        Harness.hold(Harness.FIRE, 2, () -> Harness.atLevel(SCORES));
        backToMainMenu();
    }

    private static void openScores()
    {
        MenuPanel menu = GameEngine.currentScene.getLevel(0);
        // Steps down until item 3 is selected, at most eight times, waiting for each press to move
        // the selection, so it works from any starting item.
        for (int i = 0; i < 8 && menu.getSelectedIndex() != 3; i++)
        {
            int at = menu.getSelectedIndex();
            Harness.hold(Harness.DOWN, 2, () -> menu.getSelectedIndex() != at);
        }
        Harness.hold(Harness.FIRE, 2, () -> Harness.atLevel(SCORES) && GameEngine.getState() == 3);
    }

    private static void backToMainMenu()
    {
        Harness.hold(Harness.SOFT2, 2, () -> Harness.atLevel(0) && GameEngine.getState() == 3);
    }

    private static void type(int key, String expected)
    {
        // Holds the key until the entry shows the expected text, after the usual two passes.
        Harness.hold(key, 2, () -> expected.equals(name()));
    }

    private static String name()
    {
        try
        {
            // nameEntry is a private static field, so it is read by reflection with a null
            // instance.
            Field field = GameEngine.class.getDeclaredField("nameEntry");
            field.setAccessible(true);
            return ((Menu)field.get(null)).getText();
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Confirms the name with the left soft key and returns the levels shown up to the given one,
     * the sending screen aside: with the server near it can pass between two looks.
     */
    private static List<Integer> confirmAndWatch(int last) throws InterruptedException
    {
        List<Integer> seen = new CopyOnWriteArrayList<>();
        Thread watcher = new Thread(() ->
        {
            long end = System.currentTimeMillis() + 15000;
            // Polls until the given level is the last seen or 15 seconds pass, noting each new
            // level except SENDING.
            while ((seen.isEmpty() || seen.get(seen.size() - 1) != last) && System.currentTimeMillis() < end)
            {
                for (int i = 0; i < 26; i++)
                    if (i != SENDING && Harness.atLevel(i) && (seen.isEmpty() || seen.get(seen.size() - 1) != i))
                        seen.add(i);
                Thread.yield();
            }
        });
        watcher.start();
        // Holds SOFT1 until state 5 is left; join then waits for the watcher to see the final
        // page.
        Harness.hold(Harness.SOFT1, 2, () -> GameEngine.getState() != 5);
        watcher.join();
        return seen;
    }
}
