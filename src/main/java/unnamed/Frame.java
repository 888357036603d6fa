/*
 * Holds one displayed frame: a tree of child nodes, an optional variable binding, a show-delay
 * expression and a list of event subscriptions on widgets. update lays out and optionally renders
 * the children, then writes the binding. It next evaluates each event's target expression and
 * registers the handler with the widget that expression yields, evaluates the delay and marks the
 * frame shown. hide reverses this: it erases and commits the children, releases the binding and
 * unregisters every linked widget. copy rebuilds the frame for another host, and mark reports the
 * held children and widgets to the engine.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Frame {

    public Frame next;

    public final NodeTable descriptor;

    public final Object anchor;

    public final int anchorIndex;

    private final int descriptorIndex;

    private final int behaviorIndex;

    /**
     * Null, a single Node or an array; the Node *All helpers dispatch on which of these shapes it
     * holds.
     */
    public Object children;

    public VariableRef binding;

    /**
     * Scope and offset of the expression that yields the show delay; while the scope is null,
     * update leaves delay unchanged.
     */
    private VarRange delayScope;

    private int delayOffset;

    public VarRange showHandler;

    public boolean shown;

    public int delay;

    public Object pendingShow;

    /**
     * Event records added by addEvent, kept so that copy can rebuild them for a new host.
     */
    private Vector events;

    /**
     * Widgets that accepted a registration, keyed by themselves, so a widget targeted by several
     * events is stored once.
     */
    private Hashtable linked;


    /**
     * Blank frame with no source or anchor, marked shown from the start.
     */
    private Frame() {
        descriptor = null;
        anchor = null;
        anchorIndex = 0;
        behaviorIndex = 0;
        descriptorIndex = 0;
        shown = true;
    }

    /**
     * Factory for the blank frame, the only route to the private constructor from outside the
     * class.
     */
    public static Frame create() {
        return new Frame();
    }

    public Frame(NodeTable descriptor, Object anchor, int anchorIndex, int descriptorIndex, int behaviorIndex) {
        this.descriptor = descriptor;
        this.anchor = anchor;
        this.anchorIndex = anchorIndex;
        this.descriptorIndex = descriptorIndex;
        this.behaviorIndex = behaviorIndex;
    }

    public final Frame copy(UiNode host) {
        // For an indirect descriptor, behaviorIndex selects the concrete table, so the clone points at
        // the host's version.
        NodeTable actual = host.getDescriptor(descriptorIndex);

        if (actual.isArray()) {
            actual = actual.get(behaviorIndex);
        }

        // The clone keeps the original indexes, so a later copy can resolve the descriptor again
        // for its own host.
        Frame clone = new Frame(actual, anchor, anchorIndex, descriptorIndex, behaviorIndex);

        // Children are rebuilt through Node.copyAll, and the binding and expression ranges are
        // rebound to the new host.
        clone.children = Node.copyAll(children, host);
        clone.binding = (binding != null) ? binding.changeScope(host) : null;
        clone.delayScope = VarRange.copyWith(host, delayScope);
        clone.delayOffset = delayOffset;
        clone.showHandler = VarRange.copyWith(host, showHandler);
        clone.shown = shown;
        clone.delay = delay;
        // A scheduled show is not carried over into the clone.
        clone.pendingShow = null;

        // Events are re-added one by one, so the clone gets its own list; its linked table starts
        // empty and fills only when the clone is updated.
        if (events != null) {
            Enumeration e = events.elements();
            while (e.hasMoreElements()) {
                Object[] ev = (Object[]) e.nextElement();

                clone.addEvent((String) ev[0], ((Integer) ev[1]).intValue(),
                        VarRange.copyWith(host, (VarRange) ev[2]),
                        VarRange.copyWith(host, (VarRange) ev[3]));
            }
        }
        return clone;
    }

    /**
     * A null delayScope turns off delay evaluation in update.
     */
    public final void setShowHandler(VarRange delayScope, int delayOffset, VarRange showHandler) {
        this.delayScope = delayScope;
        this.delayOffset = delayOffset;
        this.showHandler = showHandler;
    }

    // Each event record is {name, kind, target expression, handler expression}
    public final void addEvent(String name, int kind, VarRange target, VarRange handler) {
        if (events == null) {
            events = new Vector();
        }
        Object[] rec = new Object[]{name, new Integer(kind), target, handler};
        events.addElement(rec);
    }

    /**
     * Delegates to the children with force set, so each child's area within the view rectangle is
     * marked dirty.
     */
    public final void render(PlayerScriptEngine eng, int dx, int dy, int vx0, int vy0, int vx1, int vy1) {
        if (children != null) {
            Node.renderAll(children, eng, dx, dy, true, vx0, vy0, vx1, vy1);
        }
    }

    public final void erase(PlayerScriptEngine eng, int vx0, int vy0, int vx1, int vy1) {
        if (children != null) {
            Node.eraseAll(children, eng, true, vx0, vy0, vx1, vy1);
        }
    }

    public final void update(PlayerScriptEngine eng, boolean redraw, int dx, int dy, int vx0, int vy0, int vx1, int vy1) {
        if (children != null) {
            // Children are laid out from origin 0,0. If the top node asks to be replaced, the
            // frame adopts that node's child as its new children.
            if (Node.updateAll(children, eng, 0, 0, true, vx0, vy0, vx1, vy1)) {
                children = ((Node) children).child;
            }

            if (redraw) {
                render(eng, dx, dy, vx0, vy0, vx1, vy1);
            }
        }

        if (binding != null) {
            binding.write(eng);
        }

        // The table is created on first use and cleared only by hide, so it accumulates widgets
        // across repeated updates.
        if (events != null) {
            if (linked == null) {
                linked = new Hashtable();
            }

            Enumeration e = events.elements();
            while (e.hasMoreElements()) {
                Object[] ev = (Object[]) e.nextElement();

                // Each target expression must leave a frame reference, which is popped next; a
                // null target widget skips registration for that event.
                eng.execute((VarRange) ev[2], 0);

                LinkTarget target = eng.popFrame();
                Widget linked;

                if ((linked = target.target) != null) {
                    linked.register(target.index, ((Integer) ev[1]).intValue(), (VarRange) ev[3], this);
                    this.linked.put(linked, linked);
                }
            }
        }

        if (delayScope != null) {
            // The delay expression leaves the number of milliseconds to wait before the show
            // handler runs.
            delay = eng.execute(delayScope, delayOffset).popInt();
        }

        shown = true;
    }

    public final void hide(PlayerScriptEngine eng, int vx0, int vy0, int vx1, int vy1) {
        // Any pending delay and scheduled show are dropped before anything else happens.
        delay = 0;
        pendingShow = null;

        if (children != null) {
            // Children are erased before they are committed so the area they covered is marked for
            // repaint.
            erase(eng, vx0, vy0, vx1, vy1);
            Node.commitAll(children, eng, true, vx0, vy0, vx1, vy1);
        }

        if (binding != null) {
            binding.release(eng);
        }

        if (linked != null) {
            Enumeration e = linked.elements();
            while (e.hasMoreElements()) {
                ((Widget) e.nextElement()).unregister(this);
            }

            // Emptying the table after unregistering lets the next update register from scratch.
            linked.clear();
            // A collection is requested only when this frame had linked widgets.
            eng.requestCollect();
        }

        // shown is cleared at the end of hide; update sets it again.
        shown = false;
    }

    public final void paint(dalvavan.player.midp.PlayerApp painter) {
        if (children != null) {
            Node.paintAll(children, painter);
        }
    }

    /**
     * Returns the deepest matching node among the children, or null when there are none.
     */
    public final Node findAt(int kind, int value) {
        if (children != null) {
            return Node.findAtAll(children, kind, value);
        }
        return null;
    }

    public final boolean handleEvent(PlayerScriptEngine eng, int kind, Object data) {
        if (children != null) {
            return Node.handleEventAll(children, eng, kind, data);
        }
        return false;
    }

    /**
     * True when any child node lists v among the values of its trait 0.
     */
    public final boolean isHit(int v) {
        return children != null && Node.acceptsAll(children, v);
    }

    /**
     * The first part creates a one-element array. Each later part copies into a fresh array one
     * longer; for example, a third part yields length 3. A single part is therefore stored inside
     * an array, never bare.
     */
    public final void addPart(ContainerWidget parts) {
        if (children == null) {
            children = new ContainerWidget[1];
            ((ContainerWidget[]) children)[0] = parts;
            return;
        }

        int len = ((Object[]) children).length;
        Object[] a = new Object[len + 1];
        System.arraycopy(children, 0, a, 0, len);
        a[len] = parts;
        children = a;
    }

    /**
     * Finds the first part whose content is the given widget, by identity, and rebuilds the array
     * without it. For example, removing index 1 of 3 copies element 0 and then element 2 into a
     * new array of length 2. Removing the only part leaves an empty array, not null.
     */
    public final ContainerWidget removePart(Widget value) {
        if (children != null) {
            int len = ((Object[]) children).length;

            for (int i = 0; i < len; i++) {
                ContainerWidget part;
                if (value == (part = (ContainerWidget) ((Object[]) children)[i]).content) {
                    Object[] a = new Object[len - 1];

                    if (i > 0) {
                        System.arraycopy(children, 0, a, 0, i);
                    }
                    if (i < len - 1) {
                        System.arraycopy(children, i + 1, a, i, (len - 1) - i);
                    }
                    children = a;
                    return part;
                }
            }
        }
        return null;
    }

    /**
     * Reports child content and linked widgets to the engine so they stay reachable.
     */
    public final void mark(PlayerScriptEngine eng) {
        if (children != null) {
            // Children mark the content they hold; linked widgets are marked without being
            // unregistered.
            Node.markAll(eng, children);
        }
        if (linked != null) {
            Enumeration e = linked.elements();
            while (e.hasMoreElements()) {
                eng.markWidget((Widget) e.nextElement());
            }
        }
    }
}
