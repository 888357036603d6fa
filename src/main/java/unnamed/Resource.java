package unnamed;

public final class Resource {

    // Sentinel stored in data to mean "no data available"
    public static final Object NO_RESOURCE = new Object();


    public final String name;

    public final boolean decode;

    public Object data;


    private int count;

    private int pinnedCount;

    public boolean persist = false;

    public Widget listener = null;

    public int id = 0;

    public static int nextId = 100;




    public Resource(String name, boolean decode) {
        this.name = name;
        this.decode = decode;
    }


    public final Object getData() {
        // NO_RESOURCE reads back as null, so callers cannot tell the sentinel from a truly empty slot.
        return (data != NO_RESOURCE) ? data : null;
    }

    public final int acquire(boolean track) {
        if (track) {
            pinnedCount++;
        }
        // Returns the count before the increment, so the first acquire yields 0.
        return count++;
    }

    public final int release(boolean track) {
        if (track) {
            pinnedCount--;
        }
        // Returns the count after the decrement, so releasing the last holder yields 0.
        return --count;
    }

    /**
     * True when some holders acquired without tracking, e.g. count 3 with 2 pinned.
     */
    public final boolean isShared() {
        return count > pinnedCount;
    }

    // A negative id requests the next automatically assigned one
    public final void setId(int id) {
        if (id < 0) {
            // Auto ids start at 100 and increase by one per request; the counter is shared by all
            // resources.
            id = nextId++;
        }
        this.id = id;
    }

    public final byte[] getBytes() {
        return (byte[]) data;
    }
}
