/*
 * Runs the application's top-level state machine as a single instance, and the host calls update
 * and then paint each frame. State 0 starts loading, 1 loads assets one step per frame, 2 plays a
 * preview slideshow, 3 runs the menus, 4 runs the game, 5 runs name entry, and 6 makes
 * executeAction ignore every action. Menu input flows from handleKeys through the
 * ScreenController's action lists into executeAction. executeAction switches levels, adjusts sound
 * and vibration, persists the "Settings" record and starts a RankSubmitter, which update then
 * polls. getInstance must run first, and the loading steps must finish before states 3 to 5 touch
 * textBundle, menuSprite or currentScene.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Almost all state is static, so the single instance only carries update and paint, and the other
 * methods are reached statically.
 */
public final class GameEngine
{
    /**
     * Stored by the first getInstance call, then used for application properties in the
     * constructor and for resource loading during the loading steps.
     */
    public static MIDlet midlet;
    private static GameEngine instance;
    /**
     * These three values are read once when the class initialises, and updateLabels substitutes
     * them for the /v, /a and /b placeholders.
     */
    private static final String appVersion = GameCanvas.getAppVersion();
    private static final String appName = GameCanvas.getAppName();
    private static final String deviceModel = GameCanvas.getDeviceModel();
    /**
     * Starts at 0, which makes the first update begin loading. Direct assignments elsewhere bypass
     * setState and leave previousState untouched.
     */
    private static int currentState = 0;
    /**
     * Written only by setState. Action 19 with a negative argument, action 23, the end of the
     * preview and the end of name entry all return here.
     */
    private static int previousState;
    public static boolean paused = false;
    /**
     * Digits the player must press in this order, on consecutive key changes, to toggle invincible.
     * Any other key resets the match to the first digit.
     */
    private static final String invincibleCode = "147896320";
    /**
     * Together with progressMax, this gives the filled fraction of the current loading stage in
     * drawProgressBar. For example, 50 of 100 fills half of one stage.
     */
    public static int progressValue;
    /**
     * Set to 230 in the constructor, which leaves a 5-pixel margin on each side of the 240-pixel
     * screen.
     */
    private static int barWidth;
    /**
     * Zero means the current stage shows no partial fill. Each loading step clears it, so a
     * partial value lasts only while one step runs.
     */
    private static int progressMax;
    public static Sprite fontSprite = null;
    public static Sprite highlightFontSprite = null;
    public static Sprite buttonSprite = null;
    public static StringTable textBundle = null;
    public static Sprite menuSprite;
    private static Sprite previewSprite = null;
    private static Sprite loaderSprite;
    private static Sprite loadedPreview = null;
    /**
     * Number of the next "ss<n>" sprite the slideshow will try to load, starting from ss0.
     */
    private static int previewIndex;
    /**
     * Frame set of previewSprite currently shown. The slideshow walks every frame set before it
     * loads the next sprite.
     */
    private static int pageIndex;
    private static int frameIndex;
    /**
     * Milliseconds since the preview last advanced a frame. The frame advances once this exceeds
     * 100.
     */
    private static int frameDelay;
    /**
     * Milliseconds spent on the current preview page. A page ends only after 2000 ms and on its
     * last frame.
     */
    private static int frameTimer;
    /**
     * Raw elapsed time of the latest update, before the 100 ms clamp. Text scrolling in actions 17
     * and 18 clamps it again on its own.
     */
    private static int frameTime;
    /**
     * Persisted in the "Settings" record and prefilled into nameEntry when action 38 opens name
     * entry.
     */
    private static String playerName = "";
    private static Menu nameEntry;
    private static RankSubmitter request;
    /**
     * Null when ONLINE is missing, empty or starts with N or n. Actions 34 and 37 then never allow
     * score submission.
     */
    private static String resultsServer;
    public static Game gameScreen;
    /**
     * Counts down from 2000 ms after the invincibility code is completed. While it is positive,
     * blinkOn flips every 100 ms and paint shows the notice.
     */
    private static int blinkTimer;
    private static boolean blinkOn;
    public static ScreenController currentScene = new ScreenController();
    public static boolean invincible = false;
    public static boolean floatSupported = false;
    /**
     * formatNumber rebuilds this buffer in place and returns it. The text is valid only until the
     * next call with a different number.
     */
    private static StringBuffer numberBuffer = new StringBuffer();
    private static char[] digitBuffer = new char[10];
    /**
     * Number currently held in numberBuffer. The value -1 ensures the first call always builds.
     */
    private static int lastNumber = -1;
    /**
     * Milliseconds gathered toward the next tickCount increment.
     */
    private static int accumTime;
    /**
     * Rises by one each time at least 100 ms have accumulated. The animation frame choices in
     * drawBackground, getAnimFrame and menu drawing are taken modulo frame counts of this value.
     */
    public static int tickCount;
    /**
     * Count of code digits matched so far. It returns to 0 on any wrong key and after a full
     * match.
     */
    private static int keyIndex = 0;
    private static char typedDigit;
    /**
     * Total stage count passed to drawProgressBar, recomputed after every loading step.
     */
    private static int loadStageCount;
    private static int languageCount;
    /**
     * Set by action 34 only when a results server exists and some score is positive. Actions 37
     * and 38 do nothing while it is false.
     */
    private static boolean submitAllowed = false;
    /**
     * Next loading step to run in state 1. paint also reads it to choose between the preview and
     * the progress bar.
     */
    private static int stepIndex;
    /**
     * Set when pause suspends play. The next update then swallows that frame's keys and does
     * nothing else.
     */
    private static boolean skipNextKeys = false;
    public static boolean vibrateOn = true;
    /**
     * True until readSettings fully succeeds. It decides whether loading applies default volumes
     * and asks for a language.
     */
    private static boolean useDefaults = true;
    private static int languageIndex;
    public static Image shadeStrip;

    /**
     * formatNumber indexes this table by digit value 0 to 9, so each decimal digit becomes the
     * character at its own index.
     */
    public static final char[] glyphTable = {'\u0164', '\u0165', '\u00ac', '\u00ab', '\u00bb', '\u2020', '\u2021', '\u0088', '\u2030', '\u2022', '\u00a4', '\u00a7', '\u013e'};
    private static Sprite backgroundSprite;
    /**
     * Integer frame ids, each 8 or 9, in left-to-right order. The first one is partly scrolled off
     * by scrollOffset.
     */
    private static Vector backgroundTiles = new Vector();
    /**
     * Scroll position in world units, converted with Game.scaleToScreen before drawing. It drops
     * by a tile's width each time a tile leaves.
     */
    private static int scrollOffset;

    private static int screenWidth;
    private static int musicVolume;
    private static int sfxVolume;
    /**
     * Four rows of four, one, one and one scores, seven values in all. Action 37 flattens them row
     * by row into its seven-entry array.
     */
    public static int[][] highScores = new int[][] { {0, 0, 0, 0}, {0}, {0}, {0} };
    /**
     * Counts down the 100 ms between blink toggles.
     */
    private static int cycleTimer;

    /**
     * Only the first call stores app, builds the engine, seeds MathUtil from the clock and resets
     * the state to 0. Later calls return the same instance and ignore their argument.
     */
    public static GameEngine getInstance(MIDlet app)
    {
        if (instance == null)
        {
            midlet = app;
            instance = new GameEngine();
            MathUtil.setSeed((int)System.currentTimeMillis());
            currentState = 0;
        }
        return instance;
    }

    /**
     * The constructor reads application properties and loads sounds before any asset or text
     * exists. This is why getInstance must set midlet before it calls the constructor.
     */
    private GameEngine()
    {
        // Width is fixed at 240 here, and the height of 320 is written as a literal throughout the
        // class.
        screenWidth = 240;
        barWidth = 240 - 10;
        resultsServer = midlet.getAppProperty("Results-Server");
        String s;
        // For example, ONLINE set to "no" or left unset clears resultsServer even when
        // Results-Server is present.
        if ((s = midlet.getAppProperty("ONLINE")) == null || s.length() == 0 || s.toUpperCase().startsWith("N")) resultsServer = null;
        // Three parallel arrays give one name, count and type per sound, and they are passed
        // together to GameCanvas.loadSounds.
        String[] soundNames = {"/0.mid", "2.mp3", "3.mp3", "4.mp3"};
        int[] soundCounts = {1, 2, 2, 2};
        int[] soundTypes = {1, 0, 0, 0};
        GameCanvas.loadSounds(soundNames, soundCounts, soundTypes);
        try
        {
            // forName throws when the class is absent, which leaves floatSupported false.
            Class.forName("java.lang.Float");
            floatSupported = true;
        }
        catch (Throwable ignored)
        {
            floatSupported = false;
        }
        // The loader sprite is optional. Without it, drawProgressBar draws a plain rectangle and a
        // gradient fill.
        if (MathUtil.resourceExists("/loader.sgs"))
            loaderSprite = loadSprite("/loader");
        progressMax = 0;
        // A 10-pixel strip, one screen wide, whose pixels share alpha 0xBB over black. It is built
        // once here and shared through shadeStrip.
        int[] pixelData = new int[screenWidth * 10];
        // semi-transparent black strip
        for (int i = 0; i < pixelData.length; ++i) pixelData[i] = 0xBB000000;
        shadeStrip = Image.createRGBImage(pixelData, screenWidth, 10, true);
    }

    /**
     * Writes n in decimal, one glyphTable character per digit. A power of ten j is grown past n to
     * find the leading digit, and digits are then peeled off from the highest place down. For n =
     * 305, j reaches 1000 and m starts at 100, giving glyphs 3, 0 and 5. For n = 0, m is 0, the
     * loop is skipped and glyph 0 is written alone.
     */
    public static StringBuffer formatNumber(int n)
    {
        // Repeated calls with the same number reuse the built text, which avoids rebuilding the
        // glyph string every frame for an unchanged score.
        if (lastNumber == n)
        {
            return numberBuffer;
        }
        int u = 0;
        int j = 1;
        while (j <= n) j *= 10;
        int m = j / 10;
        int remaining = n;
        while (m > 1)
        {
            digitBuffer[u++] = glyphTable[remaining / m];
            int value = remaining / m * m;
            remaining -= value;
            m /= 10;
        }
        digitBuffer[u++] = glyphTable[remaining];
        numberBuffer.delete(0, numberBuffer.length());
        for (int i = 0; i < u; ++i)
        {
            numberBuffer.append(digitBuffer[i]);
        }
        lastNumber = n;
        return numberBuffer;
    }

    /**
     * Scrolls the tiled background by two world units per elapsed millisecond. When the first tile
     * has fully passed, it is dropped and its width is taken off the offset. When the tiles no
     * longer cover the screen plus the scrolled part, one random tile 8 or 9 is appended, so at
     * most one tile leaves and one arrives per call. Loading step 6 fills the tile list first, and
     * this method returns early if no background sprite exists.
     */
    private static void updateBackground(int elapsed)
    {
        if (backgroundSprite == null) return;
        scrollOffset += elapsed * 2;
        int firstWidth = backgroundSprite.getFrameWidth(((Integer)backgroundTiles.elementAt(0)).intValue(), 0);
        if (Game.scaleToScreen(scrollOffset) >= firstWidth)
        {
            backgroundTiles.removeElementAt(0);
            // The width is converted back to world units so the offset stays consistent with the
            // scaled comparison above.
            scrollOffset -= Game.scaleToWorld(firstWidth);
        }
        int totalWidth = 0;
        for (int i = 0; i < backgroundTiles.size(); ++i)
        {
            totalWidth += backgroundSprite.getFrameWidth(((Integer)backgroundTiles.elementAt(i)).intValue(), 0);
        }
        if (totalWidth < screenWidth + Game.scaleToScreen(scrollOffset))
        {
            backgroundTiles.addElement(new Integer(MathUtil.randomInRange(8, 9)));
        }
    }

    /**
     * With no background sprite, a gradient fills the band between the menu frames. With one, the
     * tiles are drawn from -scrollOffset, converted to screen units, rightward at position 320,
     * each advancing by its frame width. Menu frame sets 0 and 1 are then drawn at horizontal
     * centre at 0 and 320, animated by tickCount.
     */
    private void drawBackground(Graphics g)
    {
        if (backgroundSprite == null)
            MathUtil.fillGradient(g, 0, menuSprite.getFrameHeight(0, 0) - 4,
                    screenWidth, 320 - menuSprite.getFrameHeight(0, 0) - 53 + 8,
                    262692, 401832);
        if (backgroundSprite != null)
        {
            int y = -Game.scaleToScreen(scrollOffset);
            for (int i = 0; i < backgroundTiles.size(); ++i)
            {
                int tile = ((Integer)backgroundTiles.elementAt(i)).intValue();
                backgroundSprite.drawFrame(g, tile,
                        tickCount % backgroundSprite.frames[tile].length, y, 320, 0);
                y += backgroundSprite.getFrameWidth(tile, 0);
            }
        }
        menuSprite.drawFrame(g, 0, tickCount % menuSprite.frames[0].length, screenWidth / 2, 0, 0);
        menuSprite.drawFrame(g, 1, tickCount % menuSprite.frames[1].length, screenWidth / 2, 320, 0);
    }

    /**
     * Turns the current key state into one action list of the current level and executes each of
     * its actions in order. How it filters keys first depends on the level's key mode, which is 0,
     * 1 or 2, and on whether MenuPanel is visible.
     */
    private static void handleKeys(int elapsed, ScreenController screen)
    {
        // Key state 1024 is cleared before any of the checks below read the state.
        if (GameCanvas.getKeyState() == 1024) GameCanvas.clearKeys();
        if (GameCanvas.getKeyState() == 0)
        {
            // When no key is down, the panel is shown again, so in key mode 0 it reappears as soon
            // as keys are released.
            MenuPanel.show();
            return;
        }
        // Key mode 0 ignores keys while the panel is hidden. The first key press only reveals
        // the panel.
        if (screen.getCurrentLevel().getKeyMode() == 0 && !MenuPanel.isVisible())
        {
            return;
        }
        if (screen.getCurrentLevel().getKeyMode() == 1)
        {
            // In key modes 1 and 2, holding one of keys 16, 64 or 128 does not repeat. Only the
            // press itself counts.
            if (!GameCanvas.isKeyChanged() && (GameCanvas.isKeyHeld(16) || GameCanvas.isKeyHeld(64) || GameCanvas.isKeyHeld(128)))
            {
                return;
            }
        }
        else if (screen.getCurrentLevel().getKeyMode() == 2)
        {
            if (!GameCanvas.isKeyChanged() && (GameCanvas.isKeyHeld(16) || GameCanvas.isKeyHeld(64) || GameCanvas.isKeyHeld(128)))
            {
                return;
            }
            // In key mode 2, a key while the panel is visible hides it and resets its hidden time,
            // then still acts. Once the panel is hidden, further keys are swallowed until the
            // hidden time reaches 400 ms.
            if (MenuPanel.isVisible())
            {
                MenuPanel.hide();
                MenuPanel.resetHiddenTime();
            }
            else if (MenuPanel.getHiddenTime() >= 400)
            {
            }
            else
            {
                MenuPanel.addHiddenTime(elapsed);
                return;
            }
        }
        int keyList = -1;
        // Maps key bits to action list indices. Any unlisted state keeps keyList at -1 and is
        // passed to countActions as such.
        switch (GameCanvas.getKeyState())
        {
            case 1:
                keyList = 4;
                break;
            case 2:
                keyList = 5;
                break;
            case 4:
                keyList = 2;
                break;
            case 8:
                keyList = 3;
                break;
            case 16:
                keyList = 6;
                break;
            case 64:
                keyList = 0;
                break;
            case 128:
                keyList = 1;
                break;
            case 0:
                return;
        }
        // In key mode 0, a key that gets past the checks above hides the panel while its actions
        // run.
        if (screen.getCurrentLevel().getKeyMode() == 0)
        {
            MenuPanel.hide();
        }
        // The action list is indexed by keyList, and each entry is an int array whose first
        // element is the opcode for executeAction.
        if (screen.countActions(keyList) > 0)
        {
            Vector v = screen.getActions(keyList);
            for (int i = 0; i < v.size(); ++i)
            {
                executeAction(screen, (int[])v.elementAt(i));
            }
        }
    }

    /**
     * Rebuilds the About text and the setting labels from the current language. It is called after
     * a language page loads and after settings are reread. In string 17, /a, /b and /v become the
     * application name, device model and version. Any other character after '/' drops both
     * characters, and a trailing '/' is dropped. For example, "v/v x" becomes "v" followed by the
     * version and " x".
     */
    private static void updateLabels()
    {
        String aboutText = currentScene.strings.getValue(17);
        int len = aboutText.length();
        String result = "";
        // expand the /a, /b and /v placeholders
        for (int i = 0; i < len; ++i)
        {
            if (aboutText.charAt(i) == '/')
            {
                if (i + 1 >= len) continue;
                switch (aboutText.charAt(i + 1))
                {
                    case 'a':
                        result = result + appName;
                        break;
                    case 'b':
                        result = result + deviceModel;
                        break;
                    case 'v':
                        result = result + appVersion;
                        break;
                }
                // Skips the placeholder letter so that it is not copied as well.
                ++i;
            }
            else
            {
                result = result + aboutText.charAt(i);
            }
        }
        currentScene.setLabel(result, 10);
        currentScene.setLabel(buildSoundText(), 11);
        currentScene.setLabel(buildVibrationText(), 12);
        currentScene.setLabel(buildMusicText(), 13);
        // Label 19 shows string 111 with string 12 or 11, following vibrateOn rather than the
        // canvas vibration flag used for label 12.
        if (vibrateOn)
        {
            currentScene.setLabel(textBundle.getValue(111) + ": " + textBundle.getValue(12), 19);
        }
        else
        {
            currentScene.setLabel(textBundle.getValue(111) + ": " + textBundle.getValue(11), 19);
        }
    }

    /**
     * Text for label 11, built from the canvas music volume. At 0 or below it shows string 11, at
     * 100 or above string 14, and otherwise the volume divided by 20, so 60 shows as 3.
     */
    private static String buildSoundText()
    {
        String pre = currentScene.strings.getValue(9) + ": ";
        String ret;
        if (GameCanvas.getMusicVolume() <= 0) ret = pre + currentScene.strings.getValue(11);
        else if (GameCanvas.getMusicVolume() >= 100) ret = pre + currentScene.strings.getValue(14);
        else ret = pre + GameCanvas.getMusicVolume() / 20;
        return ret;
    }

    /**
     * Label 12 text, string 10 followed by string 12 when canvas vibration is on, or string 11
     * when it is off.
     */
    private static String buildVibrationText()
    {
        return currentScene.strings.getValue(10) + ": " + (GameCanvas.isVibrateEnabled() ? currentScene.strings.getValue(12) : currentScene.strings.getValue(11));
    }

    /**
     * Text for label 13, built like buildSoundText from the canvas sfx volume. For example, 40
     * shows as 2.
     */
    private static String buildMusicText()
    {
        String pre = currentScene.strings.getValue(45) + ": ";
        String ret;
        if (GameCanvas.getSfxVolume() <= 0) ret = pre + currentScene.strings.getValue(11);
        else if (GameCanvas.getSfxVolume() >= 100) ret = pre + currentScene.strings.getValue(14);
        else ret = pre + GameCanvas.getSfxVolume() / 20;
        return ret;
    }

    /**
     * Draws the scene, then the soft keys the current level names, over it.
     */
    private static void drawScene(Graphics g, ScreenController s)
    {
        if (s == null) return;
        s.draw(g);
        drawSoftKeys(g, s.getCurrentLevel().getLeftSoftKey(), s.getCurrentLevel().getRightSoftKey());
    }

    /**
     * Either key may be -1 to omit it. The left key is drawn flush with the bottom-left corner,
     * and the right key is aligned to the bottom-right corner by its frame size.
     */
    public static void drawSoftKeys(Graphics g, int left, int right)
    {
        if (left != -1) buttonSprite.drawFrame(g, left, 0, 0,
                320 - buttonSprite.getFrameHeight(left, 0), 0);
        if (right != -1) buttonSprite.drawFrame(g, right, 0, screenWidth - buttonSprite.getFrameWidth(right, 0),
                320 - buttonSprite.getFrameHeight(right, 0), 0);
    }

    /**
     * Repaints and services the repaint at once, so the bar advances visibly while a long load
     * blocks the update loop.
     */
    public static void setProgress(int value, int max)
    {
        progressMax = max;
        progressValue = value;
        if (GameCanvas.getCanvas() != null)
        {
            GameCanvas.getCanvas().repaint();
            GameCanvas.getCanvas().serviceRepaints();
        }
    }

    /**
     * Fills the screen and draws a bar of total equal stages, with stages before stage full and
     * stage itself filled by progressValue/progressMax. Widths use 10-bit fixed point. With
     * totalPx 226 and total 8, each stage is 28928/1024 pixels. At stage 3 and half progress,
     * (14464 + 86784) >> 10 gives a 98-pixel fill.
     */
    public static void drawProgressBar(Graphics g, int stage, int total)
    {
        g.setColor(14290059);
        g.fillRect(0, 0, screenWidth, 320);
        int y = 0;
        if (loaderSprite != null)
        {
            // Loader frame 4 sits centred above the bar with an 8-pixel gap, and the pair is
            // centred vertically on the 320-pixel screen.
            int h1 = loaderSprite.getFrameHeight(4, 0);
            int h2 = loaderSprite.getFrameHeight(0, 0);
            int y2 = (320 - (h1 + 8 + h2)) / 2;
            loaderSprite.drawFrame(g, 4, 0, screenWidth / 2 - loaderSprite.getFrameWidth(4, 0) / 2, y2, 0);
            // The clip keeps the repeated middle frames inside the bar's width.
            g.setClip(screenWidth / 2 - barWidth / 2, 0, barWidth, 320);
            y2 += h1 + 8;
            y = y2;
            // Frame 0 is drawn at the bar's left edge, frame 1 is repeated after it and frame 2 is
            // drawn at the right edge.
            loaderSprite.drawFrame(g, 0, 0, screenWidth / 2 - barWidth / 2, y2, 0);
            int x = screenWidth / 2 - barWidth / 2 + loaderSprite.getFrameWidth(0, 0);
            do
            {
                loaderSprite.drawFrame(g, 1, 0, x, y2, 0);
                x += loaderSprite.getFrameWidth(1, 0);
            }
            while (x < barWidth);
            loaderSprite.drawFrame(g, 2, 0, screenWidth / 2 + barWidth / 2 - 1, y2, 0);
            y = y2 + 2;
        }
        else
        {
            g.setColor(0);
            g.fillRect(screenWidth / 2 - barWidth / 2, 150, barWidth, 10);
            g.setColor(16777215);
            g.drawRect(screenWidth / 2 - barWidth / 2, 150, barWidth, 10);
        }
        int totalPx = barWidth - 4;
        // A zero total would divide by zero here, so callers pass the stage count from
        // loadStageCount.
        int stagePx = (totalPx << 10) / total;
        int fillPx = 0;
        if (progressMax > 0)
        {
            fillPx = progressValue * stagePx / progressMax;
            // A stage's partial fill never spills into the next stage, even if progressValue
            // passes progressMax.
            if (fillPx > stagePx) fillPx = stagePx;
        }
        int width = fillPx + stage * stagePx >> 10;
        if (width > totalPx) width = totalPx;
        int x = screenWidth / 2 - totalPx / 2;
        // The fill is drawn in whole frame-3 widths and clipped to the computed width, so partial
        // pixels of the last frame are hidden.
        g.setClip(x, 0, width, 320);
        int i = 0;
        if (loaderSprite != null)
        {
            do
            {
                loaderSprite.drawFrame(g, 3, 0, x + i, y, 0);
                i += loaderSprite.getFrameWidth(3, 0);
            }
            while (i < width);
        }
        else
        {
            MathUtil.fillGradient(g, screenWidth / 2 - barWidth / 2 + 1, 151, barWidth - 2, 9, 11256809, 0);
        }
    }

    /**
     * Runs the current level's entry actions from list 7. If the level has items, it then copies
     * the selected index from currentScene's current level, which is not necessarily s, and runs
     * the selected item's list 7 through runPostActions.
     */
    public static void runActions(ScreenController s)
    {
        if (s.countEntryActions() > 0)
        {
            Vector v = s.getEntryActions(7);
            for (int i = 0; i < v.size(); ++i)
            {
                executeAction(s, (int[])v.elementAt(i));
            }
        }
        if (s.getCurrentLevel().size() > 0)
        {
            s.getCurrentLevel().setSelectedIndex(currentScene.getCurrentLevel().getSelectedIndex());
            runPostActions(s);
        }
    }

    /**
     * Runs the selected item's list-7 actions, then clears keys so the key that caused the change
     * is not handled again on the next update.
     */
    private static void runPostActions(ScreenController s)
    {
        if (s.countSelectedEntryActions() > 0)
        {
            Vector v = s.getSelectedEntryActions(7);
            for (int i = 0; i < v.size(); ++i)
            {
                executeAction(s, (int[])v.elementAt(i));
            }
        }
        GameCanvas.clearKeys();
    }

    /**
     * action[0] is the opcode, and later elements are its arguments. Nothing runs in state 6.
     * Several opcodes recurse through runActions, which can in turn call back here for the new
     * level's own entry actions.
     */
    private static void executeAction(ScreenController s, int[] action)
    {
        if (currentState == 6) return;
        switch (action[0])
        {
            case 0:
                // Switches to level action[1] and runs its entry actions. Unless the level is
                // fullscreen, the scan below selects the first item whose slot is enabled.
                s.setCurrentLevel(action[1]);
                runActions(s);
                int firstEnabled;
                if (s.getCurrentLevel().isFullscreen() == 0)
                {
                    for (firstEnabled = 0; !s.getCurrentLevel().getItem(firstEnabled).isSlotEnabled(s); ++firstEnabled)
                        ;
                    s.getCurrentLevel().setSelectedIndex(firstEnabled);
                    return;
                }
                break;
            case 1:
                runActions(s);
                return;
            case 2:
                runActions(s);
                return;
            case 3:
                s.getCurrentLevel().setSelectedIndex(action[1]);
                runPostActions(s);
                return;
            case 4:
                // selectNext and selectPrevious report whether the selection moved. Post actions
                // run only then.
                if (s.getCurrentLevel().selectNext())
                {
                    runPostActions(s);
                }
                return;
            case 5:
                if (s.getCurrentLevel().selectPrevious())
                {
                    runPostActions(s);
                }
                return;
            case 6:
                if (s.getCurrentLevel().findPrevious())
                {
                    runPostActions(s);
                }
                return;
            // Rebuilds the level as one item per page of s.strings. Each item selects its page, then
            // either changes state (when action[1] < 0) or opens level action[1], then saves the
            // settings.
            case 7:
                if (s.strings != null)
                {
                    for (int k = 0; k < s.strings.getPageCount(); ++k)
                    {
                        s.setLabel(s.strings.getPageName(k), k);
                    }
                }
                s.getCurrentLevel().clear();
                // Unlike the label loop above, this loop does not check for null strings.
                for (int k = 0; k < s.strings.getPageCount(); ++k)
                {
                    ChannelBuffers item;
                    (item = new ChannelBuffers()).isLabel = true;
                    item.setTextId(k);
                    int[] selectEntry;
                    int[] goEntry;
                    int[] saveEntry;
                    (selectEntry = ScreenController.newIntArray(8, 1))[1] = k;
                    // Opcode 19 with a negative target returns to previousState, which is how a
                    // language choice made during loading resumes state 1.
                    if (action[1] < 0) goEntry = ScreenController.newIntArray(19, 1);
                    else goEntry = ScreenController.newIntArray(0, 1);
                    goEntry[1] = action[1];
                    saveEntry = ScreenController.newIntArray(21, 0);
                    item.addEntry(6, selectEntry);
                    item.addEntry(6, goEntry);
                    item.addEntry(6, saveEntry);
                    item.addEntry(0, selectEntry);
                    item.addEntry(0, goEntry);
                    item.addEntry(0, saveEntry);
                    s.getCurrentLevel().addItem(item);
                }
                s.getCurrentLevel().setSelectedIndex(0);
                return;
            case 8:
                // Loads the chosen page without a progress display and refreshes every
                // language-dependent label.
                languageIndex = action[1];
                loadLanguage(false);
                return;
            case 9:
                // Level 8 is the level whose selection pause resets, and it is made current before
                // play starts.
                s.setCurrentLevel(8);
                enterGameScreen();
                return;
            case 10:
                return;
            case 11:
                GameCanvas.clearKeys();
                paused = false;
                return;
            case 12:
                // Sets the state directly, so previousState keeps its old value.
                currentState = 3;
                paused = false;
                return;
            case 13:
                GameCanvas.increaseMusicVolume();
                // The field copy is what writeSettings stores. Without it a volume change would
                // not persist.
                musicVolume = GameCanvas.getMusicVolume();
                s.setLabel(buildSoundText(), 11);
                return;
            case 14:
                GameCanvas.decreaseMusicVolume();
                musicVolume = GameCanvas.getMusicVolume();
                s.setLabel(buildSoundText(), 11);
                return;
            case 15:
                GameCanvas.setVibrateEnabled(!GameCanvas.isVibrateEnabled());
                s.setLabel(buildVibrationText(), 12);
                // Vibrates at once as feedback after the toggle.
                GameCanvas.vibrate();
                return;
            case 16:
                s.buildTextBox();
                s.showText(action[1], action[2] != 0);
                s.getCurrentLevel().setFullscreen(1);
                // Key mode 1 ignores held repeat keys 16, 64 and 128 while the text is shown.
                s.getCurrentLevel().setKeyMode(1);
                return;
            case 17:
                int dt = frameTime;
                // Clamping to 100 ms keeps one slow frame from scrolling the text more than a
                // tenth of a second's worth.
                if (dt > 100) dt = 100;
                s.getTextBox().advance(Constants.scrollSpeed, dt);
                return;
            case 18:
                int dt2 = frameTime;
                if (dt2 > 100) dt2 = 100;
                s.getTextBox().retreat(Constants.scrollSpeed, dt2);
                return;
            case 19:
                if (action[1] < 0)
                {
                    currentState = previousState;
                }
                else
                {
                    setState(action[1]);
                }
                return;
            case 20:
                readSettings();
                updateLabels();
                return;
            case 21:
                writeSettings();
                return;
            case 22:
                // Deletes the stored scores and zeroes the in-memory table, so the record and the
                // table both read as empty.
                GameCanvas.deleteRecordStore("HighScores");
                for (int k = 0; k < highScores.length; ++k)
                    for (int j = 0; j < highScores[k].length; ++j)
                        highScores[k][j] = 0;
                return;
            case 23:
                // Argument 0 silences both channels. Argument 1 restores 60 only to a channel that
                // is at 0, so nonzero volumes are kept. Either way the state returns to
                // previousState.
                if (action[1] == 0)
                {
                    GameCanvas.setMusicVolume(0);
                    GameCanvas.setSfxVolume(0);
                }
                else if (action[1] == 1)
                {
                    if (GameCanvas.getMusicVolume() == 0) GameCanvas.setMusicVolume(60);
                    if (GameCanvas.getSfxVolume() == 0) GameCanvas.setSfxVolume(60);
                }
                s.setLabel(buildSoundText(), 11);
                s.setLabel(buildMusicText(), 13);
                currentState = previousState;
                GameCanvas.playSound(0, true);
                GameCanvas.clearKeys();
                return;
            case 24:
                // Clears GameCanvas.running.
                GameCanvas.running = false;
                return;
            case 25:
                // After this, executeAction returns at once for every action.
                setState(6);
                return;
            case 26:
                // Passes arguments 1 to 22 and then 25, so elements 23 and 24 of the action are
                // not read.
                s.viewport.layout(action[1], action[2], action[3], action[4], action[5], action[6], action[7], action[8], action[9], action[10], action[11], action[12], action[13], action[14], action[15], action[16], action[17], action[18], action[19], action[20], action[21], action[22], action[25]);
                return;
            case 27:
                s.textBoxArea.layout(action[1], action[2], action[3], action[4], action[5], action[6], action[7], action[8], action[9], action[10], action[11], action[12], action[13], action[14], action[15], action[16], action[17], action[18], action[19], action[20], action[21], action[22], action[25]);
                return;
            default:
                break;
            case 31:
                // A fresh game starts only when the chosen mode differs from the loaded one and
                // loadProgress returns -1. The && means loadProgress is called only when the modes
                // differ. Otherwise level 13 opens.
                if ((Game.loadedMode != Game.mode) && (Game.loadProgress() == -1))
                {
                    s.setCurrentLevel(8);
                    Game.reset();
                    enterGameScreen();
                }
                else
                {
                    s.setCurrentLevel(13);
                    runActions(s);
                }
                return;
            case 32:
                Game.mode = action[1];
                return;
            case 33:
                Game.resetProgress();
                Game.reset();
                return;
            case 34:
                submitAllowed = false;
                // The four top scores go into label 15, each under its heading string.
                currentScene.setLabel(
                    textBundle.getValue(33) + textBundle.getValue(39) + '\n' + formatNumber(highScores[0][0]) + "\n\n\n"
                        + textBundle.getValue(41) + '\n' + formatNumber(highScores[1][0]) + "\n\n\n"
                        + textBundle.getValue(42) + '\n' + formatNumber(highScores[2][0]) + "\n\n\n"
                        + textBundle.getValue(40) + '\n' + formatNumber(highScores[3][0]) + "\n\n", 15);
                // Submission needs a results server and at least one row whose first score is
                // positive.
                if (resultsServer != null && resultsServer.length() > 0
                    && (highScores[0][0] > 0 || highScores[1][0] > 0 || highScores[2][0] > 0 || highScores[3][0] > 0))
                {
                    submitAllowed = true;
                }
                MenuPanel panel = currentScene.getLevel(2);
                if (submitAllowed)
                {
                    // Level 2 shows left soft key 5 only when submission is allowed, and hides it
                    // with -1 otherwise.
                    panel.setLeftSoftKey(5);
                    break;
                }
                panel.setLeftSoftKey(-1);
                return;
            case 35:
                GameCanvas.increaseSfxVolume();
                sfxVolume = GameCanvas.getSfxVolume();
                s.setLabel(buildMusicText(), 13);
                return;
            case 36:
                GameCanvas.decreaseSfxVolume();
                sfxVolume = GameCanvas.getSfxVolume();
                s.setLabel(buildMusicText(), 13);
                return;
            case 37:
                playerName = nameEntry.getText();
                // Nothing is sent without permission from action 34 or with an empty name, but the
                // typed name is still kept in playerName.
                if (!submitAllowed || playerName.length() == 0) return;
                // Saves settings first so the entered name persists even if the request fails.
                writeSettings();
                String[] scores = new String[7];
                int idx = 0;
                // Flattens the scores row by row: the four entries of row 0, then the first entry
                // of rows 1 to 3, seven strings in all.
                for (int k = 0; k < highScores.length; ++k)
                {
                    for (int j = 0; j < highScores[k].length; ++j)
                    {
                        scores[idx] = "" + highScores[k][j];
                        ++idx;
                    }
                }
                // update polls this request each frame and opens level 17 or 18 when it reaches
                // state 1 or 2, or 3 or 4.
                request = new RankSubmitter(resultsServer, "NDS", playerName, scores);
                currentScene.setCurrentLevel(25);
                runActions(s);
                return;
            case 38:
                if (!submitAllowed) return;
                nameEntry.layout();
                nameEntry.setText(playerName);
                // setState records the current state so that name entry can return to it.
                setState(5);
                return;
            case 41:
                GameCanvas.clearKeys();
                // The assignment inside the condition flips vibrateOn and tests the new value.
                if (vibrateOn = !vibrateOn)
                    currentScene.setLabel(textBundle.getValue(111) + ": " + textBundle.getValue(12), 19);
                else
                    currentScene.setLabel(textBundle.getValue(111) + ": " + textBundle.getValue(11), 19);
                writeSettings();
                return;
            case 42:
                GameCanvas.playSound(0, true);
                break;
        }
    }

    /**
     * Enters play state 4, creating the game screen on first use. It starts a fresh game only when
     * the mode changed. Otherwise it resumes, and if invincible is set, it marks the mode as saved.
     */
    private static void enterGameScreen()
    {
        currentState = 4;
        if (gameScreen == null) gameScreen = new Game(midlet);
        if (Game.loadedMode != Game.mode)
        {
            gameScreen.start();
        }
        else
        {
            if (invincible)
            {
                Game.invincibilityUsed[Game.mode] = true;
                writeSettings();
            }
        }
        // Clears keys so the key that started play is not seen again by the game's first update.
        GameCanvas.clearKeys();
    }

    /**
     * During play in phase 1, 2 or 3, pausing stops the music and asks the canvas to suspend.
     * The next update then swallows one frame's keys. Otherwise the pause flag is set and the
     * pause menu selection is reset to its first item.
     */
    public static void pause()
    {
        // Only play phases 1, 2 and 3 suspend. Any other state or phase just shows the pause menu
        // through the paused flag.
        if (currentState == 4 && (Game.phase == 2 || Game.phase == 3 || Game.phase == 1))
        {
            GameCanvas.stopMusicKeepTrack();
            skipNextKeys = true;
            GameCanvas.requestSuspend();
        }
        else
        {
            paused = true;
            if (currentScene != null)
            {
                MenuPanel pauseMenu;
                if ((pauseMenu = currentScene.getLevel(8)) != null)
                {
                    pauseMenu.setSelectedIndex(0);
                }
            }
        }
    }

    /**
     * Reads the "Settings" record in exactly the order writeSettings writes it: music byte, sfx
     * byte, vibration, language byte, UTF name, vibrateOn, then one flag per invincibilityUsed
     * entry. Any exception, including reading from a null stream when the record is absent, sets
     * useDefaults and returns false. Fields read before the failure keep their new values.
     */
    private static boolean readSettings()
    {
        DataInputStream dis = GameCanvas.openRecord("Settings");
        try
        {
            GameCanvas.setMusicVolume(musicVolume = dis.readByte());
            GameCanvas.setSfxVolume(sfxVolume = dis.readByte());
            GameCanvas.setVibrateEnabled(dis.readBoolean());
            languageIndex = dis.readByte();
            playerName = dis.readUTF();
            vibrateOn = dis.readBoolean();
            for (int i = 0; i < Game.invincibilityUsed.length; ++i)
            {
                Game.invincibilityUsed[i] = dis.readBoolean();
            }
            useDefaults = false;
        }
        catch (Exception e)
        {
            useDefaults = true;
            return false;
        }
        finally
        {
            // The record and the stream are closed only when a stream was opened, and close errors
            // are ignored.
            if (dis != null)
            {
                try
                {
                    GameCanvas.closeRecord();
                    dis.close();
                }
                catch (Exception ee) {}
            }
        }
        return true;
    }

    /**
     * Serialises the settings in the order readSettings expects and saves them as the "Settings"
     * record. Any failure is ignored, so the old record stays in place.
     */
    public static void writeSettings()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeByte(musicVolume);
            dos.writeByte(sfxVolume);
            dos.writeBoolean(GameCanvas.isVibrateEnabled());
            dos.writeByte(languageIndex);
            dos.writeUTF(playerName);
            dos.writeBoolean(vibrateOn);
            for (int i = 0; i < Game.invincibilityUsed.length; ++i)
            {
                dos.writeBoolean(Game.invincibilityUsed[i]);
            }
            GameCanvas.saveRecord("Settings", baos);
        }
        catch (Exception e) {}
        finally
        {
            try
            {
                baos.close();
                dos.close();
            }
            catch (Exception ee) {}
        }
    }

    /**
     * The only place that saves previousState. Code that must be able to return here has to use
     * this method rather than assigning currentState.
     */
    public static void setState(int state)
    {
        previousState = currentState;
        currentState = state;
    }

    public static int getState()
    {
        return currentState;
    }

    /**
     * Advances one frame. It swallows keys once after a suspend, clamps elapsed to 100 ms, sleeps
     * short frames up to 25 ms and polls a pending score request. It then either runs the current
     * state's logic or, while paused, handles the pause menu.
     */
    public final void update(int elapsed)
    {
        if (skipNextKeys)
        {
            int ks = GameCanvas.getKeyState();
            if (ks != 0) GameCanvas.playSound(0, true);
            skipNextKeys = false;
            GameCanvas.clearKeys();
            return;
        }
        frameTime = elapsed;
        // For example, a 15 ms frame sleeps 10 ms, and a 300 ms frame is treated as 100 ms by
        // everything below.
        if (elapsed > 100) elapsed = 100;
        if (elapsed < 25 && elapsed > 0)
        {
            try
            {
                Thread.sleep(25 - elapsed);
            }
            catch (InterruptedException ee) {}
        }
        if (request != null)
        {
            if (request.getState() == 1 || request.getState() == 2)
            {
                currentScene.setCurrentLevel(17);
                runActions(currentScene);
                request = null;
                GameCanvas.playSound(0, true);
            }
            else if (request.getState() == 3 || request.getState() == 4)
            {
                currentScene.setCurrentLevel(18);
                runActions(currentScene);
                request = null;
                GameCanvas.playSound(0, true);
            }
            else
            {
                // While the request is still pending, a 10 ms sleep slows the loop until the
                // request leaves its pending state.
                try
                {
                    Thread.sleep(10L);
                }
                catch (InterruptedException ee) {}
            }
        }
        // The remainder is dropped when a tick fires, so two 60 ms frames give one tick and the
        // extra 20 ms is lost.
        if ((accumTime += elapsed) >= 100)
        {
            ++tickCount;
            accumTime = 0;
        }
        if (!paused)
        {
            if (blinkTimer > 0)
            {
                blinkTimer -= elapsed;
                if ((cycleTimer -= elapsed) <= 0)
                {
                    cycleTimer = 100;
                    blinkOn = !blinkOn;
                }
                if (blinkTimer <= 0)
                {
                    blinkOn = false;
                }
            }
            // entering the secret digit sequence toggles invincible
            if (GameCanvas.isKeyChanged() && GameCanvas.getKeyState() != 0)
            {
                // Mapped key 15 gives '0' and mapped keys 6 to 14 give '1' to '9'. Any other key
                // gives no digit and breaks the sequence.
                if (GameCanvas.getLastKey() == GameCanvas.getMappedKey(15)) typedDigit = '0';
                else if (GameCanvas.getLastKey() == GameCanvas.getMappedKey(6)) typedDigit = '1';
                else if (GameCanvas.getLastKey() == GameCanvas.getMappedKey(7)) typedDigit = '2';
                else if (GameCanvas.getLastKey() == GameCanvas.getMappedKey(8)) typedDigit = '3';
                else if (GameCanvas.getLastKey() == GameCanvas.getMappedKey(9)) typedDigit = '4';
                else if (GameCanvas.getLastKey() == GameCanvas.getMappedKey(10)) typedDigit = '5';
                else if (GameCanvas.getLastKey() == GameCanvas.getMappedKey(11)) typedDigit = '6';
                else if (GameCanvas.getLastKey() == GameCanvas.getMappedKey(12)) typedDigit = '7';
                else if (GameCanvas.getLastKey() == GameCanvas.getMappedKey(13)) typedDigit = '8';
                else if (GameCanvas.getLastKey() == GameCanvas.getMappedKey(14)) typedDigit = '9';
                else typedDigit = '\0';
                if (typedDigit != '\0' && typedDigit == invincibleCode.charAt(keyIndex))
                {
                    if (++keyIndex == invincibleCode.length())
                    {
                        invincible = !invincible;
                        blinkTimer = 2000;
                        cycleTimer = 100;
                        blinkOn = true;
                        // Enabling invincibility during play also marks the current mode saved and writes
                        // the settings.
                        if (invincible && currentState == 4)
                        {
                            Game.invincibilityUsed[Game.mode] = true;
                            writeSettings();
                        }
                        keyIndex = 0;
                    }
                }
                else
                {
                    // A wrong key resets the match without being tested as a new first digit.
                    keyIndex = 0;
                }
            }
            switch (currentState)
            {
                case 0:
                    stepIndex = 0;
                    setState(1);
                    return;
                case 1:
                    // State 1 runs one loading step per update. Several steps change the state,
                    // and the step that switches to state 2 or 3 resumes here when something
                    // returns to previousState 1.
                    progressMax = 0;
                    switch (stepIndex)
                    {
                        case 0:
                            previewIndex = 0;
                            pageIndex = 0;
                            frameIndex = 0;
                            frameDelay = 0;
                            frameTimer = 0;
                            previewSprite = null;
                            loadedPreview = null;
                            // The slideshow runs in state 2 and returns to state 1 when it runs
                            // out of sprites, so loading continues at step 1 afterwards.
                            setState(2);
                            languageCount = StringTable.readPageCount(midlet, "t.sts");
                            break;
                        case 1:
                            buttonSprite = new Sprite(midlet, "s.sai", "s.sgs", screenWidth, 320,
                                    null, null, GameCanvas.hasFeature());
                            break;
                        case 2:
                            GameCanvas.collectGarbage();
                            fontSprite = new Sprite(midlet, "f.sai", "f.sgs", screenWidth, 320,
                                    0, null, GameCanvas.hasFeature());
                            // Game data is loaded here, after the font, and before the text bundle
                            // and the scene that use it.
                            Game.loadGameData();
                            break;
                        case 3:
                            textBundle = new StringTable(midlet, "t.sts");
                            textBundle.setFont(fontSprite);
                            Game.spriteCache = new Sprite[15];
                            nameEntry = new Menu("", textBundle, 12);
                            // The scene loaded in step 4 and the layout in step 7 read this menu
                            // sprite.
                            menuSprite = loadSprite("/menu");
                            break;
                        case 4:
                            currentScene = new ScreenController();
                            currentScene.strings = textBundle;
                            currentScene.load(midlet, "m.smi");
                            break;
                        case 5:
                            highlightFontSprite = new Sprite(midlet, "f.sai", "f.sgs", screenWidth, 320,
                                    1, null, false);
                            break;
                        case 6:
                            currentScene.setRowHeight(currentScene.strings.getFont().getLineHeight());
                            // Tiles are added until their total width reaches the screen width,
                            // which gives updateBackground a non-empty list.
                            if ((backgroundSprite = loadSprite("/background1")) != null)
                            {
                                int totalWidth = 0;
                                int tile;
                                do
                                {
                                    tile = MathUtil.randomInRange(8, 9);
                                    backgroundTiles.addElement(new Integer(tile));
                                }
                                while ((totalWidth += backgroundSprite.getFrameWidth(tile, 0)) < screenWidth);
                            }
                            break;
                        case 7:
                            currentScene.setCurrentLevel(12);
                            runActions(currentScene);
                            // With a 240-pixel screen, the viewport starts at 24 and is 192 pixels
                            // wide, between the menu top frame and 53 pixels above the bottom.
                            currentScene.viewport.setLeft(screenWidth / 10);
                            currentScene.viewport.setTop(menuSprite.getFrameHeight(0, 0));
                            currentScene.viewport.setWidth((screenWidth << 2) / 5);
                            currentScene.viewport.setHeight(320 - menuSprite.getFrameHeight(0, 0) - 53);
                            currentScene.textBoxArea.setLeft((screenWidth - menuSprite.getFrameWidth(2, 0)) / 2 + 3);
                            currentScene.textBoxArea.setTop(15);
                            currentScene.textBoxArea.setWidth(menuSprite.getFrameWidth(2, 0) - 6);
                            currentScene.textBoxArea.setHeight(320 - getBarHeight() - 15);
                            MenuPanel.adjustGap();
                            readSettings();
                            // Defaults apply when no settings were read. Both volumes become 60
                            // and vibration is turned on.
                            if (useDefaults)
                            {
                                GameCanvas.setMusicVolume(musicVolume = 60);
                                GameCanvas.setSfxVolume(sfxVolume = 60);
                                GameCanvas.setVibrateEnabled(true);
                            }
                            Game.loadHighScores();
                            break;
                        case 8:
                            // On first run with several languages, level 5 opens a language choice
                            // in state 3. The choice's opcode 19 returns to state 1 and loading
                            // resumes at step 9. Otherwise the saved or only language loads here,
                            // with a progress display only when saved settings exist.
                            if (useDefaults)
                            {
                                if (languageCount > 1)
                                {
                                    currentScene.setCurrentLevel(5);
                                    runActions(currentScene);
                                    setState(3);
                                }
                                else
                                {
                                    languageIndex = 0;
                                    loadLanguage(false);
                                }
                            }
                            else
                            {
                                loadLanguage(true);
                            }
                            break;
                        case 9:
                            // Level 7 opens in state 3, and leaving it through opcode 23 returns
                            // to state 1 for step 10.
                            currentScene.setCurrentLevel(7);
                            runActions(currentScene);
                            setState(3);
                            break;
                        case 10:
                            currentScene.setEnabled(0, true);
                            currentScene.setEnabled(1, true);
                            currentScene.setEnabled(3, true);
                            // Item 2 is enabled only when there is more than one language to
                            // choose from.
                            if (languageCount > 1) currentScene.setEnabled(2, true);
                            else currentScene.setEnabled(2, false);
                            currentScene.setEnabled(4, true);
                            currentScene.setEnabled(5, true);
                            currentScene.setCurrentLevel(0);
                            setState(3);
                            break;
                        default:
                            setState(3);
                            break;
                    }
                    // loadStageCount is the total stage count passed to drawProgressBar: 7 when the
                    // choice screen will interrupt loading, otherwise 8.
                    if (useDefaults)
                    {
                        if (languageCount > 1) loadStageCount = 7;
                        else loadStageCount = 8;
                    }
                    else loadStageCount = 8;
                    ++stepIndex;
                    progressMax = 0;
                    break;
                case 2:
                    int dt = elapsed;
                    // A page ends once it has shown for 2000 ms and reached its last frame. The
                    // next frame set of the same sprite follows, or the next ss<n> sprite after
                    // the last frame set.
                    if (previewSprite == null || (frameTimer >= 2000 && frameIndex >= previewSprite.frames[pageIndex].length - 1))
                    {
                        frameTimer = 0;
                        frameIndex = 0;
                        frameDelay = 0;
                        if (previewSprite == null || pageIndex >= previewSprite.frames.length - 1)
                        {
                            String name = "ss" + previewIndex;
                            ++previewIndex;
                            // Both resource files must exist. When either is missing, the
                            // slideshow ends and the state returns to previousState.
                            if (MathUtil.resourceExists(name + ".sai") && MathUtil.resourceExists(name + ".sgs"))
                            {
                                previewSprite = loadedPreview = new Sprite(midlet, name + ".sai", name + ".sgs",
                                        screenWidth, 320, 0, null, GameCanvas.hasFeature());
                                pageIndex = 0;
                            }
                            else
                            {
                                loadedPreview = null;
                                previewSprite = null;
                                GameCanvas.collectGarbage();
                                currentState = previousState;
                                progressMax = 0;
                            }
                            // Returning here skips the frame timing below, so a new sprite or
                            // state starts on the next update.
                            return;
                        }
                        else
                        {
                            ++pageIndex;
                        }
                    }
                    else if (frameTimer < 2000 || frameIndex < previewSprite.frames[pageIndex].length - 1)
                    {
                        frameTimer += dt;
                        if (frameIndex < previewSprite.frames[pageIndex].length - 1)
                        {
                            // Frames advance once more than 100 ms have passed, and a page stops
                            // on its last frame until its 2000 ms are up.
                            if (frameDelay > 100)
                            {
                                frameDelay = 0;
                                frameIndex = previewSprite.nextFrame(pageIndex, frameIndex, 1);
                            }
                            else
                            {
                                frameDelay += dt;
                            }
                        }
                    }
                    break;
                case 3:
                    updateBackground(elapsed);
                    handleKeys(elapsed, currentScene);
                    break;
                case 4:
                    gameScreen.update(elapsed);
                    break;
                case 5:
                    updateBackground(elapsed);
                    // When the menu reports done, state returns to the one before it. A confirmed
                    // entry submits as action 37, and anything else goes back to level 2.
                    if (nameEntry.handleKey(elapsed))
                    {
                        if (nameEntry.isConfirmed())
                        {
                            currentState = previousState;
                            int[] action = ScreenController.newIntArray(37, 0);
                            executeAction(currentScene, action);
                        }
                        else
                        {
                            currentState = previousState;
                            currentScene.setCurrentLevel(2);
                            runActions(currentScene);
                        }
                    }
                    break;
            }
        }
        else
        {
            // While paused, every state except play clears keys and resumes at once. During play,
            // keys drive the pause menu through handleKeys.
            switch (currentState)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                    GameCanvas.clearKeys();
                    paused = false;
                    break;
                case 4:
                    handleKeys(elapsed, currentScene);
                    break;
                default:
                    if (GameCanvas.getKeyState() != 0)
                    {
                        GameCanvas.clearKeys();
                        paused = false;
                    }
                    break;
            }
        }
    }

    /**
     * Fills the screen white and draws the current preview frame centred at (120, 160).
     */
    private static void drawPreview(Graphics g)
    {
        if (previewSprite != null)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, 320);
            previewSprite.drawFrame(g, pageIndex, frameIndex, screenWidth >> 1, 160, 0);
        }
    }

    /**
     * Draws according to the state update left. Loading shows the preview at step 0 and otherwise
     * the progress bar. While paused, only play draws, with the scene as an overlay.
     */
    public final void paint(Graphics g)
    {
        if (!paused)
        {
            switch (currentState)
            {
                case 0:
                case 1:
                    if (stepIndex == 0) drawPreview(g);
                    else
                    {
                        // stepIndex has already been advanced past the step just run, so the bar
                        // shows stepIndex - 1 completed stages. It is not drawn at step 10, or at
                        // step 9 when defaults are in use.
                        if (stepIndex != 10 && !(stepIndex == 9 && useDefaults))
                            drawProgressBar(g, stepIndex - 1, loadStageCount);
                    }
                    break;
                case 2:
                    drawPreview(g);
                    break;
                case 3:
                    drawBackground(g);
                    drawScene(g, currentScene);
                    break;
                case 5:
                    drawBackground(g);
                    nameEntry.paint(g);
                    break;
                case 4:
                    gameScreen.paint(g);
                    break;
            }
        }
        else
        {
            switch (currentState)
            {
                case 4:
                    gameScreen.paint(g);
                    drawScene(g, currentScene);
                    break;
            }
        }
        // The invincibility toggle notice is drawn over any state while it blinks.
        if (blinkTimer > 0 && textBundle != null)
        {
            if (blinkOn)
            {
                textBundle.drawLine(g, invincible ? 46 : 47, screenWidth >> 1, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Returns null when base + ".sgs" is missing. The ".sai" file is not checked before the Sprite
     * is built.
     */
    public static Sprite loadSprite(String base)
    {
        if (!MathUtil.resourceExists(base + ".sgs")) return null;
        return new Sprite(GameCanvas.getMidlet(), base + ".sai", base + ".sgs", screenWidth, 320, 0, null, GameCanvas.hasFeature());
    }

    /**
     * Height of button frame 0, so buttonSprite must be loaded, which happens in loading step 1.
     */
    public static int getBarHeight()
    {
        return buttonSprite.getFrameHeight(0, 0);
    }

    /**
     * Loads page languageIndex of t.sts into textBundle, then refreshes the labels that depend on
     * language.
     */
    private static void loadLanguage(boolean showProgress)
    {
        textBundle.loadPage(midlet, "t.sts", languageIndex, showProgress);
        updateLabels();
    }

    /**
     * Ping-pongs over three frames as tickCount rises: 0, 1, 2, 2, 1, 0, then repeats.
     */
    public static int getAnimFrame()
    {
        int frame = tickCount % 6;
        if (frame > 2) frame = 5 - frame;
        return frame;
    }

    public static int getScreenWidth()
    {
        return screenWidth;
    }
}
