public final class Placement {

    private int flags;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int fillColor;
    private int borderColor;
    private int textColor;
    private int alpha;
    private Sprite anchor = null;

    final int getLeft() {
        return this.left;
    }

    final int getTop() {
        return this.top;
    }

    public final int getRight() {
        return this.right;
    }

    final int getBottom() {
        return this.bottom;
    }

    final int getFillColor() {
        return this.fillColor;
    }

    final int getBorderColor() {
        return this.borderColor;
    }

    final int getTextColor() {
        return this.textColor;
    }

    final int getAlpha() {
        return this.alpha;
    }

    final int getFlags() {
        return this.flags;
    }

    // A mode of 0 takes the value in pixels, anything else as a percentage.
    public final void layout(int left, int leftMode, int right, int rightMode, int top, int topMode,
                             int bottom, int bottomMode, int fillColor, int borderColor,
                             int textColor, int alpha, int hAlign, int vAlign,
                             int dummyA, int dummyB, int dummyC, int dummyD, int dummyE,
                             int dummyF, int dummyG, int dummyH, int dummyI) {
        if (leftMode == 0) {
            this.left = left;
        } else {
            // In percent mode, 25 on a 240-wide screen gives a left of 60.
            this.left = MathUtil.percentOf(left, GameEngine.getScreenWidth());
        }

        if (rightMode == 0) {
            // Here right becomes a width: a 240 screen, left 10 and inset 20 give 210.
            this.right = GameEngine.getScreenWidth() - this.left - right;
        } else {
            this.right = GameEngine.getScreenWidth() - this.left
                    - MathUtil.percentOf(right, GameEngine.getScreenWidth());
        }

        if (topMode == 0) {
            this.top = top;
        } else {
            this.top = MathUtil.percentOf(top, 320);
        }

        if (bottomMode == 0) {
            // With top 40 and inset 0, bottom becomes a height of 280.
            this.bottom = 320 - this.top - bottom;
        } else {
            this.bottom = 320 - this.top - MathUtil.percentOf(bottom, 320);
        }

        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.textColor = textColor;
        this.alpha = alpha;
        // Flags are rebuilt on each call: one horizontal bit (1, 4 or 8) and one vertical bit (2,
        // 16 or 32); an alignment outside 0 to 2 adds no bit.
        this.flags = 0;
        switch (hAlign) {
            case 0:
                this.flags |= 1;
                break;
            case 1:
                this.flags |= 4;
                break;
            case 2:
                this.flags |= 8;
        }

        switch (vAlign) {
            case 0:
                this.flags |= 2;
                break;
            case 1:
                this.flags |= 16;
                break;
            case 2:
                this.flags |= 32;
        }
    }

    public final void setLeft(int left) {
        this.left = left;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    public final void setRight(int right) {
        this.right = right;
    }

    public final void setBottom(int bottom) {
        this.bottom = bottom;
    }

}
