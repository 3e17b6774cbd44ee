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
    private static Game instance;

    // Unit type tables, read from g.dat in this order.
    public static int[] rowA, rowB, rowC, rowD, rowF, frameTable2, colCounts, levelRows, rowH, coordsX, coordsY, rowM,
            angleTable, rowHeights, colorTable, baseHeights, rowN, rowO, rowP, rowQ, rowR, rowS, rowT, rowU, rowV, rowW;
    public static int[][] scoreTable;
    // Thrown shot tables: arc, speed, lane.
    public static int[] itemIds, itemLayer, collisionMap2;
    // Player sprite sets: body or attack box and lane.
    public static int[] anchorX, anchorY, boxW, boxH, frameIds;
    // Arena waves, each a list of unit types.
    public static int[][] collisionTable;
    public static int mapWidth, spawnTable, speedTable, score, lives, timeLimit, instantKillScore, mapType;

    public static Sprite[] tileSets;
    public static Sprite animator;
    public static Sprite overlaySprites;
    private static Sprite playerSprite;
    private static TileMap tileMap;
    public static BackgroundLayer collisionMap;
    public static TileGrid grid;
    public static int levelWidth, levelHeight, boardTop, cameraY, tileOffsetY, boundary, bottomMargin, offsetX;

    public static int cursorX, cursorY, direction, state, branchIndex, currentPlayer, startIndex, loopStart,
            selectedIndex, delayTimer;
    public static boolean dead, frozen, retreating, alternateMode, debugEnabled;
    public static Unit activeSprite;

    public static int mode;
    public static int previousState = -1;
    public static int modeTwo;
    public static int points, scriptPos, cycleOffset, elapsedTicks, animFrame;
    public static boolean[] modeSaved = new boolean[4];
    public static Vector sprites = new Vector();

    private static final int MAX_HEALTH = 100;
    private static int stage, stageTime, health, livesLeft, stateTimer, comboTimer, tickTimer, lastKeys, messageText,
            messageSoft;
    private static int[][] messageKeys;
    private static Vector popups = new Vector();
    private static Vector stageEffects = new Vector();

    public Game(MIDlet m)
    {
        instance = this;
    }

    public static Game getInstance()
    {
        return instance;
    }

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

    private static int[] readTable(DataInputStream in, int n) throws Exception
    {
        int[] t = new int[n];
        for (int i = 0; i < n; ++i)
            t[i] = in.readShort();
        return t;
    }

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
    public static void loadLevel()
    {
        String debug = GameEngine.midlet.getAppProperty("Debug");
        debugEnabled = debug != null && debug.toUpperCase().startsWith("Y");
        try
        {
            DataInputStream in = new DataInputStream(GameEngine.midlet.getClass().getResourceAsStream("/g.dat"));
            int n = in.readByte();
            int[][] t = readTable(in, 26, n);
            rowA = t[0]; rowB = t[1]; rowC = t[2]; rowD = t[3]; rowF = t[4]; frameTable2 = t[5]; colCounts = t[6];
            levelRows = t[7]; rowH = t[8]; coordsX = t[9]; coordsY = t[10]; rowM = t[11]; angleTable = t[12];
            rowHeights = t[13]; colorTable = t[14]; baseHeights = t[15]; rowN = t[16]; rowO = t[17]; rowP = t[18];
            rowQ = t[19]; rowR = t[20]; rowS = t[21]; rowT = t[22]; rowU = t[23]; rowV = t[24]; rowW = t[25];
            scoreTable = readTable(in, 3, n);
            Unit.tileSet = readTable(in, 3, n);
            Unit.mapSpeed = readTable(in, 3, n);
            Unit.mapHp = readTable(in, 3, n);
            Unit.mapDamage = readTable(in, 3, n);
            Unit.mapRange = readTable(in, 3, n);
            Unit.mapAttack = readTable(in, 3, n);
            Unit.attackSpacing = readTable(in, 3, n);
            Unit.cooldowns = readTable(in, 3, n);
            Unit.mapHeight = readTable(in, 3, n);
            Unit.mapWidth = readTable(in, 3, n);
            t = readTable(in, 3, in.readByte());
            itemIds = t[0]; itemLayer = t[1]; collisionMap2 = t[2];
            t = readTable(in, 5, in.readByte());
            anchorX = t[0]; anchorY = t[1]; boxW = t[2]; boxH = t[3]; frameIds = t[4];
            collisionTable = new int[in.readByte()][];
            for (int i = 0; i < collisionTable.length; ++i)
                collisionTable[i] = readTable(in, in.readByte());
            t = readTable(in, 1, 36);
            int[] s = t[0];
            mapWidth = s[0]; spawnTable = s[1]; speedTable = s[2]; score = s[3]; lives = s[4]; timeLimit = s[5];
            instantKillScore = s[6]; mapType = s[7]; currentPlayer = s[8]; startIndex = s[9]; loopStart = s[10];
            Unit.spawnHp = s[11]; Unit.spawnSpeed = s[12]; Unit.spawnMinX = s[13]; Unit.spawnMaxX = s[14];
            Unit.idleLimit = s[15]; Unit.spawnLimit = s[16]; Unit.typeA = s[17]; Unit.typeB = s[18];
            Unit.countA = s[19]; Unit.countB = s[20]; Unit.spawnVA = s[21]; Unit.spawnWA = s[22]; Unit.spawnXA = s[23];
            Unit.spawnVB = s[24]; Unit.spawnWB = s[25]; Unit.spawnXB = s[26]; Unit.groupLimit = s[27];
            Unit.bossSpeed = s[28]; Unit.hitSound = s[29]; Unit.bossCooldown = s[30]; Unit.lifeTicks = s[31];
            Unit.blinkPeriod = s[32]; Unit.retreatDist = s[33]; Unit.chargeSpeed = s[34]; Unit.transformTypeId = s[35];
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
        if (modeSaved[mode])
            return;
        int[] list = GameEngine.highScores[mode];
        int value = points;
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
        previousState = -1;
    }

    // Arcs: a shot or jump leaves h world units above the ground, rises arc pixels more and falls to
    // the ground; time in ms is sqrt(128 * distance).
    public static int[] computeMotion(int arc, int h)
    {
        return new int[] { MathUtil.isqrt(scaleToWorld(arc) << 7), MathUtil.isqrt(computeDistance(arc, h) << 7) };
    }

    public static int computeDistance(int arc, int h)
    {
        return h + scaleToWorld(arc);
    }

    public static int curveHeight(int t, int rise, int apex, int arc, int h)
    {
        int y = apex - ((t - rise) * (t - rise) >> 7);
        return y < 0 ? 0 : -y;
    }

    public static int computeSpan(int arc, int h, int speed)
    {
        int[] m = computeMotion(arc, h);
        return speed * (m[0] + m[1]);
    }

    public static Unit spawnSprite(short[] d, int how)
    {
        int x = d[1], y = d[2];
        if (how == 0)
        {
            x = x * grid.getTileWidth() + grid.getTileWidth() / 2;
            y = y * grid.tileHeight + grid.tileHeight / 2 + rowHeights[d[0]] / 2;
        }
        Unit u = new Unit();
        sprites.addElement(u);
        u.init(d[0], scaleToWorld(x), scaleToWorld(y), d[3], d[4], d[5], d[6], d[7], d[8], d[9], d[10], d[11], d[12]);
        return u;
    }

    public static Unit getSprite(int i)
    {
        return (Unit)sprites.elementAt(i);
    }

    public static Unit getLastSprite()
    {
        return (Unit)sprites.lastElement();
    }

    public static void releaseSprite(Unit u)
    {
        sprites.removeElement(u);
    }

    public static int countActiveSprites()
    {
        int count = 0;
        for (int i = 0; i < sprites.size(); ++i)
            if (getSprite(i).hp > 0)
                ++count;
        return count;
    }

    public static boolean canAct()
    {
        return !dead && state != 4 && state != 11 && !GameEngine.invincible;
    }

    public static boolean isAnyTimedOut()
    {
        return stageTime > 0 && elapsedTicks / 10 >= stageTime;
    }

    public static boolean isActiveMode()
    {
        return modeTwo == 0;
    }

    public static void showPoints(int value, int x, int y)
    {
        popups.addElement(new int[] { value, x, y, 1000 });
    }

    public final void spawnEffect(int id, int x, int y)
    {
        if (overlaySprites != null && id < overlaySprites.frames.length)
            stageEffects.addElement(new int[] { 0, x, y, id });
    }

    /**
     * Shows line text over the play field with soft key frame softKey; each array, for key lists 0
     * to 5, holds the menu level that key opens.
     */
    public static void showMessage(int text, int softKey, int[] a, int[] b, int[] c, int[] d, int[] e, int[] f)
    {
        messageText = text;
        messageSoft = softKey;
        messageKeys = new int[][] { a, b, c, d, e, f };
        modeTwo = 2;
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
        if (!canAct())
            return;
        GameCanvas.playSound(sound, false);
        if (GameEngine.vibrateOn)
            GameCanvas.vibrate();
        health -= amount;
        state = 4;
        branchIndex = -1;
        stateTimer = 600;
        if (side != 0)
            offsetX = side == 1 ? 1 : -1;
        if (health <= 0)
        {
            health = 0;
            dead = true;
            stateTimer = 1500;
            if (--livesLeft <= 0)
                endRun(107);
        }
    }

    private static void endRun(int text)
    {
        showMessage(text, 5, new int[] { 19 }, null, null, null, null, null);
        modeTwo = 3;
        saveHighScores();
        reset();
    }

    /**
     * Fires each active event of slot type whose column the player has reached.
     */
    public static void processEvents(int type)
    {
        int last = Math.min(scaleToScreen(cursorX) / grid.getTileWidth(), grid.chunkCols * grid.tileCols - 1);
        Entity e;
        for (int x = 0; x <= last; ++x)
        for (int y = 0; y < grid.chunkRows * grid.tileRows; ++y)
        for (int k = 0; (e = grid.getTile(x, y, k)) != null; ++k)
        {
            if (!e.isActive() || e.getSlot() != type)
                continue;
            e.deactivate();
            if (type == 0)
                spawnSprite(e.getData(), 0);
            else if (type == 1)
                boundary = e.getData()[0];
            else if (type == 2)
            {
                Unit.bossActive = true;
                spawnSprite(e.getData(), 0);
            }
            else if (type == 7)
                retreating = true;
        }
    }

    private static void stageClear()
    {
        if (MathUtil.resourceExists("/l" + (stage + 1)))
        {
            saveProgress(stage + 1);
            loadStage(stage + 1);
        }
        else
        {
            resetProgress();
            endRun(127);
        }
    }

    public final void start()
    {
        previousState = mode;
        points = 0;
        livesLeft = lives;
        scriptPos = 0;
        // A fresh run is marked only when it starts with invincibility on.
        modeSaved[mode] = GameEngine.invincible;
        GameEngine.writeSettings();
        loadStage(mode == 0 ? Math.max(loadProgress(), 0) : -1);
    }

    private static Sprite sprite(int i, String name)
    {
        if (tileSets[i] == null)
            tileSets[i] = GameEngine.loadSprite(name);
        return tileSets[i];
    }

    /**
     * Loads stage n (the arena for -1): the header (tile sprite, start camera, time limit), then
     * the layers, each a type byte and its body. Then the player starts at the left.
     */
    private static void loadStage(int n)
    {
        stage = n;
        sprites.removeAllElements();
        popups.removeAllElements();
        stageEffects.removeAllElements();
        for (int t = 0; t < colorTable.length; ++t)
            sprite(colorTable[t], "/u" + colorTable[t]);
        playerSprite = sprite(0, "/p");
        animator = sprite(13, "/a");
        overlaySprites = sprite(14, "/o");
        try
        {
            DataInputStream in = new DataInputStream(GameEngine.midlet.getClass().getResourceAsStream(n < 0 ? "/l" : "/l" + n));
            int t = in.readByte();
            Sprite tiles = sprite(t, "/t" + t);
            boardTop = in.readShort();
            stageTime = in.readShort();
            for (int layers = in.readByte(); layers > 0; --layers)
            {
                int type = in.readByte();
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
        levelWidth = collisionMap.chunkCols * collisionMap.tileCols * collisionMap.getTileWidth();
        levelHeight = collisionMap.chunkRows * collisionMap.tileRows * collisionMap.tileHeight;
        cameraY = 300 - levelHeight;
        tileOffsetY = cameraY + levelHeight - tileMap.getPixelHeight();
        boundary = levelWidth;
        Unit.initPathGrid();
        Unit.bossActive = false;
        cursorX = scaleToWorld(boardTop + 24);
        cursorY = scaleToWorld(levelHeight * 2 / 3);
        direction = 1;
        health = MAX_HEALTH;
        state = -1;
        branchIndex = -1;
        comboTimer = 0;
        dead = frozen = retreating = false;
        elapsedTicks = 0;
        cycleOffset = 1073741823;
        if (mode == 3)
            for (int w = 0; w < collisionTable.length; ++w)
                spawnWave(w);
        modeTwo = 1;
        stateTimer = 2000;
        GameCanvas.clearKeys();
    }

    private static void spawnWave(int w)
    {
        for (int i = 0; i < collisionTable[w].length; ++i)
        {
            int type = collisionTable[w][i];
            int x = i % 2 == 0 ? boardTop - 16 : boardTop + 256;
            spawnSprite(new short[] { (short)type, (short)Math.max(8, Math.min(levelWidth - 8, x)),
                    (short)MathUtil.randomInRange(rowHeights[type], levelHeight - 1), 0, 0, 0, 0, 0, 2, 0, 0, 0, 0 }, -1);
        }
    }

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
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        if (modeTwo == 2 || modeTwo == 3)
        {
            int[] masks = { 64, 128, 4, 8, 1, 2 };
            for (int k = 0; k < masks.length; ++k)
            {
                if ((pressed & masks[k]) != 0 && messageKeys[k] != null)
                {
                    reset();
                    GameEngine.currentScene.setCurrentLevel(messageKeys[k][0]);
                    GameEngine.runActions(GameEngine.currentScene);
                    return;
                }
            }
            return;
        }
        if ((pressed & 192) != 0)
        {
            GameEngine.pause();
            lastKeys = 0;
            return;
        }
        if (modeTwo == 1)
        {
            if ((stateTimer -= ms) <= 0 || (pressed & 16) != 0)
                modeTwo = 0;
            return;
        }
        boolean tick = (tickTimer += ms) >= 100;
        if (tick)
        {
            tickTimer -= 100;
            ++animFrame;
            ++elapsedTicks;
        }
        updatePlayer(ms, keys, pressed);
        Object[] units = new Object[sprites.size()];
        sprites.copyInto(units);
        for (int i = 0; i < units.length; ++i)
        {
            Unit u = (Unit)units[i];
            if (u.checkTile(ms, 1) && tick && sprites.contains(u))
                u.tick(1);
        }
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
        if (retreating)
        {
            stageClear();
            return;
        }
        if (modeTwo != 0)
            return;
        processEvents(0);
        processEvents(1);
        processEvents(2);
        if (boundary < levelWidth && countActiveSprites() == 0)
            boundary = levelWidth;
        if ((mode == 1 || mode == 2) && countActiveSprites() == 0 && scriptPos < collisionTable.length)
        {
            spawnWave(scriptPos++);
            if (mode == 2 && scriptPos >= collisionTable.length)
                scriptPos = 0;
        }
        if (mode == 3 && cycleOffset != 1073741823)
            endRun(127);
        else if (mode != 0 && isAnyTimedOut())
            endRun(109);
        else if (mode == 0 && isAnyTimedOut() && !dead)
        {
            health = 0;
            dead = true;
            state = 4;
            stateTimer = 1500;
            if (--livesLeft <= 0)
                endRun(107);
            else
                elapsedTicks = 0;
        }
        int target = scaleToScreen(cursorX) - GameEngine.getScreenWidth() / 2;
        boardTop = Math.max(0, Math.min(target, Math.min(levelWidth, boundary) - GameEngine.getScreenWidth()));
    }

    private static void updatePlayer(int ms, int keys, int pressed)
    {
        if (state == 4 || state == 11)
        {
            if (state == 4 && offsetX != 0 && !blocked(cursorX + offsetX * ms, cursorY))
                cursorX += offsetX * ms;
            if ((stateTimer -= ms) > 0)
                return;
            offsetX = 0;
            if (state == 4 && dead)
            {
                dead = false;
                health = MAX_HEALTH;
                state = 11;
                stateTimer = 2000;
                return;
            }
            state = -1;
        }
        if (state == 1)
        {
            if ((pressed & 16) != 0 && ++selectedIndex >= activeSprite.maxHp)
            {
                state = -1;
                activeSprite.damage(1, true, true, -1);
            }
            return;
        }
        if (state == 2 && (stateTimer -= ms) <= 0)
        {
            state = -1;
            comboTimer = 300;
        }
        else if (state == -1 && comboTimer > 0 && (comboTimer -= ms) <= 0)
            branchIndex = -1;
        if ((pressed & 16) != 0 && state == -1)
        {
            // A press within the window after a swing continues the combo, up to its third step.
            branchIndex = comboTimer > 0 && branchIndex < 2 ? branchIndex + 1 : 0;
            comboTimer = 0;
            state = 2;
            stateTimer = 250;
            attack();
            return;
        }
        if (state == 2 || frozen)
            return;
        int dx = ((keys & 8) != 0 ? 2 : 0) - ((keys & 4) != 0 ? 2 : 0);
        int dy = ((keys & 2) != 0 ? 1 : 0) - ((keys & 1) != 0 ? 1 : 0);
        if (dx != 0)
            direction = dx > 0 ? 1 : 2;
        if (dx != 0 && !blocked(cursorX + dx * ms, cursorY))
            cursorX += dx * ms;
        if (dy != 0 && !blocked(cursorX, cursorY + dy * ms))
            cursorY += dy * ms;
    }

    /**
     * The attack box of the combo step meets each unit's body box in the player's lane.
     */
    private static void attack()
    {
        int set = loopStart + branchIndex;
        int sign = direction == 2 ? -1 : 1;
        int px = scaleToScreen(cursorX), py = scaleToScreen(cursorY);
        for (int i = sprites.size() - 1; i >= 0; --i)
        {
            Unit u = getSprite(i);
            int ux = scaleToScreen(u.posX), uy = scaleToScreen(u.posY), t = u.typeId;
            int bodyX = u.direction == 2 ? ux - colCounts[t] - levelRows[t] : ux + colCounts[t];
            if (u.canBeTargeted() && Math.abs(py - uy) <= frameIds[set]
                    && Collision.overlaps(px + anchorX[set] * sign, py - anchorY[set], px + (anchorX[set] + boxW[set]) * sign,
                            py - anchorY[set] + boxH[set], bodyX, uy - rowH[t], bodyX + levelRows[t], uy - rowH[t] + coordsX[t]))
                u.damage(branchIndex == 2 ? 2 : 1, branchIndex == 2, true, branchIndex);
        }
    }

    public final void paint(Graphics g)
    {
        int w = GameEngine.getScreenWidth();
        g.setColor(0x303040);
        g.fillRect(0, 0, w, 320);
        tileMap.paint(g, boardTop, 0, w, tileMap.getPixelHeight());
        collisionMap.paint(g, boardTop, 0, w, levelHeight);
        grid.paint(g, boardTop, 0, w, levelHeight);
        int[][] order = new int[sprites.size() + 1][];
        for (int i = 0; i < sprites.size(); ++i)
        {
            getSprite(i).paint(g);
            order[i] = new int[] { getSprite(i).posY, i };
        }
        order[sprites.size()] = new int[] { cursorY, -1 };
        MathUtil.sort(order);
        for (int i = 0; i < order.length; ++i)
        {
            if (order[i][1] >= 0)
            {
                Unit u = getSprite(order[i][1]);
                u.paintAt(g, scaleToScreen(u.posX) - boardTop, scaleToScreen(u.posY) + cameraY);
            }
            else if (state != 11 || animFrame % 2 == 0)
            {
                int set = dead || state == 4 ? startIndex : state == 2 ? loopStart + branchIndex : currentPlayer;
                playerSprite.drawFrame(g, set, animFrame % playerSprite.frames[set].length,
                        scaleToScreen(cursorX) - boardTop, scaleToScreen(cursorY) + cameraY, 0);
            }
        }
        for (int i = 0; i < stageEffects.size(); ++i)
        {
            int[] e = (int[])stageEffects.elementAt(i);
            overlaySprites.drawFrame(g, e[3], e[0], e[1] - boardTop, e[2] + cameraY, 0);
        }
        StringTable text = GameEngine.textBundle;
        for (int i = 0; i < popups.size(); ++i)
        {
            int[] p = (int[])popups.elementAt(i);
            text.drawBuffer(g, GameEngine.formatNumber(p[0]), p[1] - boardTop, p[2] + cameraY - 40 + p[3] / 40, 1);
        }
        for (int i = 0; i < sprites.size(); ++i)
            getSprite(i).paintOverlay(g);
        g.setColor(0);
        g.fillRect(0, 0, w, 20);
        g.setColor(0xcc2020);
        g.fillRect(4, 6, 60 * health / MAX_HEALTH, 8);
        g.setColor(0xffffff);
        g.drawRect(4, 6, 60, 8);
        text.drawBuffer(g, GameEngine.formatNumber(Math.max(livesLeft, 0)), 72, 4, 0);
        text.drawBuffer(g, GameEngine.formatNumber(points), w / 2, 4, 1);
        if (stageTime > 0)
        {
            StringBuffer time = GameEngine.formatNumber(Math.max(stageTime - elapsedTicks / 10, 0));
            text.drawBuffer(g, time, w - 4 - text.measure(time.toString()), 4, 0);
        }
        if (modeTwo == 1)
        {
            text.drawLine(g, mode == 0 ? 100 + stage : new int[] { 39, 41, 42, 40 }[mode], w / 2, 140, 1);
        }
        else if (modeTwo != 0)
        {
            text.drawLine(g, messageText, w / 2, 140, 1);
            GameEngine.drawSoftKeys(g, messageSoft, -1);
        }
    }
}
