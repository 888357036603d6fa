/*
 * Queue entry for the engine's timed event ring, holding an event kind, payload, integer argument,
 * due time and successor link.
 */
package unnamed;

public final class EventNode {

    public final int kind;
    public final Object payload;
    public final int arg;
    public int time;
    public EventNode next;
    public EventNode(int kind, Object payload, int arg) {
        this.kind = kind;
        this.payload = payload;
        this.arg = arg;
    }
}
