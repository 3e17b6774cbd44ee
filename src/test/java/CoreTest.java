/*
 * Checks the core classes against the built game resources and against small layer byte streams
 * assembled in memory, with the real MIDlet started headless once for the whole class. Sprite,
 * StringTable and ScreenController read their files through the MIDlet that startMidlet sets up,
 * so startMidlet must finish first. The layer and collision tests build their input with header
 * and collisionLayer rather than reading resources. The arc and score tests call static methods on
 * Game and set its static fields mode, points and invincibilityUsed, which the rest of the JVM
 * also sees.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The core classes on the built resources and on layer streams made here, the MIDlet running headless. */
public class CoreTest
{
    /**
     * Set once by startMidlet and passed as the resource loader to the sprite, string table and
     * menu tests.
     */
    private static MIDlet midlet;

    @BeforeClass
    public static void startMidlet()
    {
        Harness.start("target/game.jad");
        // Waits for state 3 showing level 5, the first-start language question, so loading has
        // finished before any test reads a resource.
        Harness.waitFor("loading", () -> GameEngine.getState() == 3 && Harness.atLevel(5));
        midlet = GameCanvas.getMidlet();
    }

    @Test
    public void spriteReadsSheetAndStepsFrames()
    {
        // ss0: one set of three 200x120 frames centred on (0, 0), three flat colours.
        Sprite s = new Sprite(midlet, "/ss0.sai", "/ss0.sgs", 240, 320, null, null, false);
        // The frames are centred, so each offset is minus half the frame size: 200 / 2 = 100 and
        // 120 / 2 = 60.
        assertArrayEquals(new int[] { 1, 3, 200, 120, -100, -60 }, new int[] { s.frames.length, s.frames[0].length,
                s.getFrameWidth(0, 2), s.getFrameHeight(0, 2), s.getOffsetX(0, 1), s.getOffsetY(0, 1) });
        // Mode 0 wraps after the last frame, mode 1 stays on it.
        assertArrayEquals(new int[] { 1, 2, 0, 2, 2 }, new int[] { s.nextFrame(0, 0, 0), s.nextFrame(0, 1, 0),
                s.nextFrame(0, 2, 0), s.nextFrame(0, 1, 1), s.nextFrame(0, 2, 1) });
        // drawFrame puts frame 1's colour at x + offsetX, y + offsetY.
        Image image = Image.createImage(240, 320);
        // With offsets -100 and -60 the frame's top-left corner lands at 120 - 100 = 20 and 160 -
        // 60 = 100, so x 20 on row 100 is frame colour while x 19 is not.
        s.drawFrame(image.getGraphics(), 0, 1, 120, 160, 0);
        int[] px = new int[2];
        // Reads two pixels starting at (19, 100), px[0] for x 19 and px[1] for x 20; the masks
        // drop the alpha byte.
        image.getRGB(px, 0, 2, 19, 100, 2, 1);
        assertEquals(0x284C88, px[1] & 0xFFFFFF);
        assertTrue((px[0] & 0xFFFFFF) != 0x284C88);

        // menu: 1 bottom frame 240x53 drawn above its point, 3 the two-frame selection marker.
        Sprite menu = GameEngine.loadSprite("/menu");
        // Offsets -120 and -53 on a 240x53 frame put the point at the frame's bottom centre. The
        // marker in set 3 wraps from frame 1 back to 0 in mode 0 and holds at 1 in mode 1.
        assertArrayEquals(new int[] { 4, 240, 53, -120, -53, 0, 1 }, new int[] { menu.frames.length,
                menu.getFrameWidth(1, 0), menu.getFrameHeight(1, 0), menu.getOffsetX(1, 0), menu.getOffsetY(1, 0),
                menu.nextFrame(3, 1, 0), menu.nextFrame(3, 1, 1) });

        // The font metrics follow the frames in f.sai.
        Sprite font = new Sprite(midlet, "/f.sai", "/f.sgs", 240, 320, 1, null, false);
        assertArrayEquals(new int[] { 133, 9, 12, 4, 1 }, new int[] { font.frames.length, font.getHeight(),
                font.getLineHeight(), font.getSpaceWidth(), font.getCharSpacing() });
        // Palette 1 is the highlighted font.
        font.drawFrame(image.getGraphics(), 0, 0, 0, 0, 0);
        // The font was built with palette 1, so pixel (0, 0), read right after drawing frame 0 at
        // the origin, must show that palette's colour.
        image.getRGB(px, 0, 2, 0, 0, 1, 1);
        assertEquals(0xFFD040, px[0] & 0xFFFFFF);
    }

    @Test
    public void stringTableReadsKeysAndSwitchesPages()
    {
        // The static readPageCount and the constructed table must agree on the count of pages.
        assertEquals(2, StringTable.readPageCount(midlet, "t.sts"));
        StringTable t = new StringTable(midlet, "t.sts");
        assertEquals(2, t.getPageCount());
        assertEquals("English Polski", t.getPageName(0) + " " + t.getPageName(1));
        // Key 33 keeps its two trailing line breaks, so values are not trimmed.
        t.loadPage(midlet, "t.sts", 0, false);
        assertEquals("Play", t.getValue(0));
        assertEquals("HIGH SCORES\n\n", t.getValue(33));
        assertEquals("You win!", t.getValue(127));
        // Loading page 1 into the same table replaces the values under the same keys, including
        // the non-ASCII text at key 127.
        t.loadPage(midlet, "t.sts", 1, false);
        assertEquals("Graj", t.getValue(0));
        assertEquals("Zwycięstwo!", t.getValue(127));
    }

    @Test
    public void screenControllerLoadsMenuFile()
    {
        ScreenController s = new ScreenController();
        s.load(midlet, "m.smi");
        // The file defines levels up to 25; asking for 26 gives null.
        assertTrue(s.getLevel(25) != null && s.getLevel(26) == null);
        // Main menu: play, options, language, scores, help, about on slots 0..5, then exit.
        MenuPanel main = s.getLevel(0);
        assertEquals(7, main.size());
        for (int i = 0; i < 6; ++i)
        {
            assertEquals(i, main.getItem(i).getTextId());
            assertEquals(i, main.getItem(i).getSlot());
            assertTrue(main.getItem(i).hasSlot);
        }
        assertArrayEquals(new int[] { 0, 1 }, main.getItem(0).getEntry(6, 0));
        assertArrayEquals(new int[] { 0, 1 }, main.getItem(0).getEntry(0, 0));
        assertEquals(24, main.getItem(6).getEntry(6, 0)[0]);
        // Only the language item is hidden while its slot is disabled.
        assertFalse(main.getItem(2).isSlotEnabled(s));
        assertTrue(main.getItem(1).isSlotEnabled(s));
        // Highest label channel 19 (options) and highest slot 5, each plus two.
        assertArrayEquals(new int[] { 21, 7 }, new int[] { s.labels.length, s.enabled.length });
        // getActions(7) returns a different vector on level 5 than on level 2, so setCurrentLevel
        // must come first.
        s.setCurrentLevel(5);
        assertArrayEquals(new int[] { 7, -1 }, (int[])s.getActions(7).elementAt(0));
        s.setCurrentLevel(2);
        assertArrayEquals(new int[] { 16, 15, 1 }, (int[])s.getActions(7).elementAt(1));
    }

    /** The 14-byte MapLayer header: 16x8 pixel cells, 4x2 cells a chunk, chunksX x chunksY chunks. */
    private static DataOutputStream header(ByteArrayOutputStream bytes, int chunksX, int chunksY) throws IOException
    {
        // Six single bytes, then two ints written as 0, make 6 + 8 = 14 bytes. readBody is given
        // the whole stream, so it reads this header back first.
        DataOutputStream o = new DataOutputStream(bytes);
        for (int v : new int[] { 16, 8, 4, 2, chunksX, chunksY })
            o.writeByte(v);
        o.writeInt(0);
        o.writeInt(0);
        return o;
    }

    private static DataInputStream in(ByteArrayOutputStream bytes)
    {
        // Copies the bytes written so far, so it must be called after the last write.
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** 3x2 chunks (12x4 cells, 192x32 pixels); set cells (3,1) in chunk (0,0) and (9,2) in chunk (2,1). */
    private static BackgroundLayer collisionLayer() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = header(bytes, 3, 2);
        // The leading 2 matches the two chunk entries below. Each entry is its chunk column and
        // row, then the chunk's 4x2 cells as booleans row by row, with only the cell at the
        // entry's last two numbers set.
        o.writeByte(2);
        for (int[] chunk : new int[][] { { 0, 0, 3, 1 }, { 2, 1, 1, 0 } })
        {
            o.writeByte(chunk[0]);
            o.writeByte(chunk[1]);
            for (int y = 0; y < 2; ++y)
                for (int x = 0; x < 4; ++x)
                    o.writeBoolean(x == chunk[2] && y == chunk[3]);
        }
        BackgroundLayer b = new BackgroundLayer();
        b.readBody(in(bytes));
        return b;
    }

    @Test
    public void layersReadStreamsAndAnswerCellQueries() throws IOException
    {
        BackgroundLayer b = collisionLayer();
        assertArrayEquals(new int[] { 16, 8, 4, 2, 3, 2 },
                new int[] { b.getTileWidth(), b.tileHeight, b.tileCols, b.tileRows, b.chunkCols, b.chunkRows });
        // Chunk (2, 1) covers cells 8..11 by 2..3, so its local cell (1, 0) is global cell (9, 2).
        assertTrue(b.isSolidTile(3, 1) && b.isSolidTile(9, 2));
        // A clear cell, an absent chunk, outside the grid.
        assertFalse(b.isSolidTile(8, 2) || b.isSolidTile(1, 3) || b.isSolidTile(5, 0) || b.isSolidTile(12, 0));
        // Pixels map to cells by dividing by 16 and 8: (144, 16) and (159, 23) both give cell (9,
        // 2), while x 143 gives column 8, y 24 gives row 3 and x 200 gives column 12.
        assertTrue(b.isSolidAt(144, 16) && b.isSolidAt(159, 23));
        assertFalse(b.isSolidAt(143, 16) || b.isSolidAt(150, 24) || b.isSolidAt(200, 20));
        // The result names the chunk column, chunk row and the cell inside that chunk, in the
        // order collisionLayer writes them.
        assertArrayEquals(new int[] { 0, 0, 3, 1 }, b.findNearestSet(0, 0, 191, 31));
        assertArrayEquals(new int[] { 2, 1, 1, 0 }, b.findNearestSet(100, 16, 60, 0));
        assertArrayEquals(new int[] { 2, 1, 1, 0 }, b.findNearestSet(191, 20, -60, 0));
        // Cell (9, 2) begins at pixel x 144, beyond the 100-pixel reach from x 0, and (3, 1) sits
        // on a row above y 16, so nothing is found.
        assertNull(b.findNearestSet(0, 16, 100, 7));

        // TileMap: 2x3 chunks; only chunk (1,1) is stored, tile 10 * row + col + 1.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = header(bytes, 2, 3);
        o.write(new byte[] { 0, 1, 1, 1 });
        // The stored chunk's eight tiles, row by row.
        for (int y = 0; y < 2; ++y)
            for (int x = 0; x < 4; ++x)
                o.writeByte(10 * y + x + 1);
        TileMap m = new TileMap();
        m.readBody(in(bytes));
        // Cell (7, 3) is local (3, 1) of chunk (1, 1), so its tile is 10 * 1 + 3 + 1 = 14; (5, 2)
        // is local (1, 0), giving 2; (1, 1) lies in the unstored chunk (0, 0), giving 0. Height is
        // 3 chunk rows * 2 cells * 8 pixels = 48.
        assertArrayEquals(new int[] { 48, 14, 2, 0 },
                new int[] { m.getPixelHeight(), m.getTile(7, 3), m.getTile(5, 2), m.getTile(1, 1) });

        // TileGrid: 2x2 chunks, the second row with no group; slots with 2, 0 and 1 shorts.
        bytes = new ByteArrayOutputStream();
        o = header(bytes, 2, 2);
        o.write(new byte[] { 3, 2, 0, 1, 2 });
        o.write(new byte[] { 0, 0, 0, 3, 0, 1, 1, 0, 5, -1, -6, 2, 1, 1, 0, 7, 1, 3, 0 });
        o.write(new byte[] { 1, 0, 0, 2, 0, 2, 0, 0, 8, 0, 9, 1, 2, 0 });
        TileGrid g = new TileGrid();
        g.readBody(in(bytes));
        // Cell (1, 1) holds two entries: index 0 in slot 0 with data 5 and -6, and index 1 with
        // the single short 7.
        assertEquals(0, g.getTile(1, 1, 0).getSlot());
        assertArrayEquals(new short[] { 5, -6 }, g.getTile(1, 1, 0).getData());
        assertArrayEquals(new short[] { 7 }, g.getTile(1, 1, 1).getData());
        // An entry with no shorts gives null data rather than an empty array.
        assertEquals(1, g.getTile(3, 0, 0).getSlot());
        assertNull(g.getTile(3, 0, 0).getData());
        // Cell 6 lies in chunk column 1, which starts at cell 4, so getCellX gives the cell inside
        // the chunk, 6 - 4 = 2.
        assertEquals(2, g.getTile(6, 0, 0).getCellX());
        assertArrayEquals(new short[] { 8, 9 }, g.getTile(6, 0, 0).getData());
        // Null for a third entry where only two exist, for column 8 past the 2 * 4 columns, and
        // for row 2 in the chunk row with no group.
        assertTrue(g.getTile(1, 1, 2) == null && g.getTile(8, 0, 0) == null && g.getTile(0, 2, 0) == null);
        assertArrayEquals(new int[] { 2, 1, 0, 2 }, new int[] { g.countTiles(6, 0), g.countTiles(3, 0), g.countTiles(0, 0), g.countTiles(1, 1) });
        // Type 0 finds two entities; the second is the one at cell (6, 0), whose data starts with
        // 8.
        Vector found = g.findTilesByType(0);
        assertTrue(found.size() == 2 && ((Entity)found.elementAt(1)).getData()[0] == 8);
    }

    @Test
    public void collisionBoxesAndLines() throws IOException
    {
        // A box mirrored by facing left (x from 20 back to 10) against boxes given either way.
        assertTrue(Collision.overlaps(20, 0, 10, 10, 0, 0, 12, 5));
        assertTrue(Collision.overlaps(20, 10, 10, 0, 12, 5, 0, 0));
        // A box ending at x 9 stops short of the mirrored box's x 10.
        assertFalse(Collision.overlaps(20, 0, 10, 10, 0, 0, 9, 5));
        // The x ranges meet, but y 0..10 and 11..30 do not, so there is no overlap.
        assertFalse(Collision.overlaps(10, 10, 20, 0, 12, 11, 15, 30));

        BackgroundLayer map = collisionLayer();
        int[] hit = new int[2];
        // Pixel row 20 is cell row 2, so the line crosses cell (9, 2); hit receives a solid point
        // on it.
        assertTrue(Collision.lineBlocked(hit, 0, 20, 191, 20, map));
        assertTrue(map.isSolidAt(hit[0], hit[1]) && hit[1] == 20);
        assertTrue(Collision.lineBlocked(hit, 190, 30, 100, 0, map) && map.isSolidAt(hit[0], hit[1]));
        // Pixel row 4 is cell row 0 and pixel column 100 is cell column 6; neither line crosses a
        // set cell.
        assertFalse(Collision.lineBlocked(hit, 0, 4, 191, 4, map));
        assertFalse(Collision.lineBlocked(hit, 100, 0, 100, 31, map));
    }

    @Test
    public void arcRisesAndFallsBackToTheGround()
    {
        // 8 pixels of arc above a start 72 world units up: apex 200, 128 ms up and 160 ms down.
        int arc = 8, h = 72;
        int[] m = Game.arcTimes(arc, h);
        int apex = Game.arcApex(arc, h);
        assertEquals(200, apex);
        assertArrayEquals(new int[] { 128, 160 }, m);
        // curveHeight is negative upward: -h at t 0, -apex at t = m[0].
        assertEquals(-h, Game.curveHeight(0, m[0], apex, arc, h));
        assertEquals(-apex, Game.curveHeight(m[0], m[0], apex, arc, h));
        int last = -h;
        // Through the whole flight the height only rises until m[0] and only falls after it, stays
        // between -apex and 0, and reaches 0 exactly at the last step.
        for (int t = 1; t <= m[0] + m[1]; ++t)
        {
            int y = Game.curveHeight(t, m[0], apex, arc, h);
            assertTrue(t <= m[0] ? y <= last : y >= last);
            assertTrue(y >= -apex && y <= 0);
            assertEquals(t == m[0] + m[1], y == 0);
            last = y;
        }
        // The reach is the factor times the total flight time, 3 * 288 = 864.
        assertEquals(3 * (128 + 160), Game.arcReach(arc, h, 3));
    }

    @Test
    public void highScoresAndProgressRoundTripThroughRms() throws Exception
    {
        int[][] scores = GameEngine.highScores;
        // Clears the shared table so scores saved earlier in this JVM do not affect the ranking.
        clear(scores);
        Game.mode = 0;
        // Mode 0 keeps four scores in descending order; 50, the lowest of five, drops out.
        for (int p : new int[] { 500, 900, 700, 100, 50 })
        {
            Game.points = p;
            Game.saveHighScores();
        }
        assertArrayEquals(new int[] { 900, 700, 500, 100 }, scores[0]);
        Game.mode = 2;
        Game.points = 300;
        Game.saveHighScores();
        // With invincibility used in mode 3 the 5000 save does not count, as the reload shows.
        Game.invincibilityUsed[3] = true;
        Game.mode = 3;
        Game.points = 5000;
        Game.saveHighScores();
        Game.invincibilityUsed[3] = false;
        // Clearing again before loading shows the values come back from the record store, not from
        // memory.
        clear(scores);
        Game.loadHighScores();
        // Modes 1 and 3 keep one score each, and mode 1 was never saved.
        assertArrayEquals(new int[][] { { 900, 700, 500, 100 }, { 0 }, { 300 }, { 0 } }, scores);

        // saveProgress is private, so it is reached by reflection; being static, invoke takes
        // null.
        Method save = Game.class.getDeclaredMethod("saveProgress", int.class);
        save.setAccessible(true);
        Game.mode = 0;
        Game.resetProgress();
        // -1 means no progress is saved for the current mode.
        assertEquals(-1, Game.loadProgress());
        save.invoke(null, 2);
        assertEquals(2, Game.loadProgress());
        Game.mode = 1;
        // Progress is kept per mode, so mode 1 sees nothing that mode 0 saved.
        assertEquals(-1, Game.loadProgress());
        save.invoke(null, 4);
        Game.mode = 0;
        assertEquals(2, Game.loadProgress());
        // Resetting one mode keeps the other's progress.
        Game.resetProgress();
        assertEquals(-1, Game.loadProgress());
        Game.mode = 1;
        assertEquals(4, Game.loadProgress());
    }

    private static void clear(int[][] scores)
    {
        for (int k = 0; k < scores.length; ++k)
            Arrays.fill(scores[k], 0);
    }
}
