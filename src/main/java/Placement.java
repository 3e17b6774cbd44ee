/*
 * Computes and stores a rectangle, padding and a Graphics anchor from layout values given in
 * pixels or percentages. layout sets everything at once, and the setters adjust position or size
 * afterward. Horizontal percentages are taken of the engine's screen width, vertical ones of a
 * fixed 320.
 */
import javax.microedition.lcdui.Graphics;

public final class Placement {

    private int align;
    private int left;
    private int top;
    private int width;
    private int height;
    private int padLeft;
    private int padRight;
    private int padTop;
    private int padBottom;
    private Sprite anchor = null;

    final int getLeft() {
        return this.left;
    }

    final int getTop() {
        return this.top;
    }

    public final int getWidth() {
        return this.width;
    }

    final int getHeight() {
        return this.height;
    }

    final int getPadLeft() {
        return this.padLeft;
    }

    final int getPadRight() {
        return this.padRight;
    }

    final int getPadTop() {
        return this.padTop;
    }

    final int getPadBottom() {
        return this.padBottom;
    }

    final int getAlign() {
        return this.align;
    }

    // A mode of 0 takes the value in pixels, anything else as a percentage.
    public final void layout(int left, int leftMode, int rightInset, int rightMode, int top, int topMode,
                             int bottomInset, int bottomMode, int padLeft, int padRight,
                             int padTop, int padBottom, int hAlign, int vAlign,
                             int dummyA, int dummyB, int dummyC, int dummyD, int dummyE,
                             int dummyF, int dummyG, int dummyH, int dummyI) {
        // The width below depends on this value, so left is set first.
        if (leftMode == 0) {
            this.left = left;
        } else {
            // In percent mode, 10 on a 240-wide screen gives a left of 24.
            this.left = MathUtil.percentOf(left, GameEngine.getScreenWidth());
        }

        if (rightMode == 0) {
            // A 240 screen, left 10 and inset 20 give a width of 210.
            this.width = GameEngine.getScreenWidth() - this.left - rightInset;
        } else {
            // Here the inset is a percentage of screen width: left 24 and inset 10 on a 240 screen
            // give 240 - 24 - 24 = 192. Nothing clamps the result, so large values give a zero or
            // negative width.
            this.width = GameEngine.getScreenWidth() - this.left
                    - MathUtil.percentOf(rightInset, GameEngine.getScreenWidth());
        }

        if (topMode == 0) {
            this.top = top;
        } else {
            // Percent mode takes the value of 320, so 25 gives 80.
            this.top = MathUtil.percentOf(top, 320);
        }

        if (bottomMode == 0) {
            // With top 40 and inset 0, the height is 280.
            this.height = 320 - this.top - bottomInset;
        } else {
            // With top 80 and an inset of 10 percent, the height is 320 - 80 - 32 = 208.
            this.height = 320 - this.top - MathUtil.percentOf(bottomInset, 320);
        }

        // Padding is stored as given and does not change the computed rectangle.
        this.padLeft = padLeft;
        this.padRight = padRight;
        this.padTop = padTop;
        this.padBottom = padBottom;
        // The anchor is rebuilt on each call: one horizontal bit and one vertical bit; an alignment
        // outside 0 to 2 adds no bit.
        this.align = 0;
        // With the MIDP constants, hAlign 1 and vAlign 1 give LEFT | TOP, which is 20.
        switch (hAlign) {
            case 0:
                this.align |= Graphics.HCENTER;
                break;
            case 1:
                this.align |= Graphics.LEFT;
                break;
            case 2:
                this.align |= Graphics.RIGHT;
        }

        switch (vAlign) {
            case 0:
                this.align |= Graphics.VCENTER;
                break;
            case 1:
                this.align |= Graphics.TOP;
                break;
            case 2:
                this.align |= Graphics.BOTTOM;
        }
    }

    public final void setLeft(int left) {
        this.left = left;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

}
