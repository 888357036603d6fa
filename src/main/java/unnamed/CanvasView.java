/*
 * Adapts an LCDUI Canvas to the PlayerApp. Paints and pointer presses go straight to the app, and
 * key codes are converted by the app before being passed on. The app's shared keyHeld flag lets
 * only one key press through until a release, a hide or a new view clears it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import dalvavan.player.midp.PlayerApp;

public final class CanvasView extends Canvas {
	private final PlayerApp app;
	private int height;
	private int width;

	public CanvasView(PlayerApp app) {
		this.app = app;
		app.keyHeld = false;

		height = getHeight();
		width = getWidth();
	}

	public final void paint(Graphics g) {
		app.paint(g);
	}

	public final void keyPressed(int keyCode) {
		int mapped = mapKey(keyCode);
		// While a key is held, a further press is dropped entirely, so keyDown and keyPressed
		// reach the app once per hold.
		if (!app.keyHeld) {
			app.keyDown(mapped);
			app.keyPressed(mapped);
			app.keyHeld = true;
		}
	}

	public final void keyReleased(int keyCode) {
		int mapped = mapKey(keyCode);
		app.keyUp(mapped);
		app.keyHeld = false;
	}

	private int mapKey(int keyCode) {
		return app.keyConvert(keyCode);
	}

	public final void pointerPressed(int x, int y) {
		app.pointerPressed(x, y);
	}

	public final void hideNotify() {
		app.keyHeld = false;
	}

	public final void sizeChanged(int newWidth, int newHeight) {
		// The app is told to resize only when the size differs from the one last recorded, which
		// starts as the size measured in the constructor.
		if (width != newWidth || height != newHeight) {
			width = newWidth;
			height = newHeight;
			app.resize();
		}
	}
}
