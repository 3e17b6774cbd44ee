import java.util.Vector;

/**
 * Holds per-channel and per-slot state with eight lists of int arrays, where the first argument of
 * each method picks the list from 0 to 7.
 */
public final class ChannelBuffers {
    private int channel;
    private int slot;
    public boolean active = false;
    public boolean ready = false;

    public boolean dirty = false;
    
    private Vector[] entries = new Vector[8];
    
    public ChannelBuffers() {
        entries[0] = new Vector();
        entries[1] = new Vector();
        entries[2] = new Vector();
        entries[3] = new Vector();
        entries[4] = new Vector();
        entries[5] = new Vector();
        entries[6] = new Vector();
        entries[7] = new Vector();
    }

    public final void setChannel(int channel) {
        this.channel = channel;
    }

    public final int getChannel() {
        return channel;
    }
    
    public final void setSlot(int slot) {
        this.slot = slot;
    }
    
    public final int getSlot() {
        return slot;
    }

    public final boolean isSlotEnabled(ScreenController mgr) {
        // The slot check is skipped (true) unless ready is set and dirty is clear; only then is
        // the controller's enabled flag for this slot used.
        if((ready & !dirty) == false) return(true);

        return mgr.enabled[slot];
    }
    
    public final void addEntry(int i, int[] entry) {
        entries[i].addElement(entry);
    }

    public final int[] getEntry(int i, int entry) {
        return ((int[]) entries[i].elementAt(entry));
    }

    public final int getCount(int i) {
        return entries[i].size();
    }

    /**
     * Returns a new Vector holding the same array references, so changes to the arrays show in
     * both while adding or removing does not.
     */
    public final Vector copyEntries(int i) {
        Vector tmp = new Vector();
        int copy = 0;

        while(copy < entries[i].size()) {
            tmp.addElement(entries[i].elementAt(copy));
            copy++;
        }

        return(tmp);
    }
}
