/*
 * Loads a binary string resource holding a character map and named pages of text lines, keeps one
 * page's lines in memory, and measures, wraps and draws text with a Sprite font. Each glyph's
 * frame index is the character's position in the char map. The constructor keeps only the page
 * names, while loadPage rereads the header, skips earlier pages by their stored byte size and
 * fills values with the chosen page. buildCharIndex turns the char map into a lookup array used by
 * every width and drawing method, and setFont must be called before any of those, since they
 * dereference font.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class StringTable {
    /**
     * Lines of the page last read by loadPage; null until then.
     */
    private String[] values;
    private String[] pageNames;
    /**
     * Indexed by character code; holds that character's position in charMap, or -1 when the
     * character has no glyph.
     */
    private short[] charIndex = null;
    private String charMap;
    private Sprite font;

    public StringTable(MIDlet p, String filename) {
        DataInputStream r = new DataInputStream(p.getClass().getResourceAsStream(filename));
        try {
            // header tag
            r.readChar();
            r.readChar();
            r.readChar();
            // version
            r.readByte();
            r.readByte();
            r.readByte();

            charMap = r.readUTF();

            // The count is a signed byte, so a stored value above 127 is negative; the array
            // creation then throws and the catch leaves pageNames null.
            pageNames = new String[r.readByte()];

            r.readChar();
            r.readChar();
            r.readChar();

            // Line count per page; read here only to move past it, since loadPage is what uses it.
            r.readShort();

            int i = 0;
            while (i < pageNames.length) {
                pageNames[i] = r.readUTF();
                int size = r.readInt();
                // Only the name of each page is kept; the page body is skipped by its stored byte
                // size.
                r.skipBytes(size);
                i++;
            }
            // Any read failure jumps past this, so the char index is built only when every page name
            // was read.
            buildCharIndex();
        } catch (Exception e) {
        } finally {
            try {
                r.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the byte right after the char map, which the constructor uses as the page count, or
     * -1 if the header cannot be read.
     */
    public static byte readPageCount(MIDlet p, String filename) {
        DataInputStream r = new DataInputStream(p.getClass().getResourceAsStream(filename));
        try {
            r.readChar();
            r.readChar();
            r.readChar();
            r.readByte();
            r.readByte();
            r.readByte();
            r.readUTF();
            // Returned as a signed byte, so a count above 127 comes back negative, just like a
            // read failure.
            return r.readByte();
        } catch (Exception e3) {
            return -1;
        } finally {
            try {
                r.close();
            } catch (Exception ex) {
            }
        }
    }

    public final void loadPage(MIDlet p, String filename, int targetPage, boolean progress) {
        /*
         * Layout: 3 chars tag, 3 bytes version, UTF char map, 1 byte page count,
         * 3 chars, short line count, then per page: UTF name, int size, lines.
         */
        DataInputStream r = new DataInputStream(p.getClass().getResourceAsStream(filename));
        try {
            // header tag
            r.readChar();
            r.readChar();
            r.readChar();
            // version
            r.readByte();
            r.readByte();
            r.readByte();

            charMap = r.readUTF();

            r.readByte();

            r.readChar();
            r.readChar();
            r.readChar();

            // One line count from the header serves every page, so each page must hold exactly
            // this many lines.
            int lineCount = r.readShort();
            values = null;
            values = new String[lineCount];

            int i = 0;
            // Walks pages up to and including targetPage; every page's name and size are consumed,
            // and only the target's lines are read.
            while (i <= targetPage) {
                r.readUTF();
                int size = r.readInt();
                if (targetPage > i) {
                    r.skipBytes(size);
                } else {
                    for (int j = 0; j < lineCount; j++) {
                        values[j] = r.readUTF();
                        // Turns the two-character sequence backslash, n into a real newline, which
                        // wrap and the drawing methods treat as a line break.
                        values[j] = replaceAll(values[j], "\\n", "\n");
                        // Reports progress every tenth line; with 95 lines, j is 0, 10, ..., 90,
                        // giving setProgress(0..9, 9).
                        if (progress && j % 10 == 0) {
                            GameEngine.setProgress(j / 10, lineCount / 10);
                        }
                    }
                }
                i++;
            }
        } catch (Exception e) {
        } finally {
            try {
                r.close();
            } catch (Exception e) {
            }
        }
        // Runs even after a failed read, rebuilding the index from whatever charMap now holds.
        this.buildCharIndex();
    }

    private void buildCharIndex() {
        int largestChar = 0;
        for (int i = 0; i < this.charMap.length(); i++) {
            if (largestChar < this.charMap.charAt(i)) {
                largestChar = this.charMap.charAt(i);
            }
        }
        // The array must reach the largest code itself; for map "AB" the largest code is 66, so
        // the length is 67.
        largestChar++;
        this.charIndex = new short[largestChar];

        // fill with -1 until the array bound is hit
        try {
            int i = 0;
            // This loop ends only when the write past the last slot throws, which moves on to the
            // catch block below.
            while (true) {
                this.charIndex[i] = -1;
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            for (int j = 0; j < this.charMap.length(); j++) {
                char c = this.charMap.charAt(j);
                if (c < this.charIndex.length) {
                    // When a character appears more than once, the later position overwrites the
                    // earlier one; for map "ABA", 'A' maps to 2.
                    this.charIndex[c] = (short) j;
                }
            }
        }
    }

    public final int getPageCount() {
        return pageNames.length;
    }

    public final String getPageName(int index) {
        return pageNames[index];
    }

    public final String getValue(int index) {
        return values[index];
    }

    public final int getGlyphIndex(char c) {
        // The null check covers calls made before any index has been built.
        if (this.charIndex == null || c >= this.charIndex.length || this.charIndex[c] < 0) {
            return -1;
        }
        return this.charIndex[c];
    }

    /**
     * Bare glyph width without char spacing, unlike getCharAdvance.
     */
    public final int getGlyphWidth(char c) {
        if (c == ' ') {
            return this.font.getSpaceWidth();
        }
        if (c != '\n' && getGlyphIndex(c) >= 0){
            return this.font.getFrameWidth(getGlyphIndex(c),0);
        }
        return 0;
    }

    private int getCharAdvance(char c) {
        if (c == ' ') {
            return this.font.getSpaceWidth() + this.font.getCharSpacing();
        }
        if (c != '\n' && getGlyphIndex(c) >= 0){
           return this.font.getFrameWidth(getGlyphIndex(c),0)+ this.font.getCharSpacing();
        }
        // Newlines and characters with no glyph are not drawn and add nothing.
        return 0;
    }

    /**
     * Adds spacing after every character, including the last; "Hi" measures width(H) + spacing +
     * width(i) + spacing.
     */
    public final int measure(String msg) {
        int sum = 0;
        for (int i = 0; i < msg.length(); i++) {
            sum += getCharAdvance(msg.charAt(i));
        }
        return sum;
    }

    public final int getBlockHeight(String[] lines) {
        return this.font.getLineHeight() * lines.length;
    }

    public final void setFont(Sprite font) {
        this.font = font;
    }

    public final Sprite getFont() {
        return this.font;
    }

    public static String replaceAll(String str, String key, String value) {
        StringBuffer result = new StringBuffer();
        int last = 0;
        while (true) {
            int i = str.indexOf(key, last);
            if (i < 0) {
                result.append(str.substring(last, str.length()));
                return result.toString();
            }
            result.append(str.substring(last, i));
            result.append(value);
            // Resumes the search after the matched key, so inserted text is never searched again.
            last = i + key.length();
        }
    }

    /**
     * Breaks at spaces and newlines and never splits a word, so a word wider than lineWidth gets a
     * line of its own. Example: "ab cd" with room for both gives the single line "ab cd".
     */
    public final String[] wrap(String msg, char separator, int lineWidth) {
        Vector v = new Vector();
        int msgLen = msg.length();
        int width = 0;
        int wordWidth = 0;
        String line = new String();
        int i = 0;
        while (i < msgLen) {
            // Code 32 is the space character.
            int space = msg.indexOf(32, i);
            if (space < 0) {
                space = msg.length();
            }
            int br = msg.indexOf('\n', i);
            if (br < 0) {
                br = msg.length();
            }
            int hi = Math.min(space, br);
            String word = msg.substring(i, hi);
            wordWidth = measure(word);
            if (width == 0) {
                line = word;
                width = wordWidth;
            } else if (width + this.font.getSpaceWidth() + this.font.getCharSpacing() + wordWidth <= lineWidth) {
                line = line + ' ' + word;
                width += (this.font.getSpaceWidth() + this.font.getCharSpacing()) + wordWidth;
            } else {
                v.addElement(line);
                line = new String(word);
                width = wordWidth;
            }
            // A newline ends the line at once; br defaults to the message length, so the last word
            // also lands here, and the final check below then sees width 0.
            if (hi == br) {
                v.addElement(line);
                width = 0;
                // Width 0 makes the next word start a fresh line, so line is replaced before it is
                // used again.
                line = null;
            }
            // Steps over the space or newline that ended the word.
            i = hi + 1;
        }
        // Adds the last line only when it has measurable width.
        if (width > 0) {
            v.addElement(line);
        }
        String[] lines = new String[v.size()];
        for (i = 0; i < lines.length; i++) {
            lines[i] = (String) v.elementAt(i);
        }
        return lines;
    }

    public final int drawLine(Graphics g, int index, int x,int y, int anchor) {
        return drawString(g, values[index], x, y, anchor);
    }

    public final int drawString(Graphics g, String msg, int x, int y,int anchor) {
        // A RIGHT or HCENTER anchor moves x back by the full or half measured width.
        if ((anchor & Graphics.RIGHT) > 0) {
            // A RIGHT anchor moves x back by the whole measured width; HCENTER moves it back by
            // half, rounded down by the shift.
            x -= measure(msg);
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x -= measure(msg) >> 1;
        }
        int wx = x;
        int width = 0;
        int i = 0;
        while (i < msg.length()) {
            char ch = msg.charAt(i);
            if (ch == '\n') {
                i++;
                continue;
            } else if (ch == ' ') {
                x += this.font.getSpaceWidth() + this.font.getCharSpacing();
            } else {
                int glyph = getGlyphIndex(ch);
                if (glyph >= 0) {
                    // The frame shown for a glyph cycles with the engine tick count, so glyphs
                    // with several frames animate.
                    this.font.drawFrame(g, glyph,((GameEngine.tickCount) % this.font.frames[glyph].length), x, y,0);
                    x += this.font.getFrameWidth(glyph,0) + this.font.getCharSpacing();
                }
            }
            i++;
        }
        // Returns the pixel advance. Characters with no glyph add nothing, as in measure().
        width = x - wx;
        return width;
    }

    public final int drawBuffer(Graphics g, StringBuffer msg, int x, int y, int anchor) {
        // Centering happens only when anchor is exactly HCENTER; any other value draws from x.
        if (anchor == Graphics.HCENTER) {
            int i = 0;
            int w = 0;
            while (i < msg.length()) {
                w += getCharAdvance(msg.charAt(i));
                i++;
            }
            // Here w is the same total that measure would return for this text.
            x -= w / 2;
        }
        int wx = x;
        int width = 0;
        int i = 0;
        while (i < msg.length()) {
            char ch = msg.charAt(i);
            if (ch == '\n') {
                i++;
                continue;
            } else if (ch == ' ') {
                x += this.font.getSpaceWidth() + this.font.getCharSpacing();
            } else {
                int glyph = getGlyphIndex(ch);
                if (glyph >= 0) {
                    this.font.drawFrame(g, glyph, ((GameEngine.tickCount) % this.font.frames[glyph].length), x, y, 0);
                    x += this.font.getFrameWidth(glyph,0) + this.font.getCharSpacing();
                }
            }
            i++;
        }
        width = x - wx;
        return width;
    }

    /**
     * Draws one glyph at x without advancing or returning a width; spaces, newlines and characters
     * with no glyph draw nothing.
     */
    public final void drawChar(Graphics g, char c, int x, int y) {
        int glyph;
        if (c == '\n' || c == ' ') {
            return;
        }
        glyph = getGlyphIndex(c);
        if (glyph >= 0) {
            this.font.drawFrame(g, glyph, ((GameEngine.tickCount) % this.font.frames[glyph].length), x, y,0);
        }
    }

    public final void drawLines(Graphics g, String[] lines, int x, int y, int w, int h, int scrollY, int anchor) {
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int cx = g.getClipX();
        int cy = g.getClipY();

        int tmpX = cx;
        if (x > cx) {
            tmpX = x;
        }

        int tmpY = cy;
        if (y > cy) {
            tmpY = y;
        }

        // Intersects the current clip with the box; with a clip of 0,0,240,320 and a box of
        // 10,20,100,50, the clip becomes 10,20,100,50.
        g.setClip(tmpX, tmpY, x + w < cx + cw ? x + w - tmpX : (cx + cw) - tmpX, y + h < cy + ch ? y + h - tmpY : (cy + ch) - tmpY);

        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            // Moves x to the box centre or right edge, so that drawString, given the same anchor,
            // shifts each line back into place.
            x += w >> 1;
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x += w;
        }
        int dh = 0;
        // Vertical centring applies only when the whole block is shorter than the box.
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER && getBlockHeight(lines) < h) {
            dh = (h - getBlockHeight(lines)) / 2;
        }
        int i = 0;
        while (i < lines.length) {
            // scrollY is each line's top relative to y; a line lying wholly above the box is
            // skipped but still counted.
            if (scrollY + this.font.getLineHeight() > 0) {
                drawString(g, lines[i], x, (y + scrollY) + dh, anchor);
            }
            scrollY += this.font.getLineHeight();
            // Stops once the next line would start below the box height; the centring offset dh is
            // not part of this test.
            if (scrollY > h) {
                // Restores the caller's clip before returning early.
                g.setClip(cx, cy, cw, ch);
                return;
            }
            i++;
        }
        g.setClip(cx, cy, cw, ch);
    }
}
