/*
 * Adapts the player to the MIDP 2 platform: it paints the engine's frames into an off-screen game
 * canvas and flushes them to the screen, plays recognized sound bytes through the media API, hands
 * URLs and phone numbers to the platform, and draws lines and boxes with alpha by way of ARGB
 * images. Sound data is recognized by checking its bytes, and each resource gets a single player
 * kept in a shared table. The player leaves that table when it ends, stops or fails, and the
 * engine is then told the sound is done. createCanvas must run first, since painting, resizing and
 * display switching all use the canvas and graphics it stores.
 */
package dalvavan.player.midp2;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import unnamed.GameCanvasView;
import unnamed.PlayerScriptEngine;
import unnamed.Resource;

public class PlayerApp extends dalvavan.player.midp.PlayerApp implements PlayerListener {
    private GameCanvas gameCanvas;
    private Graphics graphics;

    private static final String audioExtension;
    static {
        // Picked once when the class loads: "mid" if any protocol can play MIDI, otherwise "wav"
        // if WAV can be played, otherwise the empty string.
        audioExtension = supportsType("audio/midi") ? "mid" : supportsType("audio/x-wav") ? "wav" : "";
    }

    /**
     * Maps each playing Resource to its Player; both playSound and playerUpdate lock on this table
     * while changing it.
     */
    private final Hashtable activePlayers = new Hashtable();

    public final Canvas createCanvas() {
        this.gameCanvas = new GameCanvasView(this);
        // The off-screen Graphics is kept so that repaintNow and the alpha drawing methods draw
        // into the same buffer.
        this.graphics = ((GameCanvasView) gameCanvas).getGraphics();
        return this.gameCanvas;
    }

    public Canvas getCanvas() {
        return gameCanvas;
    }

    public void repaintNow(int x,int y,int width,int height) {
        try {

            // The engine lock is held while painting, as in paint.
            synchronized (this.engine) {
                paintFrame(this.graphics, x, y, width, height);

            }
        } catch (Throwable e) {
            // A failure while painting is discarded here.
        }
        // Runs after the lock is released and even when painting threw, so the buffer is pushed to
        // the screen in both cases.
        this.gameCanvas.flushGraphics();
    }

    /**
     * Checks the formats in a fixed order and returns the first match; null means the bytes are
     * not a known sound format.
     */
    private static String detectMimeType(final byte[] content) {
        if (PlayerScriptEngine.isMidi(content))
            return "audio/midi";
        if (PlayerScriptEngine.isQcp(content))
            return "audio/vnd.qcelp";
        if (PlayerScriptEngine.isWave(content))
            return "audio/x-wav";
        if (PlayerScriptEngine.isMp3(content))
            return "audio/mpeg";
        return null;
    }

    private static boolean supportsType(String media) {
        // An empty protocol list means the platform has no way to play that content type.
        return Manager.getSupportedProtocols(media).length != 0;
    }

    /**
     * Feature codes are checked against the platform's media support; any code not listed here is
     * answered by the superclass.
     */
    public boolean isSupported(int feature) {
        switch (feature) {
        case 32:
            return supportsType("audio/midi");
        case 36:
            return supportsType("audio/mpeg");
        case 38:
            return supportsType("audio/vnd.qcelp");
        case 4:
            return true;
        case 5:
            return true;
        case 31:
            return supportsType("audio/x-wav");
        case 6:
            return audioExtension.length() != 0;
        }
        return super.isSupported(feature);
    }

    public String getStringProperty(int property) {
        switch (property) {
        case 2:
            return audioExtension;
        }
        return super.getStringProperty(property);
    }

    public void playSound(Resource resource) {
        synchronized (this.activePlayers) {
            // A resource that already has a player is left playing rather than started again.
            if (this.activePlayers.get(resource) == null) {
                final byte[] content = (byte[])resource.getData();
                if (content != null) {
                    try {
                        final Player player = Manager.createPlayer(new ByteArrayInputStream(content), detectMimeType(content));
                        // The entry is added before listening and starting, so the end events in
                        // playerUpdate can find this player in the table.
                        this.activePlayers.put(resource, player);
                        player.addPlayerListener(this);
                        player.start();
                    } catch (Exception ex) {
                        // A player that did not start is dropped and closed, so the resource can
                        // be played again.
                        final Player failed = (Player) this.activePlayers.remove(resource);
                        if (failed != null)
                            failed.close();
                    }
                }
            }
        }
    }

    public void stopSound(Resource resource) {
        final Player player;
        // Removing first means the stopped event's table search finds nothing; playerUpdate still
        // closes the player and notifies the engine.
        player = (Player) this.activePlayers.remove(resource);
        if (player != null)
            stopPlayer(player);
    }

    private void stopPlayer(Player player) {
        try {
            // Any failure to stop is ignored, so stopping a sound never throws to the caller.
            player.stop();
        } catch (IllegalStateException ex) {
        } catch (Exception ex) {
        }
    }

    public void playerUpdate(final Player player,final String event, final Object data) {
        if (event.equals("started")) {
            // Starting a sound only asks the engine for key focus; the player stays in the table.
            this.engine.postKeyFocus();
            return;
        }
        // Natural end, an explicit stop and an error release the player, take it out of the table
        // so its resource can play again, and tell the engine the sound is done.
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("error")) {
            synchronized (this.activePlayers) {
                for (Enumeration e = this.activePlayers.keys(); e.hasMoreElements();) {
                    final Object resource = e.nextElement();
                    // Matching is by identity, because the table maps resources to players and
                    // only the value identifies this player.
                    if (this.activePlayers.get(resource) == player)
                        this.activePlayers.remove(resource);
                }
            }
            try {
                player.removePlayerListener(this);
                player.close();
            } catch (IllegalStateException ex) {
            }
            // Runs after the player is closed, even if closing threw IllegalStateException.
            this.engine.postDone();
            return;
        }
    }

    public Object decodeContent(String name, byte[] data) throws Exception {
        final Object result;
        // The superclass decodes first; raw bytes are kept here only when it returns null and the
        // data is a known sound format.
        result = super.decodeContent(name, data);
        if (result != null) {
            return result;
        }
        if (detectMimeType(data) != null)
            return data;
        return null;
    }

    public boolean handleResource(Resource resource) throws Exception {
        if (super.handleResource(resource))
            return true;
        // Recognized sound data is played at once and reported as handled; anything else returns
        // false.
        if (detectMimeType((byte[]) resource.getData()) != null) {
            playSound(resource);
            return true;
        }
        return false;
    }

    public void browseTo(String url) {
        openUrl(url);
    }

    public void phoneTo(String phoneNumber) {
        openUrl("tel:" + phoneNumber);
    }

    private void openUrl(String url) {

        try {
            // A true result means the application must exit before the platform can serve the
            // request, so the engine unloads everything.
            if (platformRequest(url)) {
                this.engine.unloadAll();
            }
        } catch (ConnectionNotFoundException ex) {
        }
    }

    public void setFunctionLabels(String[] newlabels) {
            super.setFunctionLabels(newlabels);
            display.setCurrent(display.getCurrent());
    }

    public void setFullScreenMode(boolean fullscreen) {
        this.gameCanvas.setFullScreenMode(false);
    }

    public void resize() {
        // Fetched before the superclass resizes, so painting after the resize goes through a
        // freshly obtained Graphics.
        this.graphics = ((GameCanvasView) this.gameCanvas).getGraphics();
        super.resize();
    }

    public void setDisplay(Displayable newDisplay) {
        display.setCurrent(newDisplay);
        // The new displayable's size is saved so restoreCanvas can tell whether the screen size
        // changed while it was shown.
        this.savedWidth = newDisplay.getWidth();
        this.savedHeight = newDisplay.getHeight();
    }

    public void restoreCanvas() {
        final Displayable currentDisplay = display.getCurrent();
        final int width, height;

        width = currentDisplay.getWidth();
        height = currentDisplay.getHeight();
        display.setCurrent(this.gameCanvas);
        // For example, 240 by 320 saved but 240 by 300 read now triggers resize, which also
        // fetches the graphics again.
        if (width != this.savedWidth || height != this.savedHeight) {
            resize();
        }
    }

    public void drawline_with_alpha(int x1, int y1, int x2, int y2, int color) {
    	// Swapping makes x1 never greater than x2, and for vertical lines y1 never greater than
    	// y2, so dx is never negative below.
    	if(x2<x1 || (x2==x1 && y2<y1)) {
    		int t = x1; x1 = x2; x2 = t;
    		t = y1; y1 = y2; y2 = t;
    	}
    	
    	int x, y;
	    int dx = x2 - x1;
	    int dy = y2 - y1;
	    
	    // A zero-length line becomes a single blended pixel.
	    if(dx == 0 && dy == 0){
	    	int[] pixels = new int[1];
	    	pixels[0] = color;
	    	final Image lineImage;
	    	lineImage = Image.createRGBImage(pixels, 1, 1, true);
	    	this.graphics.drawImage(lineImage, x1, y1, Graphics.TOP | Graphics.LEFT);
	    	return;
	    }
	    if(dy == 0) {
	    	
	    	int[] pixels = new int[dx];
	    	
	    	for(int j = 0;j<dx;j++)pixels[j] = color;
	    	
	    	Image lineImage = Image.createRGBImage(pixels, dx, 1, true);
	    	this.graphics.drawImage(lineImage, x1, y1, Graphics.TOP | Graphics.LEFT);
	    	
	    	return;
		}
		else if(dx == 0) {
			
			int[] pixels = new int[dy];
			
			for(int j = 0;j<dy;j++)pixels[j] = color;
			
			Image lineImage = Image.createRGBImage(pixels, 1, dy, true);
			this.graphics.drawImage(lineImage, x1, y1, Graphics.TOP | Graphics.LEFT);
            
	    	return;
		}
	    int			x_inc, y_inc;
	    
	    final int[] array;
	    
	    if (dy < 0) { dy = -dy;  y_inc = -1; } else { y_inc = 1;}
	    if (dx < 0) { dx = -dx;  x_inc = -1; } else { x_inc = 1; }
	    // A rising line's buffer starts at the row just below its end point.
	    final int top = y_inc < 0 ? y1 - dy + 1 : y1;
	    array = new int[dx * dy];
	    // Zero is a fully transparent ARGB value, so buffer cells the line does not cover leave
	    // the screen underneath unchanged.
	    for (int i = 0; i < (dx * dy); i++) array[i] = 0;
		
	    int dy2 = (dy << 1);
	    int dx2 = (dx << 1);
	    x = x1;
	    y = y1;
	    
	    array[x - x1 + dx*(y - top)] = color;

	    // The longer axis is stepped one pixel at a time while error decides when the shorter axis
	    // moves.
	    if ( dx2 > dy2 ) {
	    	int error = dy2 - (dx2>>1);
	    	while (true) {
	    	    if (error >= 0) {
	    	      y += y_inc;
	    	      error -= dx2;
	    	    }
	    	    x += x_inc;
	    	    error += dy2;
	    	    int i = x - x1, j = y - top;
	    	    // The loop ends when the point leaves the dx by dy buffer; in the (0,5) to (4,3)
	    	    // trace it colors (0,5), (1,4) and (2,4), then stops when y reaches 3, above top.
	    	    if ((i >= dx) || (j >= dy) || (j < 0)) break;
	    	    array[i + dx*j] = color;
	    	}
	    }
	    else {
		    int error = dx2 - (dy2>>1);
    		while (true) {
		    	if (error >= 0) {
    		      x += x_inc;
	    		  error -= dy2;
    		    }
    		    y += y_inc;
    		    error += dx2;
    		    int i = x - x1, j = y - top;
    		    if ((i >= dx) || (j >= dy) || (j < 0)) break;
	    	    array[i + dx*j] = color;
	    	}
	    }
	    
	    final Image lineImage;
	    // The true flag makes the image keep each pixel's alpha, so the color's top byte sets how
	    // strongly the line blends.
	    lineImage = Image.createRGBImage(array, dx, dy, true);
    	this.graphics.drawImage(lineImage, x1, top, Graphics.TOP | Graphics.LEFT);
    	
    }
    
    public void drawbox_with_alpha(int x, int y, int width, int height, int bordercolor, int backgroundcolor){
    	
    	final int[] pixels;
    	// Pixels start at zero, fully transparent, so a box whose colors have zero alpha draws
    	// nothing visible.
    	pixels = new int[width * height];
    	
    	
    	if((backgroundcolor & 0xFF000000) != 0){
    		for(int i = 0;i<width*height;i++){
				pixels[i] = backgroundcolor;
			}
    		this.graphics.setColor(backgroundcolor);
    	}
    	
    	// The border is drawn only when its alpha is non-zero.
    	if((bordercolor & 0xFF000000) != 0){
    		for(int i = 0;i<width;i++){
    			pixels[i] = bordercolor;
    			// The first and last rows are set here and the first and last columns below;
    			// border indexing needs width and height of at least 1.
    			pixels[i + width*(height-1)] = bordercolor;
    		}
    		for(int i = 0;i<height;i++){
    			pixels[0 + width*i] = bordercolor;
    			pixels[width - 1 + width*i] = bordercolor;
    		}
    		
    		this.graphics.setColor(bordercolor);
    	}
    	
        final Image boxImage;
        boxImage = Image.createRGBImage(pixels, width, height, true);
        this.graphics.drawImage(boxImage, x, y, Graphics.TOP | Graphics.LEFT);
        
    }
    
}
