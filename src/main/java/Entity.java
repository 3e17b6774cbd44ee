/**
 * One event placed in a TileGrid cell: its slot (event type), its place inside the cell and its
 * data. It stays active until the game fires it.
 */
public final class Entity
{
    private int slot;
    private int cellX;
    private int cellY;
    private short[] data;
    private boolean active = true;

    /**
     * data is stored as the given array and getData returns that same array, so changes through
     * either reference are shared.
     */
    public Entity(int slot, int cellX, int cellY, short[] data)
    {
        this.slot = slot;
        this.cellX = cellX;
        this.cellY = cellY;
        this.data = data;
    }

    public final int getSlot()
    {
        return slot;
    }

    public final int getCellX()
    {
        return cellX;
    }

    public final int getCellY()
    {
        return cellY;
    }

    public final short[] getData()
    {
        return data;
    }

    public final boolean isActive()
    {
        return active;
    }

    /**
     * Nothing in this class sets active back to true, so processEvents fires an event at most
     * once.
     */
    public final void deactivate()
    {
        active = false;
    }
}
