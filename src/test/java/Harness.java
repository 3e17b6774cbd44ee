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
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "GameMidlet" });
        waitFor("the canvas", () -> GameCanvas.getCanvas() != null);
    }

    /** Starts with the built JAD and answers the first-start questions: language 0, sound on. */
    public static void startToMainMenu()
    {
        start("target/game.jad");
        waitFor("the language choice", () -> atLevel(5));
        press(FIRE);
        waitFor("the sound question", () -> atLevel(7));
        press(FIRE);
        waitFor("the main menu", () -> atLevel(0) && GameEngine2.getState() == 3);
    }

    public static boolean atLevel(int level)
    {
        ScreenController s = GameEngine2.currentScene;
        return s != null && s.getCurrentLevel() != null && s.getCurrentLevel() == s.getLevel(level);
    }

    public static void press(int code)
    {
        hold(code, 150);
    }

    public static void hold(int code, int ms)
    {
        GameCanvas canvas = (GameCanvas)GameCanvas.getCanvas();
        canvas.keyPressed(code);
        sleep(ms);
        canvas.keyReleased(code);
        sleep(100);
    }

    /** Holds a key until the condition holds. */
    public static void holdUntil(int code, String what, BooleanSupplier condition)
    {
        GameCanvas canvas = (GameCanvas)GameCanvas.getCanvas();
        canvas.keyPressed(code);
        try
        {
            waitFor(what, condition);
        }
        finally
        {
            canvas.keyReleased(code);
            sleep(100);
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
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }
}
