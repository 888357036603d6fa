package unnamed;

import dalvavan.player.midp.PlayerApp;

public final class OvalShape extends Node {
	private int fillColor;
	private int borderColor;

	public OvalShape(VarRange owner, int flags, int codeOffset) {
		super(3, owner, flags, codeOffset);
	}

	public final void setPosition(PlayerScriptEngine engine, int offsetX, int offsetY) {
		// Values are taken from the engine in this order: border, fill, height, width, y, x. One
		// value is taken for each set flag bit, and unset bits give the defaults.
		int bits = flags;
		borderColor = (bits & 32) != 0 ? engine.popInt() : -1;
		fillColor = (bits & 16) != 0 ? engine.popInt() : -16777216;
		height = (bits & 8) != 0 ? engine.popInt() : 0;
		width = (bits & 4) != 0 ? engine.popInt() : 0;
		y = offsetY + ((bits & 2) != 0 ? engine.popInt() : 0);
		x = offsetX + ((bits & 1) != 0 ? engine.popInt() : 0);
	}

	public final void paint(PlayerApp app) {
		int w = width;
		int h = height;
		// A zero or negative size, including the default 0 when a size bit is clear, draws no
		// oval, but the base paint still runs.
		if (w > 0 && h > 0) {
			app.oval(getAbsoluteX(), getAbsoluteY(), w, h, fillColor, borderColor);
		}
		super.paint(app);
	}
}
