/**
 * Runs the game as a thread. run sets up shared static state on GameCanvas, then repeats a cycle
 * of visibility checks, engine update and synchronous repaint until GameCanvas.running turns
 * false. Each active cycle measures its own duration and passes it to the next engine update, so
 * the engine always gets the previous frame's elapsed milliseconds. While inactive, the loop only
 * polls every half second. On exit it may open an exit URL, then ends the MIDlet.
 */
final class GameLoop extends Thread {

    private final GameCanvas canvas;

    private GameLoop(GameCanvas canvas, byte marker) {
        this.canvas = canvas;
    }

    public final void run() {
        GameCanvas.running = true;
        GameCanvas.engine =
                GameEngine.getInstance(GameCanvas.getMidletInstance());
        GameCanvas.active = true;
        GameCanvas.frameMillis = 0;
        GameCanvas.lastTime = System.currentTimeMillis();

        // Runs until running is cleared elsewhere; then the exit steps below follow.
        while (GameCanvas.running) {
            // A hidden canvas pauses the game; once it is shown again, a pending pause is cleared
            // and the game resumes.
            if (!this.canvas.isShown()) {
                GameCanvas.setPaused();
            } else {
                if (GameCanvas.hidden) {
                    GameCanvas.refreshVisibility();
                }

                if (GameCanvas.isPendingPause()) {
                    GameCanvas.clearPendingPause(false);
                    GameCanvas.setResumed();
                }
            }

            if (GameCanvas.active) {
                try {
                    sleep(1L);
                } catch (InterruptedException e) {
                }

                if (GameCanvas.isDisabled()) {
                    if (!GameCanvas.isSuspended()) {
                        // frameMillis holds the last frame time in ms, so this pauses after a frame
                        // over two seconds.
                        if (GameCanvas.frameMillis > 2000) {
                            GameCanvas.setPaused();
                        }
                    } else {
                        GameCanvas.clearSuspended(false);
                    }
                }

                GameCanvas.engine.update(GameCanvas.frameMillis);
                if (GameCanvas.peekKeyChanged()) {
                    GameCanvas.clearKeyChanged(false);
                }

                if (GameCanvas.isEmulated() || GameCanvas.isLowMemory()) {
                    GameCanvas.clearKeyMask(-193);
                }

                // serviceRepaints blocks until the requested paint finishes, so the frame time
                // measured below includes drawing.
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                long now;
                // The elapsed time covers the 1 ms sleep, the update and the paint; the idle
                // branch leaves frameMillis unchanged.
                GameCanvas.frameMillis =
                        (int) ((now = System.currentTimeMillis()) - GameCanvas.lastTime);
                GameCanvas.lastTime = now;
            } else {
                try {
                    sleep(500L);
                } catch (InterruptedException e) {
                }
            }
        }

        String url;
        if ((url = GameCanvas.getExitUrl()) != null) {
            try {
                GameCanvas.getMidletInstance().platformRequest(url);
            } catch (Exception e) {
            }
        }

        // Reached only after the loop ends; any failure from the exit request is ignored, so the
        // MIDlet is still destroyed.
        GameCanvas.getMidletInstance().notifyDestroyed();
    }

    GameLoop(GameCanvas canvas) {
        this(canvas, (byte) 0);
    }

}
