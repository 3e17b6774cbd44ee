import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in the test JVM and drives it with MicroEmulator's key codes.
 */
public final class Harness
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public static void start(String jad)
    {
        // Record stores are kept in memory, so each test JVM begins with no saved settings and is
        // asked the first-start questions.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "GameMidlet" });
        // Returns only once the canvas exists, since every later call casts GameCanvas.getCanvas()
        // and sends keys to it.
        waitFor("the canvas", () -> GameCanvas.getCanvas() != null);
    }

    /** Starts with the given JAD and answers the first-start questions: language 0, sound on. */
    public static void startToMainMenu(String jad)
    {
        start(jad);
        waitFor("the language choice", () -> atLevel(5));
        // The loading bar runs between the questions, so each answer waits for the next question
        // level rather than a fixed time.
        hold(FIRE, 2, () -> atLevel(7));
        hold(FIRE, 2, () -> atLevel(0) && GameEngine.getState() == 3);
    }

    public static boolean atLevel(int level)
    {
        ScreenController s = GameEngine.currentScene;
        // Compares by reference: the panel shown must be the very object stored for that level.
        return s != null && s.getCurrentLevel() != null && s.getCurrentLevel() == s.getLevel(level);
    }

    /** Holds each key over two passes of the game loop, so that a slow frame loses no press. */
    public static void press(int... codes)
    {
        for (int code : codes)
            hold(code, 2, () -> true);
    }

    /** Holds a key for the given passes of the game loop and until the condition holds. */
    public static void hold(int code, int frames, BooleanSupplier until)
    {
        GameCanvas canvas = (GameCanvas)GameCanvas.getCanvas();
        // The release is in finally, so a timed-out wait never leaves the key held down for later
        // tests.
        canvas.keyPressed(code);
        try
        {
            frames(frames);
            waitFor("the key's effect", until);
        }
        finally
        {
            canvas.keyReleased(code);
        }
        // Two more passes let the game see the release, so two presses of one key do not merge
        // into a single hold.
        frames(2);
    }

    /** Waits for n ends of a game loop pass (where GameLoop sets lastTime), or for its end. */
    public static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            // Taken before waiting. A loop that has ended also ends the wait, so frames() does not
            // time out after the program exits.
            long t = GameCanvas.lastTime;
            waitFor("a frame", () -> GameCanvas.lastTime != t || !GameCanvas.running);
        }
    }

    public static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition)
    {
        // Polls every 20 ms for at most 15 s. The AssertionError makes JUnit report a hang as a
        // failure naming what never came.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }
}
