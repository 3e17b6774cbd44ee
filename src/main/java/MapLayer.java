/*
 * Abstract base for a map layer that reads its tile metrics from a data stream, then leaves body
 * parsing to readBody and drawing to paint in subclasses. The header fields set here are exposed
 * through the getters.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public abstract class MapLayer {

    protected int left;
    private int time;
    public int chunkCols;
    public int chunkRows;
    protected int top;
    private int tileWidth;
    private int duration;
    protected boolean active;
    public int tileCols;
    public int tileRows;
    public int tileHeight;

    public abstract int getLayerType();

    /**
     * Reads six unsigned bytes (0 to 255 each) for tile size, tile counts and chunk counts, then
     * two big-endian ints for duration and time. Any exception returns false and leaves the fields
     * read so far set.
     */
    protected final boolean readHeader(DataInputStream stream) {
        try {
            this.tileWidth = stream.readUnsignedByte();
            this.tileHeight = stream.readUnsignedByte();
            this.tileCols = stream.readUnsignedByte();
            this.tileRows = stream.readUnsignedByte();
            this.chunkCols = stream.readUnsignedByte();
            this.chunkRows = stream.readUnsignedByte();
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

    public final int getTileWidth() {
        return this.tileWidth;
    }

    /**
     * The flag argument is ignored; this always clears active.
     */
    public final void deactivate(boolean flag) {
        this.active = false;
    }

    public abstract void readBody(DataInputStream stream);

    public abstract void paint(Graphics graphics, int x, int y, int viewX, int viewY);

    public final void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

}
