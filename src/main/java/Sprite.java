import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Animation sets cut from one sheet. The .sai file holds the frames: a short set count, per set a
 * short frame count and per frame the shorts x, y, w, h in the sheet and offsetX, offsetY, then
 * the font metrics (height, line height, space width, char spacing). The .sgs file holds a short
 * palette count and per palette an int length and a PNG sheet; palette picks one (null is 0).
 */
public final class Sprite
{
    public short[][][] frames;
    private Image sheet;
    private int height;
    private int lineHeight;
    private int spaceWidth;
    private int charSpacing;

    public Sprite(MIDlet m, String sai, String sgs, int screenW, int screenH, Integer palette, Object unused, boolean flag)
    {
        try
        {
            DataInputStream in = new DataInputStream(m.getClass().getResourceAsStream(sai));
            // Each frame is six shorts read in file order: x, y, w, h in the sheet, then offsetX,
            // offsetY, which the getters read at indexes 2 to 5.
            frames = new short[in.readShort()][][];
            for (int set = 0; set < frames.length; ++set)
            {
                frames[set] = new short[in.readShort()][6];
                for (int frame = 0; frame < frames[set].length; ++frame)
                    for (int i = 0; i < 6; ++i)
                        frames[set][frame][i] = in.readShort();
            }
            height = in.readShort();
            lineHeight = in.readShort();
            spaceWidth = in.readShort();
            charSpacing = in.readShort();
            in.close();
            in = new DataInputStream(m.getClass().getResourceAsStream(sgs));
            int count = in.readShort();
            int pick = palette == null ? 0 : palette.intValue();
            // Every palette's bytes are read, even the ones not picked, so the stream stays
            // aligned. Only the picked one is decoded, and a pick outside 0..count-1 leaves sheet
            // null.
            for (int p = 0; p < count; ++p)
            {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                if (p == pick)
                    sheet = Image.createImage(png, 0, png.length);
            }
            in.close();
        }
        catch (Exception e)
        {
            // Any failure, including a missing resource or a short file, becomes an unchecked
            // exception naming the .sai path.
            throw new RuntimeException(sai + ": " + e);
        }
    }

    public final void drawFrame(Graphics g, int set, int frame, int x, int y, int flags)
    {
        short[] f = frames[set][frame];
        // Frames with zero or negative width or height draw nothing. The offsets move the top-left
        // corner away from (x, y).
        if (f[2] > 0 && f[3] > 0)
            g.drawRegion(sheet, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    public final int getFrameWidth(int set, int frame)
    {
        return frames[set][frame][2];
    }

    public final int getFrameHeight(int set, int frame)
    {
        return frames[set][frame][3];
    }

    public final int getOffsetX(int set, int frame)
    {
        return frames[set][frame][4];
    }

    public final int getOffsetY(int set, int frame)
    {
        return frames[set][frame][5];
    }

    /**
     * Mode 0 wraps to the first frame after the last one, mode 1 stays on the last.
     */
    public final int nextFrame(int set, int frame, int mode)
    {
        // With three frames, frame 2 steps to 0 in mode 0 and stays at 2 in any other mode.
        if (++frame < frames[set].length)
            return frame;
        return mode == 0 ? 0 : frames[set].length - 1;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getLineHeight()
    {
        return lineHeight;
    }

    public final int getSpaceWidth()
    {
        return spaceWidth;
    }

    public final int getCharSpacing()
    {
        return charSpacing;
    }
}
