import java.util.Vector;

/**
 * One menu item: its text id, slot and flags, with eight key lists of action rows, where the first
 * argument of each method picks the list from 0 to 7.
 */
public final class ChannelBuffers {
    private int textId;
    private int slot;
    public boolean isLabel = false;
    public boolean hasSlot = false;

    public boolean slotIgnored = false;
    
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

    public final void setTextId(int textId) {
        this.textId = textId;
    }

    public final int getTextId() {
        return textId;
    }
    
    public final void setSlot(int slot) {
        this.slot = slot;
    }
    
    public final int getSlot() {
        return slot;
    }

    public final boolean isSlotEnabled(ScreenController mgr) {
        // The slot check is skipped (true) unless hasSlot is set and slotIgnored is clear; only then is
        // the controller's enabled flag for this slot used.
        if((hasSlot & !slotIgnored) == false) return(true);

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
