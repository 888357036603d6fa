/*
 * Immutable widget-and-index pair; any negative index is stored as -1, as in EMPTY.
 */
package unnamed;

public final class LinkTarget {
	public static final LinkTarget EMPTY = new LinkTarget(null, -1);

	public final Widget target;
	public final int index;

	public LinkTarget(Widget target, int index) {
		this.target = target;
		this.index = index >= 0 ? index : -1;
	}
}
