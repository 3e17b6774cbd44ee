public final class Cursor {

    public int position;
    private int counter;

    /**
     * Both arguments are unused; the cursor starts at position 0 with counter 0.
     */
    public Cursor(int size, int step) {
        this.position = 0;
        this.counter = 0;
    }

    public final int getCounter() {
        return this.counter;
    }

    /**
     * The mode is ignored; seeking always resets the counter.
     */
    public final void seek(int offset, int mode) {
        this.position = offset;
        this.counter = 0;
    }

}
