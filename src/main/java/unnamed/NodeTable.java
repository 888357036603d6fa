/*
 * Keeps Frame nodes for a structured variable and finds the node whose key matches the variable's
 * current value. Nodes are pushed at the head and unlinked by reference identity. findNode tries
 * the cached lastFound before walking the list. removeNode clears that cache when the cached node
 * is removed. When the value holds an array of tables, single elements can be reached by index.
 */
package unnamed;

// Variable that keeps its nodes in a singly linked list
public final class NodeTable extends Variable {

    public Frame lastFound;
    private Frame head;

    public NodeTable(int[] dims, String name, byte type, byte flags) {
        super(dims, name, type, flags, true);
    }

    public final Variable copy() {
        // The copy takes only counts[0] as its dims and starts with an empty list and no cached
        // node.
        return new NodeTable((counts == null) ? null : counts[0], name, type, flags);
    }

    public final boolean isStructured() {
        return true;
    }

    public final void addNode(Frame n) {
        // Pushing at the head makes inserts constant time, and the newest node wins when keys
        // repeat.
        n.next = head;
        head = n;
    }

    public final void removeNode(Frame del) {
        if (lastFound == del) {
            lastFound = null;
        }

        // If del is not in the list, n ends as null and the list stays unchanged.
        Frame prev = null, n = head;
        while (n != null) {
            if (n != del) {
                prev = n;
                n = n.next;
            } else {
                break;
            }
        }

        if (n != null) {
            n = n.next;
            if (prev != null) {
                prev.next = n;
            } else {
                head = n;
            }

        }

        // This runs even when del was not found, so the node leaves detached either way.
        del.next = null;
    }

    // the low three bits of the type decide how the current value is matched against node keys
    public final Frame findNode() {
        Frame i = lastFound;
        switch (7 & type) {
            case 0:
                // A miss on the cached node falls back to a full walk, which yields null when no
                // node matches.
                if (i == null || scalar != i.anchorIndex) {
                    for (i = head; i != null; i = i.next) {
                        if (scalar == i.anchorIndex) {
                            break;
                        }
                    }
                }
                break;
            case 1:
                // Case 1 compares by equals, so value must be non-null here.
                if (i == null || !value.equals(i.anchor)) {
                    for (i = head; i != null; i = i.next) {
                        if (value.equals(i.anchor)) {
                            break;
                        }
                    }
                }
                break;
            case 2:
                // Case 2 compares by reference identity, not by equals.
                if (i == null || value != i.anchor) {
                    for (i = head; i != null; i = i.next) {
                        if (value == i.anchor) {
                            break;
                        }
                    }
                }
                break;
            default:
                // Low-bit values 3 through 7 are rejected.
                throw new RuntimeException();
        }
        return i;
    }

    public final NodeTable findByKey(PlayerScriptEngine engine) {
        return get(readIndex(engine));
    }

    public final NodeTable get(int index) {
        // This cast fails unless value holds a NodeTable array, and an out-of-range index throws.
        return ((NodeTable[]) value)[index];
    }

}
