import javax.microedition.lcdui.Graphics;

public final class ScrollText {

    private String[] words;
    private int lineCount;
    // Scroll position in 22.10 fixed point; always zero or negative.
    public int scrollOffset = 0;
    private int totalHeight;
    private int align;
    private int x;
    private int y;
    private boolean overflowing;
    private StringTable font = null;
    private int wrapWidth;
    private int maxHeight;

    public final void setFont(StringTable font) {
        this.font = font;
    }

    /**
     * Call setFont, setWrapWidth and setMaxHeight first; the font is dereferenced here and
     * wrapWidth and maxHeight are read to split lines and set the overflow flag.
     */
    public final void setText(String text) {
        this.words = this.font.wrap(text, ' ', this.wrapWidth);
        this.lineCount = this.words.length;
        // One line height per wrapped line.
        this.totalHeight = this.lineCount * this.font.getFont().getLineHeight();
        if (this.totalHeight > this.maxHeight) {
            this.overflowing = true;
        } else {
            this.overflowing = false;
        }
    }

    public final int getTotalHeight() {
        return this.totalHeight;
    }

    public final int getMaxHeight() {
        return this.maxHeight;
    }

    public final int getY() {
        return this.y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void setWrapWidth(int wrapWidth) {
        this.wrapWidth = wrapWidth;
    }

    public final void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public final void setAlign(int align) {
        this.align = align;
    }

    public final void draw(Graphics graphics) {
        // Drops the ten fraction bits, so an offset of -5120 draws five pixels up.
        font.drawLines(graphics, words, x, y, wrapWidth, maxHeight, scrollOffset >> 10, align);
    }

    /**
     * Scrolling only happens when the text overflows; the offset is clamped back to zero if it
     * turns positive.
     */
    public final void advance(int speed, int elapsed) {
        final int amount = speed * elapsed;
        if (this.overflowing) {
            this.scrollOffset += amount;
            if (this.scrollOffset > 0) {
                // x ^ x is always zero, so this resets the offset to the top.
                this.scrollOffset ^= this.scrollOffset;
            }
        }
    }

    public final void retreat(int speed, int elapsed) {
        final int amount = speed * elapsed;
        if (this.overflowing) {
            this.scrollOffset -= amount;
            // Lower bound is the overflow amount: with totalHeight 300 and maxHeight 200, the offset
            // stops at -100 pixels, stored as -102400.
            if (this.scrollOffset >> 10 < 0 - (this.totalHeight - this.maxHeight)) {
                this.scrollOffset = -(this.totalHeight - this.maxHeight << 10);
            }
        }
    }

    public final boolean isOverflowing() {
        return this.overflowing;
    }
}
