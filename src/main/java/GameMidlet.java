import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Start class: shows the game canvas, which runs the loop and the engine.
 */
public final class GameMidlet extends MIDlet
{
    private GameCanvas canvas;

    protected final void startApp()
    {
        // startApp runs again after each pause, so the null check keeps one canvas and starts its
        // loop only once.
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            Display display = Display.getDisplay(this);
            display.setCurrent(canvas);
            canvas.start(display);
        }
    }

    protected final void pauseApp()
    {
        GameCanvas.setPaused();
    }

    protected final void destroyApp(boolean unconditional)
    {
    }
}
