package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Frame {

    public Frame parent;

    public final NodeTable src;

    public final Object owner;

    public final int slot;

    private final int part;

    private final int variant;

    public Object children;

    public VariableRef subscription;

    private VarRange clipExpr;

    private int bounds;

    public VarRange extent;

    public boolean dirty;

    public int result;

    public Object tag;

    private Vector events;

    private Hashtable linked;


    /**
     * Blank frame with no source or owner, marked dirty from the start.
     */
    private Frame() {
        src = null;
        owner = null;
        slot = 0;
        variant = 0;
        part = 0;
        dirty = true;
    }

    public static Frame create() {
        return new Frame();
    }

    public Frame(NodeTable src, Object owner, int slot, int part, int variant) {
        this.src = src;
        this.owner = owner;
        this.slot = slot;
        this.part = part;
        this.variant = variant;
    }

    public final Frame copy(UiNode host) {
        // For an indirect descriptor, variant selects the concrete table, so the clone points at
        // the host's version.
        NodeTable actual = host.getDescriptor(part);

        if (actual.isArray()) {
            actual = actual.get(variant);
        }

        Frame clone = new Frame(actual, owner, slot, part, variant);

        clone.children = Node.copyAll(children, host);
        clone.subscription = (subscription != null) ? subscription.changeScope(host) : null;
        clone.clipExpr = VarRange.copyWith(host, clipExpr);
        clone.bounds = bounds;
        clone.extent = VarRange.copyWith(host, extent);
        clone.dirty = dirty;
        clone.result = result;
        // The tag is not carried over into the clone.
        clone.tag = null;

        if (events != null) {
            Enumeration e = events.elements();
            while (e.hasMoreElements()) {
                Object[] ev = (Object[]) e.nextElement();

                // Event expressions are copied for the new host and appended in the same order.
                clone.addEvent((String) ev[0], ((Integer) ev[1]).intValue(),
                        VarRange.copyWith(host, (VarRange) ev[2]),
                        VarRange.copyWith(host, (VarRange) ev[3]));
            }
        }
        return clone;
    }

    public final void setAnchor(VarRange key, int mask, VarRange value) {
        clipExpr = key;
        bounds = mask;
        extent = value;
    }

    // Each event record is {name, kind, target expression, handler expression}
    public final void addEvent(String name, int kind, VarRange key, VarRange value) {
        if (events == null) {
            events = new Vector();
        }
        Object[] rec = new Object[]{name, new Integer(kind), key, value};
        events.addElement(rec);
    }

    public final void render(PlayerScriptEngine eng, int dx, int dy, int vx0, int vy0, int vx1, int vy1) {
        if (children != null) {
            Node.renderAll(children, eng, dx, dy, true, vx0, vy0, vx1, vy1);
        }
    }

    public final void draw(PlayerScriptEngine eng, int vx0, int vy0, int vx1, int vy1) {
        if (children != null) {
            Node.drawAll(children, eng, true, vx0, vy0, vx1, vy1);
        }
    }

    public final void update(PlayerScriptEngine eng, boolean redraw, int dx, int dy, int vx0, int vy0, int vx1, int vy1) {
        if (children != null) {
            // When the root node asks to be replaced, its child takes its place as the new root.
            if (Node.updateAll(children, eng, 0, 0, true, vx0, vy0, vx1, vy1)) {
                children = ((Node) children).child;
            }

            if (redraw) {
                render(eng, dx, dy, vx0, vy0, vx1, vy1);
            }
        }

        if (subscription != null) {
            subscription.write(eng);
        }

        if (events != null) {
            if (linked == null) {
                linked = new Hashtable();
            }

            Enumeration e = events.elements();
            while (e.hasMoreElements()) {
                Object[] ev = (Object[]) e.nextElement();

                // Each target expression must leave a link on the stack, and popFrame takes it
                // right after.
                eng.execute((VarRange) ev[2], 0);

                LinkTarget target = eng.popFrame();
                Widget linked;

                if ((linked = target.target) != null) {
                    linked.register(target.index, ((Integer) ev[1]).intValue(), (VarRange) ev[3], this);
                    // Widgets are kept in a set keyed by themselves, so a widget linked by several
                    // events is unregistered only once in hide.
                    this.linked.put(linked, linked);
                }
            }
        }

        if (clipExpr != null) {
            // The clip expression leaves an int whose value becomes the frame result.
            result = eng.execute(clipExpr, bounds).popInt();
        }

        dirty = true;
    }

    public final void hide(PlayerScriptEngine eng, int vx0, int vy0, int vx1, int vy1) {
        result = 0;
        tag = null;

        if (children != null) {
            // Children are drawn before they are committed so the area they covered is marked for
            // repaint.
            draw(eng, vx0, vy0, vx1, vy1);
            Node.commitAll(children, eng, true, vx0, vy0, vx1, vy1);
        }

        if (subscription != null) {
            subscription.release(eng);
        }

        if (linked != null) {
            Enumeration e = linked.elements();
            while (e.hasMoreElements()) {
                ((Widget) e.nextElement()).unregister(this);
            }

            linked.clear();
            // A collection is requested only when this frame had linked widgets.
            eng.requestCollect();
        }

        // dirty is cleared at the end of hide; update sets it again.
        dirty = false;
    }

    public final void paint(dalvavan.player.midp.PlayerApp painter) {
        if (children != null) {
            Node.paintAll(children, painter);
        }
    }

    public final Node findAt(int key, int value) {
        if (children != null) {
            return Node.findAtAll(children, key, value);
        }
        return null;
    }

    public final boolean handleEvent(PlayerScriptEngine eng, int kind, Object data) {
        if (children != null) {
            return Node.handleEventAll(children, eng, kind, data);
        }
        return false;
    }

    public final boolean isHit(int v) {
        return children != null && Node.acceptsAll(children, v);
    }

    public final void addPart(ContainerWidget parts) {
        if (children == null) {
            // Once parts are added, children holds ContainerWidget entries rather than nodes.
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

    public final ContainerWidget removePart(Widget value) {
        if (children != null) {
            int len = ((Object[]) children).length;

            for (int i = 0; i < len; i++) {
                ContainerWidget part;
                // Only the first part holding this widget is removed; the array shrinks by one and
                // keeps its order.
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
