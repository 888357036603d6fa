/*
 * Adapts a MIDP 2 GameCanvas to the PlayerApp, passing pointer presses and converted key codes on.
 * Keys the app reports as its menu key are not forwarded. Instead they set menuPressed, so the
 * next hide pauses the app and the next show restarts it and clears the flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import dalvavan.player.midp2.PlayerApp;

public final class GameCanvasView extends GameCanvas {
	private final PlayerApp app;
	private boolean menuPressed;
	private int height;
	private int width;

	public GameCanvasView(PlayerApp app) {
		// Passing false keeps ordinary key events, so keyPressed and keyReleased are still called.
		super(false);
		this.app = app;
		height = getHeight();
		width = getWidth();
	}

	/**
	 * Widens the protected GameCanvas method to public so code outside the view can draw into its
	 * off-screen buffer.
	 */
	public final Graphics getGraphics() {
		return super.getGraphics();
	}

	public final void keyPressed(int keyCode) {
		if (app.isMenuKey(keyCode)) {
			menuPressed = true;
			return;
		}
		int mapped = mapKey(keyCode);
		app.keyDown(mapped);
		app.keyPressed(mapped);
	}

	public final void keyReleased(int keyCode) {
		// The release of a menu key is swallowed, matching the press that was never forwarded.
		if (!app.isMenuKey(keyCode)) {
			int mapped = mapKey(keyCode);
			app.keyUp(mapped);
		}
	}

	// Digits, '#' and '*' pass through; other codes are converted by the app.
	private int mapKey(int keyCode) {
		if ((keyCode >= '0' && keyCode <= '9') || keyCode == '#' || keyCode == '*') {
			return keyCode;
		}
		return app.keyConvert(keyCode);
	}

	public final void pointerPressed(int x, int y) {
		app.pointerPressed(x, y);
	}

	public final void showNotify() {
		if (menuPressed) {
			app.startApp();
			menuPressed = false;
		}
	}

	public final void hideNotify() {
		// The flag stays set here so that showNotify can tell this return apart from an ordinary
		// hide.
		if (menuPressed) {
			app.pauseApp();
		}
	}

	public final void sizeChanged(int newWidth, int newHeight) {
		if (width != newWidth || height != newHeight) {
			width = newWidth;
			height = newHeight;
			app.resize();
		}
	}
}
