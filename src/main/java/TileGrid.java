/*
 * Holds a grid of Entity records read from a stream, grouped by grid cell, with each record
 * carrying its own position inside that cell. Lookups turn an absolute position into a cell index
 * and a local offset, then scan that cell's records for matching offsets. readBody fills the grid
 * after readHeader, which also supplies the chunkCols, chunkRows, tileCols and tileRows values the
 * grid is sized and indexed by. paint is a debug view that outlines each active record as a filled
 * rectangle.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Grid of tile entities read from a stream. tiles is indexed [column][row][entry]; each entry's
 * own getCellX/getCellY give its position inside that grid cell, which spans tileCols by
 * tileRows units.
 */
public final class TileGrid extends MapLayer
{
    private Entity[][][] tiles;

    /**
     * Number of shorts stored per record, indexed by the record's slot type, as read at the start
     * of the body.
     */
    private int[] tileSlotCounts;

    public final int getLayerType()
    {
        return 3;
    }

    /**
     * There is no range test here, so callers pass coordinates inside the grid. Example: tileRows
     * 8, y 19 gives cell row 2 and local row 3.
     */
    public final int countTiles(int x, int y)
    {
        int localX = x % tileCols;
        int localY = y % tileRows;

        int cellX = x / tileCols;
        int cellY = y / tileRows;

        if(tiles[cellX][cellY] == null)
        {
            return 0;
        }

        int count = 0;

        for(int i = 0; i < tiles[cellX][cellY].length; i++)
        {
            if(tiles[cellX][cellY][i] != null)
            {
                if(tiles[cellX][cellY][i].getCellX() == localX && tiles[cellX][cellY][i].getCellY() == localY)
                {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Returns the index-th matching record in array order, so 0 gives the first match and 1 the
     * second. It returns null when there are fewer matches or the position is outside the grid.
     */
    public final Entity getTile(int x, int y, int index)
    {
        if(x < 0)
        {
            return null;
        }

        if(y < 0)
        {
            return null;
        }

        // The bounds test uses chunkCols and chunkRows, the grid width and height in cells.
        if(x >= chunkCols * tileCols)
        {
            return null;
        }

        if(y >= chunkRows * tileRows)
        {
            return null;
        }

        int cellX = x / tileCols;
        int cellY = y / tileRows;

        if(tiles[cellX][cellY] == null)
        {
            return null;
        }

        // This is x modulo tileCols for nonnegative x. With tileCols 16, x 37 lands in grid
        // column 2 at local column 5.
        int localX = x - cellX * tileCols;
        int localY = y - cellY * tileRows;

        for(int i = 0; i < tiles[cellX][cellY].length; i++)
        {
            Entity tile = tiles[cellX][cellY][i];

            if(tile != null)
            {
                if(tile.getCellX() == localX && tile.getCellY() == localY)
                {
                    if(index == 0)
                    {
                        return tile;
                    }

                    index--;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first record at that position whose slot is 0, after the same range checks as
     * getTile.
     */
    public final Entity getBaseTile(int x, int y, int index)
    {
        if(x < 0)
        {
            return null;
        }

        if(y < 0)
        {
            return null;
        }

        if(x >= chunkCols * tileCols)
        {
            return null;
        }

        if(y >= chunkRows * tileRows)
        {
            return null;
        }

        int cellX = x / tileCols;
        int cellY = y / tileRows;

        if(tiles[cellX][cellY] == null)
        {
            return null;
        }

        int localX = x - cellX * tileCols;
        int localY = y - cellY * tileRows;

        for(int i = 0; i < tiles[cellX][cellY].length; i++)
        {
            Entity tile = tiles[cellX][cellY][i];

            if(tile != null)
            {
                if(tile.getCellX() == localX && tile.getCellY() == localY)
                {
                    if(tile.getSlot() == 0)
                    {
                        return tile;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Marks the layer active and sets left and top to 1024 before reading the header, which must
     * supply the grid size used below. An exception stops reading and leaves the grid partly
     * filled.
     */
    public final void readBody(DataInputStream stream)
    {
        active = true;
        left = 1024;
        top = 1024;

        readHeader(stream);

        int slotCount;

        try
        {
            slotCount = stream.readUnsignedByte();

            tileSlotCounts = new int[slotCount];

            for(int i = 0; i < slotCount; i++)
            {
                tileSlotCounts[i] = stream.readUnsignedByte();
            }

            int groupCount = stream.readUnsignedByte();

            tiles = new Entity[chunkCols][chunkRows][];

            for(int i = 0; i < chunkRows; i++)
            {
                for(int j = 0; j < chunkCols; j++)
                {
                    tiles[j][i] = null;
                }
            }

            // Each group gives a cell's coordinates, a record count and then the records: slot,
            // local x, local y and tileSlotCounts[slot] shorts. Cells with no group stay null, and
            // a repeated cell replaces the earlier array.
            for(int i = 0; i < groupCount; i++)
            {
                int gx = stream.readUnsignedByte();
                int gy = stream.readUnsignedByte();

                int entryCount = stream.readUnsignedShort();

                tiles[gx][gy] = new Entity[entryCount];

                for(int j = 0; j < entryCount; j++)
                {
                    int slot = stream.readUnsignedByte();
                    int cellX = stream.readUnsignedByte();
                    int cellY = stream.readUnsignedByte();

                    short[] data = null;

                    // A slot with no shorts stores null data rather than an empty array.
                    if(tileSlotCounts[slot] > 0)
                    {
                        data = new short[tileSlotCounts[slot]];
                    }

                    for(int k = 0; k < tileSlotCounts[slot]; k++)
                    {
                        data[k] = stream.readShort();
                    }

                    tiles[gx][gy][j] = new Entity(slot, cellX, cellY, data);
                }
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Results come in column, row, then record order, following the loop nesting.
     */
    public final Vector findTilesByType(int type)
    {
        Vector found = new Vector();

        for(int i = 0; i < this.tiles.length; i++)
        {
            for(int j = 0; j < this.tiles[i].length; j++)
            {
                if(this.tiles[i][j] == null)
                {
                    continue;
                }

                for(int k = 0; k < this.tiles[i][j].length; k++)
                {
                    if(this.tiles[i][j][k] != null
                        && this.tiles[i][j][k].getSlot() == type)
                    {
                        found.addElement(this.tiles[i][j][k]);
                    }
                }
            }
        }

        return found;
    }

    public final void paint(Graphics g, int offx, int offy, int boundW, int boundH)
    {
        // Draws only when debug output is enabled. Each tile is drawn as a filled 0xFF rectangle,
        // getTileWidth() wide and tileHeight high.
        if(!Game.debugEnabled)
        {
            return;
        }

        // An inactive layer draws nothing, even with debug output on.
        if(!active)
        {
            return;
        }

        for(int i = 0; i < tiles.length; i++)
        {
            for(int j = 0; j < tiles[i].length; j++)
            {
                if(tiles[i][j] == null)
                {
                    continue;
                }

                for(int k = 0; k < tiles[i][j].length; k++)
                {
                    if(tiles[i][j][k] == null)
                    {
                        continue;
                    }

                    // Records reporting inactive are left out of the debug view.
                    if(tiles[i][j][k].isActive() == false)
                    {
                        continue;
                    }

                    g.setColor(0xFF);

                    // The grid column offset plus the local column, scaled to pixels by getTileWidth().
                    // The y value also adds the engine's camera offset.
                    int drawx = i * tileCols * getTileWidth() + tiles[i][j][k].getCellX() * getTileWidth() - offx;
                    int drawy = j * tileRows * tileHeight + tiles[i][j][k].getCellY() * tileHeight + Game.cameraY - offy;

                    g.fillRect(drawx, drawy, getTileWidth(), tileHeight);
                }
            }
        }
    }

    /**
     * Three ASCII bytes exposed as a constant; nothing in this class reads them.
     */
    public static final byte[] SIGNATURE = new byte[]{'L', 'T', 'G'};
}
