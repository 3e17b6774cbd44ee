import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite2 {

    protected int left;
    private int time;
    public int cellX;
    public int cellY;
    protected int top;
    private int kind;
    private int duration;
    protected boolean active;
    public int spanWidth;
    public int spanHeight;
    public int level;

    public abstract int measure();

    /**
     * Reads a fixed 14-byte header: six unsigned bytes, then two big-endian ints. Any read
     * failure, including a short stream, returns false and may leave some fields already
     * overwritten.
     */
    protected final boolean readHeader(DataInputStream stream) {
        try {
            this.kind = stream.readUnsignedByte();
            this.level = stream.readUnsignedByte();
            this.spanWidth = stream.readUnsignedByte();
            this.spanHeight = stream.readUnsignedByte();
            this.cellX = stream.readUnsignedByte();
            this.cellY = stream.readUnsignedByte();
            this.duration = stream.readInt();
            this.time = stream.readInt();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final int getDuration() {
        return this.duration;
    }

    public final int getTimestamp() {
        return this.time;
    }

    public final int getLeft() {
        return this.left;
    }

    public final int getTop() {
        return this.top;
    }

    public final int getKind() {
        return this.kind;
    }

    /**
     * The flag argument is ignored; this always clears active.
     */
    public final void deactivate(boolean flag) {
        this.active = false;
    }

    public abstract void readBody(DataInputStream stream);

    public abstract void paint(Graphics graphics, int x, int y, int viewX, int viewY);

    public final void setKind(int kind) {
        this.kind = kind;
    }

}
