/*
 * Drives the real MIDlet by keys through the first-start questions, main-menu movement, options,
 * language, scores, help and about pages, a digit code that toggles invincibility, and exit. All
 * tests share the one MIDlet started in startFirstTime, which also records the state trace test 1
 * checks. Name order fixes the sequence, and test8 ends the program, so it must stay last. restart
 * sets state 0 to rerun loading, which lets tests 1, 3 and 4 check what survives in the record
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test per job of the issue "Resources and menus", by keys on the real MIDlet. A restart reruns
 * the loading from state 0, which reads the settings back. Each test ends at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT2 = -7;
    private static List<String> firstStart;
    /**
     * Volatile so the sampler thread sees traced clear it.
     */
    private static volatile boolean tracing;

    @BeforeClass
    public static void startFirstTime()
    {
        // Tracing spans the whole first start so the splash, loading and question states are all
        // caught.
        firstStart = traced(() ->
        {
            Harness.start("target/game.jad");
            at(5);
            Harness.press(FIRE);
            at(7);
            Harness.press(FIRE);
            at(0);
        });
    }

    @After
    public void backToMainMenu()
    {
        // At most three backs, and none once the game loop has stopped, so test8's exit needs no
        // return.
        for (int i = 0; i < 3 && GameCanvas.running && !Harness.atLevel(0); i++)
            Harness.press(SOFT2);
    }

    @Test
    public void test1StartAsksLanguageOnlyFirstTime() throws IOException
    {
        // States: 2 splash, 1 loading bar, 3:n menu level n (5 language, 7 sound, 0 main menu).
        assertEquals(Arrays.asList("2", "1", "3:5", "1", "3:7", "1", "3:0"), fromSplash(firstStart));
        DataInputStream settings = GameCanvas.openRecord("Settings");
        assertEquals("the language choice keeps the levels in effect", "60 60", settings.readByte() + " " + settings.readByte());
        GameCanvas.closeRecord();
        assertEquals("languages offered", 2, GameEngine.currentScene.getLevel(5).size());
        // After a restart the language question, level 5, no longer comes; the sound question
        // still does.
        assertEquals(Arrays.asList("2", "1", "3:7", "1", "3:0"), fromSplash(traced(MenuTest::restart)));
    }

    @Test
    public void test2MainMenuMovesOpensAndGoesBack()
    {
        assertTrue("language item shown", GameEngine.currentScene.enabled[2]);
        // opens[i] is the level that main-menu item i opens.
        int[] opens = {1, 3, 9, 2, 4, 6};
        for (int item = 0; item < opens.length; item++)
        {
            // Each return leaves item 0 selected, so item presses of down select that index, as
            // the assert checks.
            for (int i = 0; i < item; i++)
                Harness.press(DOWN);
            assertEquals(item, menu().getSelectedIndex());
            Harness.press(FIRE);
            at(opens[item]);
            Harness.press(SOFT2);
            at(0);
        }
        Harness.press(UP);
        // Selection wraps both ways: up from 0 goes to the last item, down from it back to 0.
        assertEquals("up wraps to exit", 6, menu().getSelectedIndex());
        Harness.press(DOWN);
        assertEquals(0, menu().getSelectedIndex());
    }

    @Test
    public void test3OptionsChangeAndAreKept()
    {
        // A saved score in mode 1 lets the delete action below show its effect.
        GameEngine.highScores[1][0] = 500;
        open(1, 3);
        assertEquals(option(9, "3"), label(11));
        // Three rights from 3 give 4, then text 14, which a further right leaves unchanged; six
        // lefts come down through 4..1 to text 11 and stay there; a final right gives 1.
        String[] sound = {"4", text(14), text(14), "4", "3", "2", "1", text(11), text(11), "1"};
        for (int i = 0; i < sound.length; i++)
        {
            Harness.press(i < 3 || i > 8 ? RIGHT : LEFT);
            assertEquals(option(9, sound[i]), label(11));
        }
        // The next option, shown in label 13, reaches text 14 after two rights.
        Harness.press(DOWN, RIGHT, RIGHT);
        assertEquals(option(45, text(14)), label(13));
        // Fire flips each of the next two options, labels 12 and 19, to text 11.
        Harness.press(DOWN, FIRE);
        assertEquals(option(10, text(11)), label(12));
        Harness.press(DOWN, FIRE);
        assertEquals(option(111, text(11)), label(19));
        // Noted before the delete so the labels after the restart can be compared with them.
        List<String> shown = settingLabels();
        Harness.press(DOWN, FIRE);
        assertEquals(0, GameEngine.highScores[1][0]);
        // openRecord gives null once the scores record is gone.
        assertEquals("scores record deleted", null, GameCanvas.openRecord("HighScores"));
        Harness.press(SOFT2);
        at(0);
        // restart reloads the saved settings, so the volumes and vibration checked next come from
        // the record store.
        restart();
        assertEquals(20, GameCanvas.getMusicVolume());
        assertEquals(100, GameCanvas.getSfxVolume());
        assertFalse(GameCanvas.isVibrateEnabled());
        assertFalse(GameEngine.vibrateOn);
        assertEquals(shown, settingLabels());
    }

    @Test
    public void test4LanguageSwitchesAndIsKept()
    {
        // Level 9 lists the languages; item 1 switches to the second one and returns to the main
        // menu.
        open(2, 9);
        open(1, 0);
        assertEquals("Graj", text(0));
        assertTrue(label(11), label(11).startsWith("Dźwięk: "));
        assertTrue(label(10), label(10).contains("Wersja "));
        restart();
        assertEquals("Graj", text(0));
        assertTrue(label(11), label(11).startsWith("Dźwięk: "));
        // Switching back to language 0 leaves English texts for the later tests.
        open(2, 9);
        open(0, 0);
        assertEquals("Play", text(0));
        assertTrue(label(11), label(11).startsWith("Sound: "));
    }

    @Test
    public void test5ScoresShowBestOfEachModeAndScroll()
    {
        // Distinct best scores so the page must pair each mode's name with its own score.
        int[] best = {1234, 56, 7, 890};
        for (int m = 0; m < 4; m++)
            GameEngine.highScores[m][0] = best[m];
        open(3, 2);
        // names[m] is the text line naming mode m.
        int[] names = {39, 41, 42, 40};
        for (int m = 0; m < 4; m++)
            assertTrue(label(15), label(15).contains(text(names[m]) + "\n" + glyphs(best[m]) + "\n"));
        assertScrolls();
        Harness.press(SOFT2);
        at(0);
    }

    @Test
    public void test6HelpAndAboutPagesScroll() throws Exception
    {
        open(4, 4);
        assertEquals(text(21).split("\n")[0], lines()[0]);
        assertScrolls();
        Harness.press(SOFT2);
        at(0);
        open(5, 6);
        String about = label(10);
        // The about page opens with the application name and quotes the version and device model
        // from the canvas; no slash may appear in it.
        assertEquals(GameCanvas.getAppName(), lines()[0]);
        assertTrue(about, about.contains("Version " + GameCanvas.getAppVersion() + "\n"));
        assertTrue(about, about.contains(": " + GameCanvas.getDeviceModel() + "\n") && about.indexOf('/') < 0);
        assertScrolls();
        Harness.press(SOFT2);
        at(0);
    }

    @Test
    public void test7SoundCodeTogglesAndBlinks() throws Exception
    {
        boolean before = GameEngine.invincible;
        for (int round = 1; round <= 2; round++)
        {
            // Digit keys are sent as their character codes, which MIDP uses as the number key
            // codes.
            for (char c : "147896320".toCharArray())
                Harness.press(c);
            // Round 1 flips invincibility, round 2 flips it back.
            assertEquals(round == 1 ? !before : before, GameEngine.invincible);
            assertTrue("notice blinking", (Integer)field(GameEngine.class, null, "blinkTimer") > 0);
            at(0);
        }
        // 1 is the code's first digit but 3 is not its second, so the index falls back to 0.
        Harness.press('1', '3');
        assertEquals("a wrong digit restarts the code", 0, field(GameEngine.class, null, "keyIndex"));
    }

    @Test
    public void test8ExitEndsTheProgram()
    {
        // From item 0, up wraps to exit and fire chooses it.
        Harness.press(UP, FIRE);
        // The loop thread is found among all live threads by its GameLoop type.
        Harness.waitFor("the game loop to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof GameLoop));
        assertFalse(GameCanvas.running);
        // The MIDlet was destroyed, so the bridge no longer reports a GameMidlet.
        assertFalse("destroyed", MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }

    /** Reruns the loading steps (test 1 checks which questions come) and answers yes to sound. */
    private static void restart()
    {
        GameEngine.setState(0);
        // Level 5 comes only on a first start, as test 1 checks; later starts go straight to level
        // 7.
        Harness.waitFor("a question", () -> GameEngine.getState() == 3 && (Harness.atLevel(5) || Harness.atLevel(7)));
        // open(0, 7) takes the first language, and open(0, 0) answers yes to sound.
        if (Harness.atLevel(5))
            open(0, 7);
        open(0, 0);
    }

    /** Moves down 'item' times, presses fire and waits for 'level'. */
    private static void open(int item, int level)
    {
        for (int i = 0; i < item; i++)
            Harness.press(DOWN);
        Harness.press(FIRE);
        at(level);
    }

    private static void at(int level)
    {
        Harness.waitFor("level " + level, () -> Harness.atLevel(level) && GameEngine.getState() == 3);
    }

    /** Down and up scroll the page's box once its text overflows (the stock texts fit on 240x320). */
    private static void assertScrolls()
    {
        ScrollText box = GameEngine.currentScene.getTextBox();
        // A text that fits must ignore down; it is then replaced by 40 lines, more than the box
        // shows, so scrolling can be checked.
        if (!box.isOverflowing())
        {
            Harness.hold(DOWN, 4, () -> true);
            assertEquals("a text that fits stays put", 0, box.scrollOffset);
            box.setText(String.join("\n", Collections.nCopies(40, "line")));
        }
        // Scrolling down makes scrollOffset negative; up brings it back to 0, the top.
        Harness.hold(DOWN, 2, () -> box.scrollOffset < 0);
        Harness.hold(UP, 0, () -> box.scrollOffset == 0);
    }

    private static String[] lines() throws Exception
    {
        // Reads ScrollText's private words array by reflection; element 0 is the first shown line.
        return (String[])field(ScrollText.class, GameEngine.currentScene.getTextBox(), "words");
    }

    private static MenuPanel menu()
    {
        return GameEngine.currentScene.getCurrentLevel();
    }

    private static List<String> settingLabels()
    {
        return Arrays.asList(label(11), label(12), label(13), label(19));
    }

    private static String label(int i)
    {
        return GameEngine.currentScene.labels[i];
    }

    private static String text(int line)
    {
        return GameEngine.textBundle.getValue(line);
    }

    private static String option(int line, String value)
    {
        return text(line) + ": " + value;
    }

    private static String glyphs(int n)
    {
        // Maps each decimal digit to glyphTable by c - '0'; for 56 that is glyphTable[5] then
        // glyphTable[6].
        return Integer.toString(n).chars().mapToObj(c -> "" + GameEngine.glyphTable[c - '0']).collect(Collectors.joining());
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs 'run' while noting each change of state (with the level in state 3). */
    private static List<String> traced(Runnable run)
    {
        List<String> seen = new CopyOnWriteArrayList<>();
        Thread sampler = new Thread(() ->
        {
            while (tracing)
            {
                note(seen);
                // Samples every half millisecond so that brief states such as the loading bar are
                // seen.
                LockSupport.parkNanos(500000);
            }
        });
        tracing = true;
        sampler.start();
        try
        {
            run.run();
        }
        finally
        {
            tracing = false;
        }
        // Waits for the sampler to stop before the last note, so the two never append at once and
        // the final state is recorded.
        Harness.waitFor("the sampler", () -> !sampler.isAlive());
        note(seen);
        return seen;
    }

    private static void note(List<String> seen)
    {
        // Before the canvas exists there is no state to read.
        if (GameCanvas.getCanvas() == null)
            return;
        String s = "" + GameEngine.getState();
        // In state 3 the matching level index 0..25 is appended, as in 3:7.
        for (int i = 0; s.equals("3") && i < 26; i++)
            if (Harness.atLevel(i))
                s += ":" + i;
        // Only changes are kept, so a state seen over many samples appears once.
        if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s))
            seen.add(s);
    }

    private static List<String> fromSplash(List<String> seen)
    {
        assertTrue("splash shown: " + seen, seen.contains("2"));
        // Drops whatever was seen before the splash.
        return seen.subList(seen.indexOf("2"), seen.size());
    }
}
