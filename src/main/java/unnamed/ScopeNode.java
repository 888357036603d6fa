/*
 * A keyed node in a parent chain, holding a growable list of integer values and a VarRange target.
 * rebind copies the whole chain for a new owner, mapping each target through VarRange.copyWith.
 * The copies start with empty value lists. findAncestor walks the chain by key.
 */
package unnamed;

import java.util.Vector;

public final class ScopeNode {
	public final int key;
	private Vector values;
	public final int flags;
	public final int order;
	public final VarRange target;
	private final ScopeNode parent;

	public static ScopeNode create(int key, int flags, int order, VarRange target, ScopeNode parent) {
		return new ScopeNode(key, flags, order, target, parent);
	}

	private ScopeNode(int key, int flags, int order, VarRange range, ScopeNode parent) {
		this.key = key;
		this.values = new Vector();
		this.order = order;
		this.target = range;
		this.parent = parent;
		this.flags = flags;
	}

	public final ScopeNode rebind(UiNode owner) {
		// The parents are rebound first, recursing up to the root, so the new chain keeps the same
		// keys, flags and order.
		ScopeNode mappedParent = parent != null ? parent.rebind(owner) : null;
		VarRange mappedRange = VarRange.copyWith(owner, target);
		return ScopeNode.create(key, flags, order, mappedRange, mappedParent);
	}

	public final void addValue(int value) {
		values.addElement(new Integer(value));
	}

	/**
	 * A linear scan; addValue allows duplicates, and the first match returns true.
	 */
	public final boolean containsValue(int value) {
		int count = values.size();
		for (int i = 0; i < count; i++) {
			Integer current = (Integer) values.elementAt(i);
			if (current != null && value == current.intValue()) {
				return true;
			}
		}
		return false;
	}

	public final ScopeNode findAncestor(int targetKey) {
		// This node is checked before its parents, so the nearest node with the key wins. E.g. in
		// a chain 3, 5, 3 asked for 3, the first node is returned.
		if (targetKey == key) {
			return this;
		}
		if (parent != null) {
			return parent.findAncestor(targetKey);
		}
		return null;
	}
}
