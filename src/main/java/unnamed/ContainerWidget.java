package unnamed;

import dalvavan.player.midp.PlayerApp;

/**
 * Holds one content widget and forwards show, hide, scroll, paint, input and teardown to it,
 * falling back to the Node behaviour.
 */
public final class ContainerWidget extends Node {
	public Widget content = null;
	private boolean attached = false;

	/**
	 * Builds a type-20 node with no owner range at the given position.
	 */
	public static ContainerWidget create(Widget content, int x, int y) {
		ContainerWidget node = new ContainerWidget(20, null, 0, 0);
		node.x = x;
		node.y = y;
		node.content = content;
		return node;
	}

	public ContainerWidget(int type, VarRange owner, int flags, int codeOffset) {
		super(type, owner, flags, codeOffset);
	}

	public final void setPosition(PlayerScriptEngine engine, int offsetX, int offsetY) {
		// The content comes from the frame popped off the engine, so it is replaced, possibly with
		// null, each time the position is set.
		content = engine.popFrame().target;
		if (content != null) {
			content.onShow();
		}
		super.setPosition(engine, offsetX, offsetY);
	}

	public final void render(PlayerScriptEngine engine, int dx, int dy, boolean force,
	                         int left, int top, int right, int bottom) {
		// A node already attached is erased (which hides the content) before rendering again, so a
		// render without an erase in between still pairs hide with show.
		if (attached) {
			erase(engine, force, left, top, right, bottom);
		}
		super.render(engine, dx, dy, force, left, top, right, bottom);
		if (content != null) {
			content.onScroll(getAbsoluteX(), getAbsoluteY());
		}
		// Set only after the content has been told its absolute position, so the next erase or
		// render knows to hide it first.
		attached = true;
	}

	public final void erase(PlayerScriptEngine engine, boolean force,
	                        int left, int top, int right, int bottom) {
		if (content != null && attached) {
			content.onHide();
		}
		super.erase(engine, force, left, top, right, bottom);
		// Cleared after the hide so a second erase does not hide the content twice.
		attached = false;
	}

	public final void onEnd(PlayerScriptEngine engine) {
		if (content != null) {
			content.onDestroy();
			// Dropped after destroy so later events and paints skip it; a collection of unreachable
			// displays is requested only when something was removed.
			content = null;
			engine.requestCollect();
		}
	}

	public final void paint(PlayerApp app) {
		if (content != null) {
			// The content may change the clip, so restore it afterwards.
			Object saved = PlayerApp.getClip(app);
			content.paint(app);
			PlayerApp.setClip(app, saved);
		}
		super.paint(app);
	}

	public final boolean handleEvent(PlayerScriptEngine engine, int eventType, Object arg) {
		boolean handled = false;
		if (content != null) {
			switch (eventType) {
			case 0:
				// Event 0 carries either a key code as an Integer or a pointer position as an int
				// array of at least two entries; any other argument leaves the event unhandled
				// here.
				if (arg instanceof Integer) {
					handled = content.onKey(((Integer) arg).intValue());
				} else if (arg instanceof int[]) {
					int[] coords = (int[]) arg;
					handled = content.onPointer(coords[0], coords[1]);
				}
				break;
			case 1:
				handled = content.onMessage(4, arg);
				break;
			case 2:
				handled = content.onMessage(2, arg);
				break;
			case 3:
				handled = content.onMessage(3, arg);
				break;
			case 4:
				handled = content.onMessage(5, arg);
				break;
			case 5:
				handled = content.onMessage(6, arg);
				break;
			case 12:
				handled = content.onMessage(0, arg);
				break;
			case 13:
				handled = content.onMessage(1, arg);
				break;
			}
		}
		// The base Node sees the event only when the content did not handle it.
		if (!handled) {
			handled = super.handleEvent(engine, eventType, arg);
		}
		return handled;
	}

	public final void readProperties(PlayerScriptEngine engine) {
		super.readProperties(engine);
		// The F1 and then the F2 soft key label is marked for update when the content accepts
		// that key.
		if (content instanceof UiNode) {
			UiNode uiNode = (UiNode) content;
			int keyCode = engine.keyMapValue("F1");
			if (uiNode.matchBehavior(keyCode)) {
				engine.setFunctionPending(0);
			}
			keyCode = engine.keyMapValue("F2");
			if (uiNode.matchBehavior(keyCode)) {
				engine.setFunctionPending(1);
			}
		}
	}

	public final Node findAt(int kind, int value) {
		Node hit = null;
		if (content instanceof UiNode) {
			UiNode uiNode = (UiNode) content;
			hit = uiNode.findTerm(kind, value);
		}
		// Content hits win over the node's own hit testing.
		if (hit == null) {
			hit = super.findAt(kind, value);
		}
		return hit;
	}

	public final void mark(PlayerScriptEngine engine) {
		if (content != null) {
			engine.markWidget(content);
		}
	}
}
