/*
 * Runs a side-scrolling brawler: loadGameData fills the static unit, shot, player and wave tables
 * from g.dat, start begins a run, loadStage builds a stage from its layer file, and update and
 * paint are then called each frame. update reads key edges, moves the player, steps every Unit,
 * fires grid events as the player advances, spawns waves, and ends the run through endRun or moves
 * on through stageClear. Nearly all state is static and shared with Unit, which reads these tables
 * and calls back through getInstance. Scores and the reached stage persist in the RMS records
 * "HighScores" and "Progress".
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game play: stages, the player, the units and their tables, scores and progress. World
 * coordinates are 1/16 pixel; sizes in the tables are pixels.
 */
public final class Game
{
    /**
     * Set by the constructor, so getInstance returns null until a Game has been built.
     */
    private static Game instance;

    // Unit type tables, read from g.dat in this order.
    public static int[] attackBoxX, attackBoxTop, attackBoxWidth, attackBoxHeight, laneDepth, laneTop, bodyBoxX, bodyBoxWidth, bodyBoxTop, bodyBoxHeight, minAttackDist, maxAttackDist,
            unitWidth, unitHeight, spriteId, spriteVariant, hitPoints, teamOf, hitFrameFirst, hitFrameLast, shotSet, deadOverlaySet, launchSet, deathEffect, kindOf, visibleFlag;
    /**
     * Three rows per unit type, read straight after the 26 per-type rows.
     */
    public static int[][] scoreTable;
    // Thrown shot tables: arc, speed, lane.
    public static int[] shotArc, shotSpeed, shotLane;
    // Player sprite sets: body or attack box and lane.
    public static int[] playerBoxX, playerBoxTop, playerBoxWidth, playerBoxHeight, playerLane;
    // Arena waves, each a list of unit types.
    public static int[][] waves;
    /**
     * Single settings taken in order from the 36 shorts that end g.dat.
     */
    public static int firstShotSet, knockbackArc, knockbackSpeed, wanderRange, lives, chaseDelay, instantKillScore, shadowSet;

    public static Sprite[] spriteCache;
    public static Sprite shotSprite;
    public static Sprite overlaySprites;
    private static Sprite playerSprite;
    private static TileMap tileMap;
    public static BackgroundLayer collisionMap;
    public static TileGrid grid;
    /**
     * boundary is a pixel x that neither the player nor the camera may pass; loadStage sets it to
     * levelWidth, and type 1 events lower it until every unit is dead.
     */
    public static int levelWidth, levelHeight, cameraX, cameraY, tileOffsetY, boundary, bottomMargin, pushSpeed;

    /**
     * playerState -1 is free, 1 held by grabber, 2 swinging, 4 knocked down and 11 recovering and
     * blinking; comboStep -1 means no combo is running.
     */
    public static int playerX, playerY, playerDirection, playerState, comboStep, standSet, downSet, firstAttackSet,
            escapePresses, grabberIndex;
    public static boolean dead, frozen, stageCleared, alternateMode, debugEnabled;
    public static Unit grabber;

    /**
     * mode indexes the four-entry lists invincibilityUsed, GameEngine.highScores and the Progress
     * record; 0 plays stages in order, 1 and 2 feed waves one at a time, 3 spawns every wave at
     * once.
     */
    public static int mode;
    public static int loadedMode = -1;
    /**
     * phase 0 is play, 1 the stage title, 2 a message waiting for a key, 3 a message after the run
     * ended.
     */
    public static int phase;
    /**
     * elapsedTicks counts 100 ms ticks, so elapsedTicks / 10 is whole seconds of stage time.
     */
    public static int points, nextWave, clearTime, elapsedTicks, animFrame;
    public static boolean[] invincibilityUsed = new boolean[4];
    public static Vector units = new Vector();

    private static final int MAX_HEALTH = 100;
    /**
     * stateTimer, comboTimer and tickTimer count down or up in ms; lastKeys holds the key state of
     * the previous update so presses can be found as edges.
     */
    private static int stage, stageTime, health, livesLeft, stateTimer, comboTimer, tickTimer, lastKeys, messageText,
            messageSoft;
    /**
     * Six key lists in the order of showMessage's arrays, matched to the masks in update.
     */
    private static int[][] messageKeys;
    /**
     * Each popup is {value, x, y, ms left}; each stage effect is {frame, x, y, set}.
     */
    private static Vector popups = new Vector();
    private static Vector stageEffects = new Vector();

    /**
     * The MIDlet argument is not kept; resources are reached through GameEngine.midlet.
     */
    public Game(MIDlet m)
    {
        instance = this;
    }

    public static Game getInstance()
    {
        return instance;
    }

    /**
     * Arithmetic shift floors toward minus infinity: 400 gives 25 px, and -1 gives -1, not 0.
     */
    public static int scaleToScreen(int v)
    {
        return v >> 4;
    }

    public static int scaleToWorld(int v)
    {
        return v << 4;
    }

    public static void logDebug(String s)
    {
        if (debugEnabled)
            System.out.println(s);
    }

    /**
     * Values are signed 16-bit, so table entries range from -32768 to 32767.
     */
    private static int[] readTable(DataInputStream in, int n) throws Exception
    {
        int[] t = new int[n];
        for (int i = 0; i < n; ++i)
            t[i] = in.readShort();
        return t;
    }

    /**
     * rows rows of n entries each, read row after row.
     */
    private static int[][] readTable(DataInputStream in, int rows, int n) throws Exception
    {
        int[][] t = new int[rows][];
        for (int i = 0; i < rows; ++i)
            t[i] = readTable(in, n);
        return t;
    }

    /**
     * Reads g.dat: the type count and the per-type tables, the score table, Unit's [side][type]
     * tables, the shot tables, the player sets, the arena waves, then the single settings.
     */
    public static void loadGameData()
    {
        // Any property value starting with y or Y, such as "yes", turns on logDebug output.
        String debug = GameEngine.midlet.getAppProperty("Debug");
        debugEnabled = debug != null && debug.toUpperCase().startsWith("Y");
        try
        {
            DataInputStream in = new DataInputStream(GameEngine.midlet.getClass().getResourceAsStream("/g.dat"));
            // Every per-type table read below has this many entries, one per unit type.
            int typeCount = in.readByte();
            int[][] t = readTable(in, 26, typeCount);
            attackBoxX = t[0]; attackBoxTop = t[1]; attackBoxWidth = t[2]; attackBoxHeight = t[3]; laneDepth = t[4]; laneTop = t[5]; bodyBoxX = t[6];
            bodyBoxWidth = t[7]; bodyBoxTop = t[8]; bodyBoxHeight = t[9]; minAttackDist = t[10]; maxAttackDist = t[11]; unitWidth = t[12];
            unitHeight = t[13]; spriteId = t[14]; spriteVariant = t[15]; hitPoints = t[16]; teamOf = t[17]; hitFrameFirst = t[18];
            hitFrameLast = t[19]; shotSet = t[20]; deadOverlaySet = t[21]; launchSet = t[22]; deathEffect = t[23]; kindOf = t[24]; visibleFlag = t[25];
            scoreTable = readTable(in, 3, typeCount);
            Unit.cooldownTable = readTable(in, 3, typeCount);
            Unit.attackWaitTable = readTable(in, 3, typeCount);
            Unit.windupTable = readTable(in, 3, typeCount);
            Unit.attackDamageTable = readTable(in, 3, typeCount);
            Unit.recoverTable = readTable(in, 3, typeCount);
            Unit.moveSpeedTable = readTable(in, 3, typeCount);
            Unit.attackSpacing = readTable(in, 3, typeCount);
            Unit.cooldowns = readTable(in, 3, typeCount);
            Unit.maxAttacksTable = readTable(in, 3, typeCount);
            Unit.attackDelayTable = readTable(in, 3, typeCount);
            // The shot tables and the player set tables each start with their own count byte.
            t = readTable(in, 3, in.readByte());
            shotArc = t[0]; shotSpeed = t[1]; shotLane = t[2];
            t = readTable(in, 5, in.readByte());
            playerBoxX = t[0]; playerBoxTop = t[1]; playerBoxWidth = t[2]; playerBoxHeight = t[3]; playerLane = t[4];
            // Each wave is a count byte followed by that many unit type ids.
            waves = new int[in.readByte()][];
            for (int i = 0; i < waves.length; ++i)
                waves[i] = readTable(in, in.readByte());
            int[] s = readTable(in, 36);
            firstShotSet = s[0]; knockbackArc = s[1]; knockbackSpeed = s[2]; wanderRange = s[3]; lives = s[4]; chaseDelay = s[5];
            instantKillScore = s[6]; shadowSet = s[7]; standSet = s[8]; downSet = s[9]; firstAttackSet = s[10];
            Unit.pieceHp = s[11]; Unit.pieceDamage = s[12]; Unit.pieceMinSpeed = s[13]; Unit.pieceMaxSpeed = s[14];
            Unit.splitDelay = s[15]; Unit.summonDelay = s[16]; Unit.minionTypeA = s[17]; Unit.minionTypeB = s[18];
            Unit.minionCountA = s[19]; Unit.minionCountB = s[20]; Unit.minionHpA = s[21]; Unit.minionDamageA = s[22]; Unit.minionSpeedA = s[23];
            Unit.minionHpB = s[24]; Unit.minionDamageB = s[25]; Unit.minionSpeedB = s[26]; Unit.groupLimit = s[27];
            Unit.bossSpeed = s[28]; Unit.bossDamage = s[29]; Unit.bossCooldown = s[30]; Unit.bossAttackTime = s[31];
            Unit.bossHitPeriod = s[32]; Unit.chargeDistance = s[33]; Unit.chargeSpeed = s[34]; Unit.transformTypeId = s[35];
            in.close();
        }
        catch (Exception e)
        {
            logDebug("g.dat: " + e);
        }
    }

    /**
     * RMS "HighScores" holds the seven ints of GameEngine.highScores in order.
     */
    public static void loadHighScores()
    {
        // A missing or short record throws, leaving the remaining scores as they were; closeRecord
        // runs either way.
        DataInputStream in = GameCanvas.openRecord("HighScores");
        try
        {
            for (int k = 0; k < GameEngine.highScores.length; ++k)
                for (int j = 0; j < GameEngine.highScores[k].length; ++j)
                    GameEngine.highScores[k][j] = in.readInt();
        }
        catch (Exception e) {}
        GameCanvas.closeRecord();
    }

    /**
     * Puts points into the current mode's list, best first, unless invincibility was used in it.
     */
    public static void saveHighScores()
    {
        // A mode marked by start as played with invincibility never records its score.
        if (invincibilityUsed[mode])
            return;
        int[] list = GameEngine.highScores[mode];
        int value = points;
        // value is carried down the list and swapped at each smaller entry, so the list stays
        // sorted. Example: [500, 300, 100] with 400 becomes [500, 400, 300] and 100 drops off; an
        // equal score does not displace anything, because the test is strict.
        for (int j = 0; j < list.length; ++j)
        {
            if (value > list[j])
            {
                int old = list[j];
                list[j] = value;
                value = old;
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            for (int k = 0; k < GameEngine.highScores.length; ++k)
                for (int j = 0; j < GameEngine.highScores[k].length; ++j)
                    dos.writeInt(GameEngine.highScores[k][j]);
            GameCanvas.saveRecord("HighScores", baos);
        }
        catch (Exception e) {}
    }

    private static int[] readProgress()
    {
        // Every mode starts at -1, meaning no stage reached, for entries the record lacks.
        int[] stages = { -1, -1, -1, -1 };
        DataInputStream in = GameCanvas.openRecord("Progress");
        try
        {
            for (int i = 0; i < stages.length; ++i)
                stages[i] = in.readInt();
        }
        catch (Exception e) {}
        GameCanvas.closeRecord();
        return stages;
    }

    private static void saveProgress(int value)
    {
        // All four entries are read and written back, so saving one mode keeps the others.
        int[] stages = readProgress();
        stages[mode] = value;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            for (int i = 0; i < stages.length; ++i)
                dos.writeInt(stages[i]);
            GameCanvas.saveRecord("Progress", baos);
        }
        catch (Exception e) {}
    }

    /**
     * The stage reached in the current mode, or -1.
     */
    public static int loadProgress()
    {
        return readProgress()[mode];
    }

    public static void resetProgress()
    {
        saveProgress(-1);
    }

    /**
     * Forgets the game in memory, so the next play starts anew.
     */
    public static void reset()
    {
        loadedMode = -1;
    }

    // Arcs: a shot or jump leaves h world units above the ground, rises arc pixels more and falls to
    // the ground; time in ms is sqrt(128 * distance).
    public static int[] arcTimes(int arc, int h)
    {
        return new int[] { MathUtil.isqrt(scaleToWorld(arc) << 7), MathUtil.isqrt(arcApex(arc, h) << 7) };
    }

    public static int arcApex(int arc, int h)
    {
        return h + scaleToWorld(arc);
    }

    /**
     * Height follows a parabola peaking at t = rise with value apex; the result is negative,
     * meaning above the ground, and is 0 once the curve has come back down.
     */
    public static int curveHeight(int t, int rise, int apex, int arc, int h)
    {
        int y = apex - ((t - rise) * (t - rise) >> 7);
        return y < 0 ? 0 : -y;
    }

    /**
     * Horizontal distance covered during the rise and the fall together, with speed per ms.
     */
    public static int arcReach(int arc, int h, int speed)
    {
        int[] m = arcTimes(arc, h);
        return speed * (m[0] + m[1]);
    }

    /**
     * d holds the type in d[0], a position in d[1] and d[2] and ten more values passed to
     * Unit.init. how 0 takes the position as grid cells, any other value as pixels.
     */
    public static Unit spawnUnit(short[] d, int how)
    {
        int x = d[1], y = d[2];
        if (how == 0)
        {
            // A cell is turned into its centre, and half the unit's height is added so it stands
            // on the centre. Example: tile width 16 and column 3 give x 56 px, then 896 in world
            // units.
            x = x * grid.getTileWidth() + grid.getTileWidth() / 2;
            y = y * grid.tileHeight + grid.tileHeight / 2 + unitHeight[d[0]] / 2;
        }
        Unit u = new Unit();
        units.addElement(u);
        u.init(d[0], scaleToWorld(x), scaleToWorld(y), d[3], d[4], d[5], d[6], d[7], d[8], d[9], d[10], d[11], d[12]);
        return u;
    }

    public static Unit getUnit(int i)
    {
        return (Unit)units.elementAt(i);
    }

    public static Unit getLastUnit()
    {
        return (Unit)units.lastElement();
    }

    public static void removeUnit(Unit u)
    {
        units.removeElement(u);
    }

    /**
     * Units at 0 hp that are still in the list are left out of the count.
     */
    public static int countLiveUnits()
    {
        int count = 0;
        for (int i = 0; i < units.size(); ++i)
            if (getUnit(i).hp > 0)
                ++count;
        return count;
    }

    public static boolean isHittable()
    {
        // Dead, knocked down, recovering or invincible players take no hits.
        return !dead && playerState != 4 && playerState != 11 && !GameEngine.invincible;
    }

    public static boolean isTimeUp()
    {
        // A stageTime of 0 or less means no limit. Example: stageTime 90 is reached at
        // elapsedTicks 900.
        return stageTime > 0 && elapsedTicks / 10 >= stageTime;
    }

    public static boolean isPlaying()
    {
        return phase == 0;
    }

    public static void showPoints(int value, int x, int y)
    {
        // The popup lives 1000 ms; paint draws it 15 px above y at first, rising to 40 px above as
        // the time runs out.
        popups.addElement(new int[] { value, x, y, 1000 });
    }

    public final void spawnEffect(int id, int x, int y)
    {
        // Unknown ids are dropped; update moves the frame on each tick and removes the effect when
        // it wraps back to frame 0, so it plays once.
        if (overlaySprites != null && id < overlaySprites.frames.length)
            stageEffects.addElement(new int[] { 0, x, y, id });
    }

    /**
     * Shows line text over the play field with soft key frame softKey; each array, for key lists 0
     * to 5, holds the menu level that key opens.
     */
    public static void showMessage(int text, int softKey, int[] onLeftSoft, int[] onRightSoft, int[] onLeft, int[] onRight, int[] onUp, int[] onDown)
    {
        // phase 2 stops play in update until a key with a non-null list is pressed.
        messageText = text;
        messageSoft = softKey;
        messageKeys = new int[][] { onLeftSoft, onRightSoft, onLeft, onRight, onUp, onDown };
        phase = 2;
        // Keys held now are cleared so they cannot pick a menu entry straight away.
        GameCanvas.clearKeys();
    }

    public final void damagePlayer(int amount, int sound)
    {
        damagePlayer(amount, sound, 0);
    }

    /**
     * A hit knocks the player down, pushed the way a shot flies (side 1 right, 2 left); with no
     * health left a life is lost, and with no lives left the run is over.
     */
    public final void damagePlayer(int amount, int sound, int side)
    {
        if (!isHittable())
            return;
        GameCanvas.playSound(sound, false);
        if (GameEngine.vibrateOn)
            GameCanvas.vibrate();
        health -= amount;
        playerState = 4;
        // Being hit drops any combo in progress.
        comboStep = -1;
        stateTimer = 600;
        // pushSpeed of 1 world unit per ms over the 600 ms down time pushes the player about 37
        // px, unless blocked stops it.
        if (side != 0)
            pushSpeed = side == 1 ? 1 : -1;
        if (health <= 0)
        {
            health = 0;
            dead = true;
            // A death keeps the player down 1500 ms; updatePlayer then revives with full health.
            stateTimer = 1500;
            if (--livesLeft <= 0)
                endRun(107);
        }
    }

    private static void endRun(int text)
    {
        // Only the left soft key list is set, opening menu level 19.
        showMessage(text, 5, new int[] { 19 }, null, null, null, null, null);
        // Set after showMessage, which sets phase 2, so update and paint treat the run as ended.
        phase = 3;
        saveHighScores();
        // Resetting after saving the scores keeps the points for the high score list.
        reset();
    }

    /**
     * Fires each active event of slot type whose column the player has reached.
     */
    public static void processEvents(int type)
    {
        // The player's pixel x gives the last column to scan, clamped to the grid's last column,
        // so events in every column up to the player fire, including ones passed earlier.
        int last = Math.min(scaleToScreen(playerX) / grid.getTileWidth(), grid.chunkCols * grid.tileCols - 1);
        Entity e;
        for (int x = 0; x <= last; ++x)
        for (int y = 0; y < grid.chunkRows * grid.tileRows; ++y)
        for (int k = 0; (e = grid.getTile(x, y, k)) != null; ++k)
        {
            if (!e.isActive() || e.getSlot() != type)
                continue;
            // Deactivating first makes each event fire only once.
            e.deactivate();
            if (type == 0)
                spawnUnit(e.getData(), 0);
            else if (type == 1)
                boundary = e.getData()[0];
            else if (type == 2)
            {
                Unit.bossActive = true;
                spawnUnit(e.getData(), 0);
            }
            else if (type == 7)
                stageCleared = true;
        }
    }

    private static void stageClear()
    {
        // Stage n is read from resource /l plus n, so the next stage exists only if /l plus n + 1
        // does.
        if (MathUtil.resourceExists("/l" + (stage + 1)))
        {
            // The reached stage is saved before loading, so a later start resumes there.
            saveProgress(stage + 1);
            loadStage(stage + 1);
        }
        else
        {
            // After the last stage the progress is cleared and the run ends with text 127.
            resetProgress();
            endRun(127);
        }
    }

    public final void start()
    {
        loadedMode = mode;
        points = 0;
        livesLeft = lives;
        nextWave = 0;
        // A fresh run is marked only when it starts with invincibility on.
        invincibilityUsed[mode] = GameEngine.invincible;
        GameEngine.writeSettings();
        // Mode 0 resumes from the saved stage, or stage 0 when none is saved; other modes play the
        // arena, stage -1.
        loadStage(mode == 0 ? Math.max(loadProgress(), 0) : -1);
    }

    private static Sprite sprite(int i, String name)
    {
        // Each sprite loads once into its cache index and is reused by later stages.
        if (spriteCache[i] == null)
            spriteCache[i] = GameEngine.loadSprite(name);
        return spriteCache[i];
    }

    /**
     * Loads stage n (the arena for -1): the header (tile sprite, start camera, time limit), then
     * the layers, each a type byte and its body. Then the player starts at the left.
     */
    private static void loadStage(int n)
    {
        stage = n;
        // Units, popups and effects of the previous stage are dropped.
        units.removeAllElements();
        popups.removeAllElements();
        stageEffects.removeAllElements();
        for (int t = 0; t < spriteId.length; ++t)
            sprite(spriteId[t], "/u" + spriteId[t]);
        playerSprite = sprite(0, "/p");
        shotSprite = sprite(13, "/a");
        overlaySprites = sprite(14, "/o");
        try
        {
            DataInputStream in = new DataInputStream(GameEngine.midlet.getClass().getResourceAsStream(n < 0 ? "/l" : "/l" + n));
            int t = in.readByte();
            Sprite tiles = sprite(t, "/t" + t);
            cameraX = in.readShort();
            stageTime = in.readShort();
            for (int layers = in.readByte(); layers > 0; --layers)
            {
                int type = in.readByte();
                // Layer type 0 is the tile map, 2 the collision map, and any other value the event
                // grid.
                MapLayer layer = type == 0 ? new TileMap() : type == 2 ? new BackgroundLayer() : new TileGrid();
                layer.readBody(in);
                if (type == 0)
                {
                    tileMap = (TileMap)layer;
                    tileMap.setSprites(tiles);
                }
                else if (type == 2)
                    collisionMap = (BackgroundLayer)layer;
                else
                    grid = (TileGrid)layer;
            }
            in.close();
        }
        catch (Exception e)
        {
            logDebug("stage " + n + ": " + e);
        }
        // Level size in pixels comes from the collision map; loadStage reads it even after a
        // failed stage read, which relies on that layer being present.
        levelWidth = collisionMap.chunkCols * collisionMap.tileCols * collisionMap.getTileWidth();
        levelHeight = collisionMap.chunkRows * collisionMap.tileRows * collisionMap.tileHeight;
        // cameraY is added to pixel y when drawing, which puts the level's bottom edge at screen y
        // 300.
        cameraY = 300 - levelHeight;
        tileOffsetY = cameraY + levelHeight - tileMap.getPixelHeight();
        boundary = levelWidth;
        Unit.initPathGrid();
        Unit.bossActive = false;
        // The player starts 24 px right of the start camera x, two thirds of the way down the
        // level.
        playerX = scaleToWorld(cameraX + 24);
        playerY = scaleToWorld(levelHeight * 2 / 3);
        playerDirection = 1;
        health = MAX_HEALTH;
        playerState = -1;
        comboStep = -1;
        comboTimer = 0;
        dead = frozen = stageCleared = false;
        elapsedTicks = 0;
        // update treats this value as no clear time yet.
        clearTime = 1073741823;
        if (mode == 3)
            for (int w = 0; w < waves.length; ++w)
                spawnWave(w);
        phase = 1;
        // The stage title shows for 2000 ms or until a bit 16 press.
        stateTimer = 2000;
        GameCanvas.clearKeys();
    }

    private static void spawnWave(int w)
    {
        for (int i = 0; i < waves[w].length; ++i)
        {
            int type = waves[w][i];
            // Units alternate between 16 px left of the camera and 256 px right of its x, then are
            // clamped 8 px inside the level.
            int x = i % 2 == 0 ? cameraX - 16 : cameraX + 256;
            // Pixel coordinates, since spawnUnit is called with how -1; y is random between the
            // unit's height and the level's last row.
            spawnUnit(new short[] { (short)type, (short)Math.max(8, Math.min(levelWidth - 8, x)),
                    (short)MathUtil.randomInRange(unitHeight[type], levelHeight - 1), 0, 0, 0, 0, 0, 2, 0, 0, 0, 0 }, -1);
        }
    }

    /**
     * The player's footprint is 16 px wide and 8 px tall, starting 8 px left of and above its
     * point; the four corners must be free of the collision map, and the point must stay 8 px
     * inside the level, the boundary and the left edge.
     */
    private static boolean blocked(int x, int y)
    {
        int left = scaleToScreen(x) - 8;
        int top = scaleToScreen(y) - 8;
        return x < scaleToWorld(8) || scaleToScreen(x) > boundary - 8 || scaleToScreen(x) >= levelWidth - 8 || top < 0
                || scaleToScreen(y) >= levelHeight || collisionMap.isSolidAt(left, top)
                || collisionMap.isSolidAt(left + 16, top) || collisionMap.isSolidAt(left, top + 8)
                || collisionMap.isSolidAt(left + 16, top + 8);
    }

    public final void update(int ms)
    {
        int keys = GameCanvas.getKeyState();
        // Only keys up last update and down now count as pressed.
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        if (phase == 2 || phase == 3)
        {
            // Masks in the order of messageKeys: left soft, right soft, left, right, up, down.
            int[] masks = { 64, 128, 4, 8, 1, 2 };
            for (int k = 0; k < masks.length; ++k)
            {
                if ((pressed & masks[k]) != 0 && messageKeys[k] != null)
                {
                    // reset runs before the menu level opens, so a later start builds a new game.
                    reset();
                    GameEngine.currentScene.setCurrentLevel(messageKeys[k][0]);
                    GameEngine.runActions(GameEngine.currentScene);
                    return;
                }
            }
            return;
        }
        // 192 is the two soft key masks together, so either one pauses.
        if ((pressed & 192) != 0)
        {
            GameEngine.pause();
            // Cleared so any key still held after resuming counts as a new press.
            lastKeys = 0;
            return;
        }
        if (phase == 1)
        {
            if ((stateTimer -= ms) <= 0 || (pressed & 16) != 0)
                phase = 0;
            return;
        }
        // Ticks come every 100 ms of play; the leftover ms carry over so the rate holds when
        // frames vary.
        boolean tick = (tickTimer += ms) >= 100;
        if (tick)
        {
            tickTimer -= 100;
            ++animFrame;
            ++elapsedTicks;
        }
        updatePlayer(ms, keys, pressed);
        // Units may add or remove units while updating, so the loop runs over a copy; the contains
        // check skips the tick for any unit removed during this pass.
        Object[] snapshot = new Object[units.size()];
        units.copyInto(snapshot);
        for (int i = 0; i < snapshot.length; ++i)
        {
            Unit u = (Unit)snapshot[i];
            if (u.update(ms, 1) && tick && units.contains(u))
                u.tick(1);
        }
        // Walked backwards so removing an entry does not skip the next.
        for (int i = popups.size() - 1; i >= 0; --i)
            if ((((int[])popups.elementAt(i))[3] -= ms) <= 0)
                popups.removeElementAt(i);
        if (tick)
        {
            for (int i = stageEffects.size() - 1; i >= 0; --i)
            {
                int[] e = (int[])stageEffects.elementAt(i);
                if ((e[0] = overlaySprites.nextFrame(e[3], e[0], 0)) == 0)
                    stageEffects.removeElementAt(i);
            }
        }
        if (stageCleared)
        {
            stageClear();
            return;
        }
        if (phase != 0)
            return;
        processEvents(0);
        processEvents(1);
        processEvents(2);
        // Once a type 1 event's wall is set and every unit is dead, the level opens again.
        if (boundary < levelWidth && countLiveUnits() == 0)
            boundary = levelWidth;
        // In modes 1 and 2 the next wave comes when no unit is alive; mode 2 wraps back to wave 0,
        // while mode 1 stops after the last.
        if ((mode == 1 || mode == 2) && countLiveUnits() == 0 && nextWave < waves.length)
        {
            spawnWave(nextWave++);
            if (mode == 2 && nextWave >= waves.length)
                nextWave = 0;
        }
        if (mode == 3 && clearTime != 1073741823)
            endRun(127);
        else if (mode != 0 && isTimeUp())
            endRun(109);
        else if (mode == 0 && isTimeUp() && !dead)
        {
            health = 0;
            dead = true;
            playerState = 4;
            stateTimer = 1500;
            if (--livesLeft <= 0)
                endRun(107);
            else
                elapsedTicks = 0;
        }
        // The camera centres the player, then is clamped so the right edge stops at the level end
        // or the boundary, whichever is first. Example: screen 240, levelWidth 1000, player at 900
        // px gives target 780, clamped to 760; a level narrower than the screen gives 0.
        int target = scaleToScreen(playerX) - GameEngine.getScreenWidth() / 2;
        cameraX = Math.max(0, Math.min(target, Math.min(levelWidth, boundary) - GameEngine.getScreenWidth()));
    }

    private static void updatePlayer(int ms, int keys, int pressed)
    {
        if (playerState == 4 || playerState == 11)
        {
            // While down the player slides at pushSpeed, but only while blocked allows it.
            if (playerState == 4 && pushSpeed != 0 && !blocked(playerX + pushSpeed * ms, playerY))
                playerX += pushSpeed * ms;
            if ((stateTimer -= ms) > 0)
                return;
            pushSpeed = 0;
            // A fatal knockdown ends in 2000 ms of recovery at full health; a plain one just frees
            // the player.
            if (playerState == 4 && dead)
            {
                dead = false;
                health = MAX_HEALTH;
                playerState = 11;
                stateTimer = 2000;
                return;
            }
            playerState = -1;
        }
        if (playerState == 1)
        {
            // Each bit 16 press counts toward breaking free; reaching the grabber's attackWait
            // frees the player and deals 1 damage to the grabber.
            if ((pressed & 16) != 0 && ++escapePresses >= grabber.attackWait)
            {
                playerState = -1;
                grabber.damage(1, true, true, -1);
            }
            return;
        }
        // A swing lasts 250 ms, then opens a 300 ms window for the next step of the combo.
        if (playerState == 2 && (stateTimer -= ms) <= 0)
        {
            playerState = -1;
            comboTimer = 300;
        }
        else if (playerState == -1 && comboTimer > 0 && (comboTimer -= ms) <= 0)
            comboStep = -1;
        if ((pressed & 16) != 0 && playerState == -1)
        {
            // A press within the window after a swing continues the combo, up to its third step.
            comboStep = comboTimer > 0 && comboStep < 2 ? comboStep + 1 : 0;
            comboTimer = 0;
            playerState = 2;
            stateTimer = 250;
            attack();
            return;
        }
        // Swinging and frozen players do not move.
        if (playerState == 2 || frozen)
            return;
        // Horizontal speed is 2 world units per ms, 125 px per second, and vertical speed half
        // that.
        int dx = ((keys & 8) != 0 ? 2 : 0) - ((keys & 4) != 0 ? 2 : 0);
        int dy = ((keys & 2) != 0 ? 1 : 0) - ((keys & 1) != 0 ? 1 : 0);
        if (dx != 0)
            playerDirection = dx > 0 ? 1 : 2;
        // Each axis is tested on its own, so a wall on one axis still lets the player slide along
        // the other.
        if (dx != 0 && !blocked(playerX + dx * ms, playerY))
            playerX += dx * ms;
        if (dy != 0 && !blocked(playerX, playerY + dy * ms))
            playerY += dy * ms;
    }

    /**
     * The attack box of the combo step meets each unit's body box in the player's lane.
     */
    private static void attack()
    {
        // Player sprite sets for the attack follow firstAttackSet in combo order.
        int set = firstAttackSet + comboStep;
        int sign = playerDirection == 2 ? -1 : 1;
        int px = scaleToScreen(playerX), py = scaleToScreen(playerY);
        for (int i = units.size() - 1; i >= 0; --i)
        {
            Unit u = getUnit(i);
            int ux = scaleToScreen(u.posX), uy = scaleToScreen(u.posY), t = u.typeId;
            // A unit facing direction 2 has its body box mirrored to the left of its point.
            int bodyX = u.direction == 2 ? ux - bodyBoxX[t] - bodyBoxWidth[t] : ux + bodyBoxX[t];
            // The player's box is mirrored by sign when facing left, giving corners in reverse
            // order, which overlaps accepts. Only units within playerLane pixels of the player's y
            // can be hit.
            if (u.canBeTargeted() && Math.abs(py - uy) <= playerLane[set]
                    && Collision.overlaps(px + playerBoxX[set] * sign, py - playerBoxTop[set], px + (playerBoxX[set] + playerBoxWidth[set]) * sign,
                            py - playerBoxTop[set] + playerBoxHeight[set], bodyX, uy - bodyBoxTop[t], bodyX + bodyBoxWidth[t], uy - bodyBoxTop[t] + bodyBoxHeight[t]))
                u.damage(comboStep == 2 ? 2 : 1, comboStep == 2, true, comboStep);
        }
    }

    public final void paint(Graphics g)
    {
        int w = GameEngine.getScreenWidth();
        g.setColor(0x303040);
        // The background is cleared before the layers draw over it.
        g.fillRect(0, 0, w, 320);
        tileMap.paint(g, cameraX, 0, w, tileMap.getPixelHeight());
        collisionMap.paint(g, cameraX, 0, w, levelHeight);
        grid.paint(g, cameraX, 0, w, levelHeight);
        // Each entry pairs a y with a unit index, and -1 marks the player; MathUtil.sort sets the
        // order in which units and player are drawn.
        int[][] order = new int[units.size() + 1][];
        for (int i = 0; i < units.size(); ++i)
        {
            // Every shadow is drawn before any body, so no shadow covers a unit.
            getUnit(i).paintShadow(g);
            order[i] = new int[] { getUnit(i).posY, i };
        }
        order[units.size()] = new int[] { playerY, -1 };
        MathUtil.sort(order);
        for (int i = 0; i < order.length; ++i)
        {
            if (order[i][1] >= 0)
            {
                Unit u = getUnit(order[i][1]);
                u.paintAt(g, scaleToScreen(u.posX) - cameraX, scaleToScreen(u.posY) + cameraY);
            }
            else if (playerState != 11 || animFrame % 2 == 0)
            {
                // Down or dead picks downSet, a swing picks its combo step's set, anything else
                // the standing set.
                int set = dead || playerState == 4 ? downSet : playerState == 2 ? firstAttackSet + comboStep : standSet;
                playerSprite.drawFrame(g, set, animFrame % playerSprite.frames[set].length,
                        scaleToScreen(playerX) - cameraX, scaleToScreen(playerY) + cameraY, 0);
            }
        }
        for (int i = 0; i < stageEffects.size(); ++i)
        {
            int[] e = (int[])stageEffects.elementAt(i);
            overlaySprites.drawFrame(g, e[3], e[0], e[1] - cameraX, e[2] + cameraY, 0);
        }
        StringTable text = GameEngine.textBundle;
        for (int i = 0; i < popups.size(); ++i)
        {
            int[] p = (int[])popups.elementAt(i);
            // Popups start 15 px above their point and rise to 40 px above as their time runs out.
            text.drawBuffer(g, GameEngine.formatNumber(p[0]), p[1] - cameraX, p[2] + cameraY - 40 + p[3] / 40, 1);
        }
        for (int i = 0; i < units.size(); ++i)
            getUnit(i).paintBossBar(g);
        g.setColor(0);
        g.fillRect(0, 0, w, 20);
        g.setColor(0xcc2020);
        // The health bar is 60 px at full health. Example: 50 health draws 30 px.
        g.fillRect(4, 6, 60 * health / MAX_HEALTH, 8);
        g.setColor(0xffffff);
        g.drawRect(4, 6, 60, 8);
        text.drawBuffer(g, GameEngine.formatNumber(Math.max(livesLeft, 0)), 72, 4, 0);
        text.drawBuffer(g, GameEngine.formatNumber(points), w / 2, 4, 1);
        if (stageTime > 0)
        {
            // Seconds left, never shown below 0.
            StringBuffer time = GameEngine.formatNumber(Math.max(stageTime - elapsedTicks / 10, 0));
            text.drawBuffer(g, time, w - 4 - text.measure(time.toString()), 4, 0);
        }
        if (phase == 1)
        {
            // Mode 0 shows text 100 plus the stage number; other modes use a fixed text per mode.
            text.drawLine(g, mode == 0 ? 100 + stage : new int[] { 39, 41, 42, 40 }[mode], w / 2, 140, 1);
        }
        else if (phase != 0)
        {
            text.drawLine(g, messageText, w / 2, 140, 1);
            GameEngine.drawSoftKeys(g, messageSoft, -1);
        }
    }
}
