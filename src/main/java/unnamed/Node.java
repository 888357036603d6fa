/*
 * Base element of a UI tree, where each child slot holds either a single Node or an Object[] of
 * them, and the static *All helpers walk both shapes. update runs the style code, then either
 * swaps in a handler tree looked up by name (type 7 with flag bit 1) or pops position and
 * properties. Either way, it then updates the children relative to the node's position. render and
 * erase record offsets and mark clipped areas dirty on the engine. commit finishes the children
 * before this node's end hooks, and handleEvent and findAt try children before the node itself,
 * using traits found through getTrait.
 */
package unnamed;

public class Node {

    // Per-type mask applied to the flags, indexed by type + 1
    public static final int[] MASKS = new int[]{0xFFFFFFFF, 0xffffff00, 0xffffff80, 0xffffff80, 0xffffffc0,
            0xfffffffc, 0xfffffffe, 0xfffffff8, 0xfffffffe, 0xffffffe0,
            0xfffffc00, 0xffffffc0, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
            0xffffffff, 0xfffffffc, 0xffffffff, 0xfffffffe, 0xfffffffc};


    public final int type;

    /**
     * Code scope executed by applyStyle and readProperties; copy rebinds it to the new host.
     */
    public final VarRange owner;

    /**
     * Bit set selecting which values are popped or dropped; zero flags skip the style code
     * entirely.
     */
    public final int flags;

    public final int codeOffset;


    public ScopeNode traits;

    public int x;

    public int y;

    public int width;

    public int height;

    /**
     * Offsets recorded by the last render; getAbsoluteX and getAbsoluteY add them, and PolyNode
     * subtracts them again in erase.
     */
    public int offsetX = 0;

    public int offsetY = 0;

    public Object child;

    public Node(int type, VarRange owner, int flags, int codeOffset) {
        this.type = type;
        this.owner = owner;
        this.flags = flags;
        this.codeOffset = codeOffset;
    }

    public final int getAbsoluteX() {
        return offsetX + x;
    }

    public final int getAbsoluteY() {
        return offsetY + y;
    }

    public void render(PlayerScriptEngine eng, int dx, int dy, boolean force, int vx0, int vy0, int vx1, int vy1) {
        offsetX = dx;
        offsetY = dy;

        int x0 = getAbsoluteX();
        int y0 = getAbsoluteY();

        // With force set, the node's whole area, clipped to the view, is marked dirty before the
        // children render.
        if (force) {
            fillClipped(eng, x0, y0, width, height, vx0, vy0, vx1, vy1);
        }

        if (child != null) {
            // A group narrows the view to its own bounds before its children render. For example,
            // a group at x 10 with width 20, inside a view 0..100, passes 10..30 to them.
            if (isGroup()) {
                if (vx0 < x0) {
                    vx0 = x0;
                }

                int x1 = x0 + width;

                if (vy0 < y0) {
                    vy0 = y0;
                }

                int y1 = y0 + height;

                if (vx1 > x1) {
                    vx1 = x1;
                }
                if (vy1 > y1) {
                    vy1 = y1;
                }
            }
            renderAll(child, eng, dx, dy, force, vx0, vy0, vx1, vy1);
        }
    }

    public static void renderAll(Object value, PlayerScriptEngine eng, int dx, int dy, boolean force, int vx0, int vy0, int vx1, int vy1) {
        if (value instanceof Node) {
            ((Node) value).render(eng, dx, dy, force, vx0, vy0, vx1, vy1);
            return;
        }

        if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;

            for (Object element : arr) {
                renderAll(element, eng, dx, dy, force, vx0, vy0, vx1, vy1);
            }
        }
    }

    /**
     * Mirrors render, but handles the children first and marks the node's own area afterwards,
     * using the offsets stored by the last render.
     */
    public void erase(PlayerScriptEngine eng, boolean force, int vx0, int vy0, int vx1, int vy1) {
        if (child != null) {
            if (isGroup()) {
                int x0 = getAbsoluteX();

                if (vx0 < x0) {
                    vx0 = x0;
                }

                int x1 = x0 + width;

                int y0 = getAbsoluteY();

                if (vy0 < y0) {
                    vy0 = y0;
                }

                int y1 = y0 + height;

                if (vx1 > x1) {
                    vx1 = x1;
                }
                if (vy1 > y1) {
                    vy1 = y1;
                }
            }
            eraseAll(child, eng, force, vx0, vy0, vx1, vy1);
        }

        if (force) {
            fillClipped(eng, getAbsoluteX(), getAbsoluteY(), width, height, vx0, vy0, vx1, vy1);
        }
    }

    public static void eraseAll(Object value, PlayerScriptEngine eng, boolean force, int vx0, int vy0, int vx1, int vy1) {
        if (value instanceof Node) {
            ((Node) value).erase(eng, force, vx0, vy0, vx1, vy1);
            return;
        }

        if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;

            for (Object element : arr) {
                eraseAll(element, eng, force, vx0, vy0, vx1, vy1);
            }
        }
    }

    public void setPosition(PlayerScriptEngine eng, int baseX, int baseY) {
        x = baseX;
        y = baseY;
    }

    /**
     * An empty array or any value that is neither a Node nor an array copies to null. Array
     * elements are cast to Node, so they must be nodes, not nested arrays.
     */
    public static Object copyAll(Object children, UiNode host) {
        Object clone = null;

        if (children instanceof Node) {
            clone = ((Node) children).copy(host);
        } else if (children instanceof Object[]) {
            Object[] arr1 = (Object[]) children;
            int len = arr1.length;

            if (len > 0) {
                Object[] arr2 = new Object[len];
                for (int i = 0; i < len; i++) {
                    arr2[i] = ((Node) arr1[i]).copy(host);
                }
                clone = arr2;
            }
        }
        return clone;
    }

    /**
     * createElement builds the node for this type; position and size are not carried over and come
     * from the clone's next update.
     */
    public final Node copy(UiNode host) {
        Node clone = PlayerScriptEngine.createElement(type, VarRange.copyWith(host, owner), flags, codeOffset, host);

        if (traits != null) {
            clone.traits = traits.rebind(host);
        }
        clone.child = copyAll(child, host);

        return clone;
    }

    // Returns true when this node should be replaced by its child in the parent
    public final boolean update(PlayerScriptEngine eng, int x, int y, boolean force, int vx0, int vy0, int vx1, int vy1) {
        applyStyle(eng);

        boolean shouldReplace;

        // This path pops a name, looks up a handler tree and its host, and copies that tree in as
        // children. The caller then replaces this node with that copy, so no position is popped
        // here.
        if (7 == type && (flags & 0x01) != 0) {
            String name = eng.popString();

            Object[] result = owner.table.getHandlers(name);

            child = copyAll(result[0], (UiNode) result[1]);
            shouldReplace = true;
        } else {
            setPosition(eng, x, y);
            readProperties(eng);

            // Children are placed relative to this node's new position, not the caller's base.
            x = this.x;
            y = this.y;
            shouldReplace = false;
        }

        // Runs in both branches, so a looked-up tree is laid out before the caller adopts it. A
        // child that asks to be replaced is swapped for its own child.
        if (this.child != null) {
            if (updateAll(this.child, eng, x, y, force, vx0, vy0, vx1, vy1)) {
                this.child = ((Node) this.child).child;
            }
        }

        return shouldReplace;
    }

    public static boolean updateAll(Object value, PlayerScriptEngine eng, int dx, int dy, boolean force, int vx0, int vy0, int vx1, int vy1) {
        if (value instanceof Node) {
            return ((Node) value).update(eng, dx, dy, force, vx0, vy0, vx1, vy1);
        }

        if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;

            // Array slots are replaced here in place; a lone Node only returns the flag, because
            // its slot belongs to the caller.
            for (int i = 0, length = arr.length; i < length; i++) {
                if (updateAll(arr[i], eng, dx, dy, force, vx0, vy0, vx1, vy1)) {
                    arr[i] = ((Node) arr[i]).child;
                }
            }
        }
        return false;
    }

    /**
     * Children are committed before this node's onEnd and onFinish.
     */
    public final void commit(PlayerScriptEngine eng, boolean force, int vx0, int vy0, int vx1, int vy1) {
        if (child != null) {
            commitAll(child, eng, force, vx0, vy0, vx1, vy1);
        }

        onEnd(eng);
        onFinish(eng);
    }

    public static void commitAll(Object value, PlayerScriptEngine eng, boolean force, int vx0, int vy0, int vx1, int vy1) {
        if (value instanceof Node) {
            ((Node) value).commit(eng, force, vx0, vy0, vx1, vy1);
            return;
        }

        if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;
            // Array elements are committed from last to first.
            int i = arr.length;

            while (--i >= 0) {
                commitAll(arr[i], eng, force, vx0, vy0, vx1, vy1);
            }
        }
    }

    public final void applyStyle(PlayerScriptEngine eng) {
        if (this.flags != 0) {
            // The style code runs whenever any flag is set. Values for bits outside the type's
            // mask remain for setPosition. For example, type 1 has mask 0xffffff80, so the image
            // flags 0x7F give a masked value of 0 and nothing is dropped.
            eng.execute(owner, codeOffset);

            int mask;
            if ((mask = (flags & getStyleMask())) != 0) {
                // One pushed value is dropped for each set bit of the masked flags.
                eng.dropN(mask);
            }
        }
    }

    /**
     * Indexed by type + 1, so the table has an entry for type -1.
     */
    public final int getStyleMask() {
        return MASKS[1 + type];
    }

    /**
     * Trait 0 supplies the code offset to run, and its flags give how many names to pop. Each key
     * the engine lists for a name is added to the trait's values, which accepts and findAt test
     * later; for example, flags 2 pops two names.
     */
    public void readProperties(PlayerScriptEngine eng) {
        ScopeNode trait;

        if ((trait = this.getTrait(0)) != null) {
            eng.execute(owner, trait.order);

            int count = trait.flags;

            while (--count >= 0) {
                String name = eng.popString();

                for (int i = 0; i < eng.keyCount(name); i++) {
                    trait.addValue(eng.nthKey(name, i));
                }
            }
        }
    }

    public void onEnd(PlayerScriptEngine eng) {
    }

    public void onFinish(PlayerScriptEngine eng) {
    }

    public void mark(PlayerScriptEngine eng) {
    }

    public boolean isGroup() {
        return false;
    }

    /**
     * Intersects the rectangle with the view and marks only the overlap dirty; an empty overlap on
     * either axis marks nothing. For example, x 5 with width 10 against a view of 8..12 marks
     * 8..12.
     */
    private static void fillClipped(PlayerScriptEngine eng, int x, int y, int w, int h,
                                    int vx0, int vy0, int vx1, int vy1) {
        int x1 = x + w;

        if (x < vx0) {
            x = vx0;
        }

        if (x1 > vx1) {
            x1 = vx1;
        }

        if (x >= x1) {
            return;
        }

        int y1 = y + h;

        if (y < vy0) {
            y = vy0;
        }

        if (y1 > vy1) {
            y1 = vy1;
        }

        if (y >= y1) {
            return;
        }

        eng.expandDirty(x, y, x1, y1);
    }

    public void paint(dalvavan.player.midp.PlayerApp painter) {
        if (child != null) {
            Node.paintAll(child, painter);
        }
    }

    /**
     * Children are offered the event first. The node handles it only if no child did and its trait
     * for the kind matches, and then runs that trait's target code.
     */
    public boolean handleEvent(PlayerScriptEngine eng, int kind, Object data) {
        if (child != null && Node.handleEventAll(child, eng, kind, data)) {
            return true;
        }

        ScopeNode scope;

        if (matches(eng, scope = getTrait(kind), data)) {
            eng.execute(scope.target, 0);
            return true;
        }

        return false;
    }

    public static boolean handleEventAll(Object handler, PlayerScriptEngine eng, int kind, Object data) {
        if (handler instanceof Node) {
            return ((Node) handler).handleEvent(eng, kind, data);
        }

        // A value that is not a Node is treated as an array and tried from the last element to the
        // first.
        Object[] arr = (Object[]) handler;
        int i = arr.length;

        do {
            if (--i < 0) {
                return false;
            }
        } while (!handleEventAll(arr[i], eng, kind, data));
        return true;
    }

    public final boolean accepts(int kind) {
        ScopeNode scope;
        return (scope = getTrait(0)) != null && scope.containsValue(kind);
    }

    public static boolean acceptsAll(Object handler, int kind) {
        if (handler instanceof Node) {
            return ((Node) handler).accepts(kind);
        }

        Object[] arr = (Object[]) handler;
        int i = arr.length;

        do {
            if (--i < 0) {
                return false;
            }
        } while (!acceptsAll(arr[i], kind));
        return true;
    }

    /**
     * A key-0 trait matches an Integer it lists, or an int[] point {x, y} inside the node's
     * bounds. A trait with any other key matches any data.
     */
    private boolean matches(PlayerScriptEngine eng, ScopeNode node, Object o) {
        boolean accepted = false;

        if (node != null) {
            if (node.key == 0) {
                if (o instanceof Integer) {
                    accepted = node.containsValue(((Integer) o).intValue());
                } else if (o instanceof int[]) {
                    int[] pos = (int[]) o;

                    accepted = containsPoint(pos[0], pos[1]);
                }
            } else {
                accepted = true;
            }
        }
        return accepted;
    }

    /**
     * For kind 0 the trait must also list the value; for other kinds, having the trait is enough.
     * Children are searched first, so the deepest match wins.
     */
    public Node findAt(int kind, int value) {
        Node hit;

        if (child != null && (hit = findAtAll(child, kind, value)) != null) {
            return hit;
        }

        ScopeNode scope;
        if ((scope = getTrait(kind)) != null && (kind != 0 || scope.containsValue(value))) {
            return this;
        }
        return null;
    }

    /**
     * Bounds are half-open: with absolute x 10 and width 5, x 10 through 14 hits and 15 misses.
     */
    private boolean containsPoint(int px, int py) {
        int dx;
        if ((dx = px - getAbsoluteX()) < 0 || dx >= width) {
            return false;
        }

        int dy;
        if ((dy = py - getAbsoluteY()) < 0 || dy >= height) {
            return false;
        }
        return true;
    }

    public final ScopeNode getTrait(int kind) {
        if (traits != null) {
            return traits.findAncestor(kind);
        }
        return null;
    }

    public static Node findAtAll(Object handler, int kind, int value) {
        if (handler instanceof Node) {
            return ((Node) handler).findAt(kind, value);
        }

        int i = ((Object[]) handler).length;
        Node hit;

        while (--i >= 0) {
            if ((hit = findAtAll(((Object[]) handler)[i], kind, value)) != null) {
                return hit;
            }
        }
        return null;
    }

    public static void paintAll(Object handler, dalvavan.player.midp.PlayerApp painter) {
        if (handler instanceof Node) {
            ((Node) handler).paint(painter);
            return;
        }

        if (handler instanceof Object[]) {
            Object[] arr = (Object[]) handler;

            for (Object element : arr) {
                paintAll(element, painter);
            }
        }
    }

    public static void markAll(PlayerScriptEngine eng, Object tree) {
        if (tree instanceof Node) {
            ((Node) tree).mark(eng);
            return;
        }

        if (tree instanceof Object[]) {
            Object[] arr = (Object[]) tree;

            for (Object element : arr) {
                markAll(eng, element);
            }
        }
    }
}
