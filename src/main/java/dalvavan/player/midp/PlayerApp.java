/*
 * Runs a MIDlet that hosts a PlayerScriptEngine. The constructor reads application properties. The
 * first startApp builds the canvas and starts the engine. Keys, pointer presses and soft-key
 * commands are forwarded to the engine as posted events. The engine draws through the primitive
 * methods here, which use the Graphics held only while paintFrame runs. The class also fetches
 * URLs over HTTP with an optional polling time-out on a helper thread, and keeps a byte cache
 * loaded lazily from the "_Cache" record store, which is deleted once loaded and rewritten by
 * notifyStopped.
 */
package dalvavan.player.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.CanvasView;
import unnamed.PlayerScriptEngine;
import unnamed.Resource;
import unnamed.ResourceTable;

public class PlayerApp extends MIDlet implements CommandListener, Runnable {
    public final Display display = Display.getDisplay(this);
    public String url;
    public String keymap;
    private int menuKeyCode;
    private int f1CmdType, f2CmdType, fireCmdType;
    /**
     * Passed to the PlayerScriptEngine constructor; read from an application property, 1 when
     * absent or unparseable.
     */
    private final int cacheLen;
    public PlayerScriptEngine engine;
    public Canvas canvas;
    /**
     * A positive value replaces the canvas height in acquireScreenSize; the default of -1 keeps
     * the real height.
     */
    private final int fixedHeight;
    private final boolean colorDevice, useUnderlining;
    private final int colorBits;
    private boolean pointerEvents;
    private int screenWidth;
    private int screenHeight;
    private String devCapString, localeQuery;
    private final String buildInfo;
    private static final String locale, platformString;
    private static final boolean isNokia;
    private final boolean permitJpg;
    public final boolean commandsDisabled;
    public boolean keyHeld;
    private int editBoxMaxSize;

    /**
     * The helper thread that reads the HTTP response code during a timed readUrl. It is cleared by
     * run when the code is ready, so a non-null value while polling means the response is still
     * pending.
     */
    private volatile Thread networkThread = null;
    /**
     * The connection the helper thread reads from; set together with networkThread inside a block
     * synchronized on this.
     */
    private volatile HttpConnection networkConnection = null;
    private int networkTimeoutSec = -1;
    /**
     * When true, a new timed request may replace a helper thread that is still busy instead of
     * failing with "network thread busy".
     */
    private boolean discardNetworkThread = false;
    /**
     * Last HTTP response code, or -1 before any response and when reading the code failed; also
     * exposed through getIntProperty(100).
     */
    private volatile int responseCode = -1;
    private boolean newCanvasOnResize = false;

    /**
     * Set only for the duration of paintFrame and null otherwise, so every drawing primitive
     * depends on being called from inside engine.paintPages.
     */
    private Graphics g = null;
    /**
     * Slot 0 holds the F1 command and slot 1 the F2 command; a null slot means that soft key has
     * no label.
     */
    private final Command[] functionCommands = new Command[2];
    private Command fireCommand = null;
    /**
     * Canvas size recorded by setDisplay before another screen is shown, compared by restoreCanvas
     * to detect a resize meanwhile.
     */
    public int savedWidth, savedHeight;

    // cache
    private final Hashtable cacheTable = new Hashtable();
    /**
     * Cache keys in priority order: indices below lockedCount are locked, the entry at lockedCount
     * is the most recently used unlocked one, and eviction takes entries from the end.
     */
    private final Vector cacheKeys = new Vector();
    private final int cacheMaxSize;
    /**
     * False until the stored cache has been read; initCache flips it once, and flushCache resets
     * it after writing the cache back.
     */
    private boolean cacheLoaded;
    private int cacheUsedBytes;
    /**
     * Number of leading cacheKeys entries that eviction in spPut never removes; kept between 0 and
     * cacheKeys.size() by every method that moves or removes keys.
     */
    private int lockedCount;

    private final int defaultFontSize;
    /**
     * Clip of the current frame, restored by restoreClip after drawing code narrows it with
     * reduceClip.
     */
    private int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;

    public PlayerApp() {
        this.url = getAppStringProperty("UJinn-Url", "");
        this.keymap = getAppStringProperty("UJinn-X-Keymap", "");
        this.f1CmdType = getAppIntProperty("UJinn-X-F1CmdType", Command.BACK);
        this.f2CmdType = getAppIntProperty("UJinn-X-F2CmdType", Command.SCREEN);
        this.fireCmdType = getAppIntProperty("UJinn-X-FireCmdType", -1);
        this.menuKeyCode = getAppIntProperty("UJinn-X-Menu-Key", 0);
        String size = getAppStringProperty("UJinn-X-DefaultFontSize", "");
        int defaultSize = 0;
        // Only the two exact strings are recognised; any other value, including an absent
        // property, leaves the size code 0, which getFont maps to medium or the default font.
        if (size.equals("_FONT_SIZE_SMALL")) {
            defaultSize = 1;
        } else if (size.equals("_FONT_SIZE_LARGE")) {
            defaultSize = 2;
        }
        defaultFontSize = defaultSize;

        String useUIEU = getAppStringProperty("UJinn-X-UseUIEUnderlining", "FALSE");
        // Any value other than exactly "FALSE" enables underlining drawn by the player, so "false"
        // in lower case turns it on.
        if (useUIEU.equals("FALSE")) {
            useUnderlining = false;
        } else {
            useUnderlining = true;
        }
        String permitJpg = getAppStringProperty("UJinn-X-PermitJPG", "TRUE");
        // Unlike the flag above, only the exact string "TRUE" enables JPEG; any other value
        // disables it.
        if (permitJpg.equals("TRUE")) {
            this.permitJpg = true;
        } else {
            this.permitJpg = false;
        }
        String bi = getAppStringProperty("UJinn-X-BuildInfo", "");
        String carrierId = getAppStringProperty("CarrierDeviceId", "");
        // The carrier id is appended to the build info only when the property is present and
        // non-empty.
        if (carrierId.compareTo("") != 0) {
            bi += ",CarrierDeviceId: " + carrierId;
        }
        this.buildInfo = bi;

        this.cacheMaxSize = getAppIntProperty("MIDlet-Data-Size", 5*1024);
        this.cacheLen = getAppIntProperty("UJinn-X-CacheLen", 1);
        this.networkTimeoutSec = getAppIntProperty("UJinn-X-NetworkTimeout", 60);
        this.discardNetworkThread = getAppIntProperty("UJinn-X-NetworkThreadDiscard", 0) != 0;
        this.editBoxMaxSize = getAppIntProperty("UJinn-X-EditBoxMaxSize", 255);
        this.fixedHeight = getAppIntProperty("UJinn-X-Height", -1);

        // The compared string is a constant, so commandsDisabled is set to false here and
        // setupCanvas always installs the command listener.
        String disableCommand = "FALSE";
        if (disableCommand.equals("TRUE")) {
            this.commandsDisabled = true;
        } else {
            this.commandsDisabled = false;
        }

        this.colorDevice = display.isColor();
        int tmpNumColors = display.numColors();
        int tmpColorBits = 0;
        // Counts halvings until one colour is left, giving floor(log2(numColors)); for example
        // 65536 colours gives 16 bits, 256 gives 8, 2 gives 1 and 4096 gives 12.
        while (tmpNumColors > 1) {
            tmpColorBits++;
            tmpNumColors >>= 1;
        }
        this.colorBits = tmpColorBits;

        String newCanvasOnResize = getAppStringProperty("UJinn-X-NewCanvasOnResize", "FALSE");
        // As with the underlining flag, only exactly "FALSE" disables rebuilding the canvas on
        // resize.
        if (newCanvasOnResize.equals("FALSE")) {
            this.newCanvasOnResize = false;
        } else {
            this.newCanvasOnResize = true;
        }

        this.keyHeld = false;
    }

    /**
     * Returns the default both when the property is missing and when it is not a decimal integer,
     * so "abc" or "12px" silently fall back.
     */
    public final int getAppIntProperty(final String key, final int defaultValue) {
        final String value = getAppProperty(key);
        int rc = defaultValue;
        if (value != null) {
            try {
                rc = Integer.parseInt(value);
            } catch (NumberFormatException e) { }
        }
        return rc;
    }
    public final String getAppStringProperty(final String key, final String defaultValue) {
        final String value = getAppProperty(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Must run before readUrl, because localeQuery is only built here; for a 240x320 colour screen
     * with 16 bits it yields "x-devcap=240,320,true,16&x-locale=" followed by the locale.
     */
    public void acquireScreenSize() {
        screenWidth = canvas.getWidth();
        screenHeight = fixedHeight > 0 ? fixedHeight : canvas.getHeight();
        devCapString = new StringBuffer().append(screenWidth).append(",").append(screenHeight).append(",")
                    .append(colorDevice).append(",").append(colorBits).toString();
        localeQuery = new StringBuffer().append("x-devcap=").append(devCapString).append("&x-locale=").append(locale).toString();
    }

    /**
     * With newCanvasOnResize the whole canvas is recreated on the event thread through
     * callSerially, and the function and fire commands are added to the new canvas. Otherwise only
     * the cached sizes and device query are recomputed before repainting.
     */
    public void resize() {
        if (newCanvasOnResize) {
            display.callSerially( new Runnable() { public final void run() {
                initCanvasFor(PlayerApp.this);
                for (int i = 0; i < functionCommands.length; i++) {
                    if (functionCommands[i] != null) {
                        canvas.addCommand(functionCommands[i]);
                    }
                }
                if (fireCommand != null) {
                    canvas.addCommand(fireCommand);
                }
                engine.repaintAll();
            }});
        } else {
            acquireScreenSize();
            engine.repaintAll();
        }
    }

    /**
     * Paused to active
     */
    public void startApp() {
        // The first activation creates the engine and canvas before engine.start, so the screen
        // size and localeQuery are already set; later activations only resume and repaint the
        // existing engine.
        if (engine == null) {
            engine = new PlayerScriptEngine(this, cacheLen);
            setupCanvas();
            engine.start(url, null, keymap);
        } else {
            engine.resume();
            engine.repaintAll();
        }
    }

    /**
     * When createCanvas yields null, the method returns early: no listener, sizes or localeQuery
     * are set and the display is not changed.
     */
    private void setupCanvas() {
        canvas = createCanvas();
        if (canvas == null) {
            return;
        }
        if (!commandsDisabled) {
            canvas.setCommandListener(this);
            if (fireCmdType > 0) {
                // The fire command has a non-breaking space as its label, so it shows as a blank
                // soft key; it is created only when a positive command type is configured.
                fireCommand = new Command("\u00A0", fireCmdType, 2);
                addFunctionCommand(fireCommand);
            }
        }
        pointerEvents = canvas.hasPointerEvents();
        acquireScreenSize();
        display.setCurrent(canvas);
        setFullScreenMode(false);
    }

    public void setFullScreenMode(boolean b) {
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public Canvas createCanvas() {
        return new CanvasView(this);
    }

    /**
     * Active to paused
     */
    public void pauseApp() {
        if (engine != null) {
            engine.pause();
        }
    }

    /**
     * Active or paused to stopped
     * unconditional If true: no fail
     */
    public void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.reset();
        }
    }

    /**
     * Writes the in-memory cache back to its record store before the MIDlet reports itself
     * destroyed, so this is the point where cached data is persisted.
     */
    public void notifyStopped() {
        flushCache();
        notifyDestroyed();
    }

    /**
     * The same Runnable serves two roles: on the helper thread started by readUrl it fetches the
     * response code, and on any other thread it drains the engine's queued events.
     */
    public final void run() {
        if (Thread.currentThread() == networkThread) {
            int code = -1;
            try {
                // This call may block for as long as the connection takes; readUrl polls for its
                // end instead of waiting on it.
                code = networkConnection.getResponseCode();
            } catch (Throwable t) {
            } finally {
                // Clearing networkThread tells the polling loop in readUrl that the response code
                // is ready, even when reading it failed. A thread abandoned on a time-out leaves
                // the fields to the newer request that replaced it.
                synchronized (this) {
                    if (Thread.currentThread() == networkThread) {
                        responseCode = code;
                        networkConnection = null;
                        networkThread = null;
                    }
                }
            }
        } else {
            engine.drainEvents();
        }
    }

    /**
     * Repaints the area and blocks until pending paints are processed, so the frame is on screen
     * when this returns.
     */
    public void repaintNow(int x, int y, int w, int h) {
        canvas.repaint(x, y, w, h);
        canvas.serviceRepaints();
    }

    public final void displayError(final String message, final Throwable t) {
    }

    /**
     * Capability
     */
    public boolean isSupported(int capability) {
        // Listed codes report true, code 27 follows the JPEG property, and every other code is
        // answered by PlayerScriptEngine.isSoftKey.
        switch (capability) {
        case 1:
        case 2:
        case 7:
        case 23:
        case 26:
            return true;
        case 27:
            return permitJpg;
        default:
            return PlayerScriptEngine.isSoftKey(capability);
        }
    }

    public boolean getBooleanProperty(int property) {
        switch (property) {
        case 0:
            return colorDevice;
        case 1:
            return pointerEvents;
        case 3:
            return true;
        default: return false;
        }
    }

    public int getWidth() {
        return screenWidth;
    }

    public int getHeight() {
        return screenHeight;
    }

    public int getIntProperty(int property) {
        switch (property) {
        case 0:
            return screenWidth;
        case 1:
            return screenHeight;
        case 2:
            return colorBits;
        case 7:
            return functionCommands.length;
        case 100:
            // Value from the most recent readUrl; -1 if no response code was obtained.
            return responseCode;
        case 10006:
            // Reflects any cap applied by the device's TextBox once showEditor has run.
            return editBoxMaxSize;
        default: return 0;
        }
    }

    public String getStringProperty(int property) {
        switch (property) {
        case 0:
            return locale;
        case 1:
            return "png";
        case 100:
            // Build info is appended after a comma only when non-empty, so the result is the
            // platform string alone otherwise.
            if (buildInfo.length() > 0) {
                return new StringBuffer().append(platformString).append(",").append(buildInfo).toString();
            }
            return platformString;
        default: return "";
        }
    }

    public final int getFontHeight(int size, int style, int family) {
        // Size 0 means the configured default size; the same substitution is repeated at the start
        // of every font helper so they measure with the same font.
        if (size == 0) {
            size = defaultFontSize;
        }
        Font font = getFont(size, style, family);
        int baseheight = font.getHeight();
        // On platforms whose name has the vendor prefix tested in the static block, short fonts
        // with a deep descent are reported 2 pixels shorter; for example height 16 with baseline
        // 11 (descent 5) becomes 14, while height 20 stays 20.
        if (isNokia && baseheight < 19 && baseheight - font.getBaselinePosition() >= 5) {
            baseheight -= 2;
        }
        return baseheight;
    }

    public final int getFontBaseline(int size, int style, int family) {
        if (size == 0) {
            size = defaultFontSize;
        }
        return getFont(size, style, family).getBaselinePosition();
    }

    public final int getTextWidth(String s, int size, int style, int family) {
        if (size == 0) {
            size = defaultFontSize;
        }
        return getFont(size, style, family).stringWidth(s);
    }

    public final int getMultilineTextHeight(String text,
            int width, int size, int style, int family) {
        if (size == 0) {
            size = defaultFontSize;
        }
        // Laying out with unbounded height counts every wrapped line, so the result is the line
        // count times the font height from getFontHeight.
        int baseheight = getFontHeight(size, style, family);
        return layout(text, width, Integer.MAX_VALUE, size, style, family,
                baseheight, null);
    }

    public final int countFittingCharacters(String s, int width,
            int size, int style, int family) {
        if (size == 0) {
            size = defaultFontSize;
        }
        Font font = getFont(size, style, family);
        int length = s.length();
        int fitWidth = 0;
        // Adds character widths until the total exceeds the width and returns the count before
        // that; with 6-pixel characters and width 20, the fourth character brings the total to 24,
        // so 3 is returned.
        for (int i = 0; i < length; i++) {
            fitWidth += font.charWidth(s.charAt(i));
            if (fitWidth > width) {
                return i;
            }
        }
        return length;
    }

    /**
     * Wraps text into lines no wider than availableWidth, stopping when another line would exceed
     * availableHeight, and returns the height used (lines times baseheight). When lines is
     * non-null each line is appended to it. With 5-pixel characters, width 12 and "ab cd": the
     * third character overflows at 15, the space at index 2 becomes the break, "ab" is emitted,
     * the space is skipped, then "cd" fits and the result is two line heights.
     */
    public final int layout(
            final String text, final int availableWidth, final int availableHeight,
            int size, final int style, final int family,
            final int baseheight, final Vector lines) {

        if (size == 0) {
            size = defaultFontSize;
        }
        final Font font = getFont(size, style, family);
        int provisionalHeight = 0;
        int pos = 0;
        int newline = -1;
        int length = text.length();

        while (pos < length  &&  (provisionalHeight + baseheight) <= availableHeight) {
            // The next newline is searched only after pos has passed the previous one, so each
            // explicit line is scanned once for its end.
            if (newline < pos) {
                newline = text.indexOf('\n', pos);
                if (newline == -1) {
                    newline = length;
                }
            }

            int i;
            int fitWidth = 0;
            for (i = pos; i < newline; i++) {
                fitWidth += font.charWidth(text.charAt(i));
                if (fitWidth > availableWidth) {
                    break;
                }
            }
            // If not even the first character fits, layout stops and returns the height so far,
            // because no progress could be made on this line.
            if (i == pos  &&  i != newline) {
                return provisionalHeight;
            }

            if (i < newline) {
                // Backs up to the last space at or before the overflowing character; if the
                // segment has no space the line is broken mid-word at the overflow point.
                for (int wordBreak = i; wordBreak > pos; wordBreak--) {
                    if (text.charAt(wordBreak) == ' ') {
                        i = wordBreak;
                        break;
                    }
                }
            }

            if (lines != null) {
                lines.addElement(text.substring(pos, i));
            }

            pos = i;
            // A line ending at an explicit newline consumes that character, and leading spaces of
            // the next line are skipped so wrapped lines never start with a space.
            if (i == newline) {
                pos++;
            }
            while (pos < length  &&  text.charAt(pos) == ' ') {
                pos++;
            }

            provisionalHeight += baseheight;
        }

        return provisionalHeight;
    }

    /**
     * Only the system face is used, so family matters only in the default-font test; style bit 1
     * gives bold, bit 2 italic and bit 4 underline, and size codes 1 and 2 give small and large,
     * anything else medium.
     */
    public final Font getFont(int size, int style, int family) {
        if (size == 0) {
            size = defaultFontSize;
        }
        if (useUnderlining) {
            // underlining is drawn by the player itself
            style &= ~Font.STYLE_UNDERLINED;
        }
        // Because size 0 was already replaced by the default, this default-font path is taken only
        // when no default size is configured and style and family are 0.
        if (family == 0 && style == 0 && size == 0) {
            return Font.getDefaultFont();
        }
        int fontStyle = Font.STYLE_PLAIN;
        if ((style & 1) != 0) {
            fontStyle = Font.STYLE_BOLD;
        }
        if ((style & 2) != 0) {
            fontStyle |= Font.STYLE_ITALIC;
        }
        if ((style & 4) != 0) {
            fontStyle |= Font.STYLE_UNDERLINED;
        }
        int fontSize;
        if (size == 1) {
            fontSize = Font.SIZE_SMALL;
        } else if (size == 2) {
            fontSize = Font.SIZE_LARGE;
        } else {
            fontSize = Font.SIZE_MEDIUM;
        }
        return Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);
    }

    static {
        // Builds "platform,configuration,profiles", leaving out absent parts and using "j2me" when
        // the platform property is missing.
        String platform =
            System.getProperty("microedition.platform") != null ?
                System.getProperty("microedition.platform") : "j2me";
        String configuration = System.getProperty("microedition.configuration");
        if (configuration  !=  null) {
            platform += "," + configuration;
        }
        String profiles = System.getProperty("microedition.profiles");
        if (profiles  !=  null) {
            platform += "," + profiles;
        }

        platformString = platform;
        isNokia = platformString.startsWith("Nokia");
    }

    static {
        String tmpLocale = System.getProperty("microedition.locale");
        // Underscores become hyphens, so "en_US" is sent as "en-US"; "en" is used when the
        // property is absent.
        locale = tmpLocale != null ? tmpLocale.replace('_', '-') : "en";
    }

    static {
        // Registers the player key names with their key codes in ResourceTable, which keyName,
        // hasKeyName and the key-map lookups below read.
        ResourceTable.addEntry("F1", -2147483647);
        ResourceTable.addEntry("F2", -2147483646);
        ResourceTable.addEntry("FIRE", Canvas.FIRE);
        ResourceTable.addEntry("LEFT", Canvas.LEFT);
        ResourceTable.addEntry("RIGHT", Canvas.RIGHT);
        ResourceTable.addEntry("UP", Canvas.UP);
        ResourceTable.addEntry("DOWN", Canvas.DOWN);
        ResourceTable.addEntry("GAME_A", Canvas.GAME_A);
        ResourceTable.addEntry("GAME_B", Canvas.GAME_B);
        ResourceTable.addEntry("GAME_C", Canvas.GAME_C);
        ResourceTable.addEntry("GAME_D", Canvas.GAME_D);
        ResourceTable.addEntry("POUND", '#');
        ResourceTable.addEntry("STAR", '*');
        ResourceTable.addEntry("SPACE", ' ');
        ResourceTable.addEntry("BACKSPACE", -301);
        ResourceTable.addEntry("UNLOAD", -300);
    }

    public static final String keyName(int keycode) {
        return ResourceTable.keyName(keycode);
    }

    public static final boolean hasKeyName(int keycode) {
        return ResourceTable.hasKey(keycode);
    }

    public final int getPlayerKeyCount(String command) {
        return ResourceTable.countEntries(command);
    }

    public final int getNthPlayerKey(String command, int nth) {
        return ResourceTable.getCode(command, nth);
    }

    /**
     * When a command name has several codes, the last registered one is returned.
     */
    public final int getKeyMapValue(String command) {
        return ResourceTable.lastCode(command);
    }

    public static final void setGraphicsColor(Graphics g, int color) {
        g.setColor(color);
    }

    /**
     * g is valid only while paintPages runs; the drawing methods must only be called from within
     * that callback.
     */
    public final void paintFrame(Graphics _g, int x, int y, int width, int height) {
        // The requested rectangle becomes the clip before it is saved, so restoreClip returns to
        // exactly this frame area.
        _g.setClip(x, y, width, height);
        g = _g;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        engine.paintPages(this);
        g = null;
    }

    public void paint(Graphics _g) {
        try {
            // Painting holds the engine's lock, so paintPages never runs while another thread
            // holds that lock; any failure while painting is swallowed so the paint call always
            // returns.
            synchronized(engine) {
                paintFrame(_g, 0, 0, screenWidth, screenHeight);
            }
        } catch (Throwable t) { }
    }

    public final void keyDown(int keyCode) {
        engine.postKeyDown(keyCode);
    }

    public final void keyPressed(int keyCode) {
        // soft keys are delivered through commandAction; F1 with no F1 command goes to the engine
        if ((getKeyMapValue("F1") != keyCode || functionCommands[0] == null) && getKeyMapValue("F2") != keyCode) {
            engine.postKeyPress(keyCode);
        }
    }

    public final void keyUp(int keyCode) {
        engine.postKeyUp(keyCode);
    }

    public final boolean isMenuKey(int keyCode) {
        return menuKeyCode != 0 && menuKeyCode == keyCode;
    }

    public final int keyConvert(int keyCode) {
        // Non-negative codes and codes with a player key name are kept; other negative codes
        // become their game action when the canvas reports one, and stay unchanged when it reports
        // 0 or throws.
        if (keyCode >= 0 || hasKeyName(keyCode)) {
            return keyCode;
        }
        try {
            int gameAction = canvas.getGameAction(keyCode);
            if (gameAction != 0) {
                keyCode = gameAction;
            }
        } catch (Exception e) { }
        return keyCode;
    }

    public final void pointerPressed(int x, int y) {
        engine.postPointerPress(x, y);
    }

    public final void commandAction(final Command c, final Displayable current) {
        // Integer.MIN_VALUE marks a command that is none of the function or fire commands, which
        // is then ignored.
        int keycode = Integer.MIN_VALUE;
        if (c == functionCommands[0]) {
            keycode = getKeyMapValue("F1");
        } else if (c == functionCommands[1]) {
            keycode = getKeyMapValue("F2");
        } else if (c == fireCommand) {
            keycode = Canvas.FIRE;
        }
        if (keycode != Integer.MIN_VALUE) {
            // Any other displayable is taken to be the editor TextBox from showEditor; its text is
            // posted with the key code and the held key is let go.
            if (current == canvas) {
                // A fire command is delivered as a full down, press, up sequence, whereas F1 and
                // F2 post only a press.
                if (keycode == Canvas.FIRE) {
                    engine.postKeyDown(keycode);
                    engine.postKeyPress(keycode);
                    engine.postKeyUp(keycode);
                } else {
                    engine.postKeyPress(keycode);
                }
            } else {
                // The cast relies on showEditor being the only place that shows another
                // displayable with this listener.
                TextBox editor = (TextBox) current;
                engine.postEditorText(keycode, editor.getString());
                keyHeld = false;
            }
        }
    }

    /**
     * Labels must hold at least two elements; a null label removes that soft key. F1 uses its
     * configured command type with priority 2 and F2 with priority 3, and each old command is
     * removed before its replacement is added.
     */
    public void setFunctionLabels(final String[] labels) {
        for (int i = 0, len = functionCommands.length; i < len; i++) {
            final Command cOld = functionCommands[i];
            Command cNew = null;
            final String s = labels[i];
            if (s != null) {
                cNew = i == 0 ? new Command(s, f1CmdType, 2)
                              : new Command(s, f2CmdType, 3);
            }
            functionCommands[i] = cNew;
            if (cOld != null) {
                removeFunctionCommand(cOld);
            }
            if (cNew != null) {
                addFunctionCommand(cNew);
            }
        }
        engine.repaintAll();
    }

    public final void addFunctionCommand(final Command cNew) {
        canvas.addCommand(cNew);
        canvas.repaint();
    }

    public final void removeFunctionCommand(final Command cOld) {
        canvas.removeCommand(cOld);
        canvas.repaint();
    }

    public final void showEditor(final String title, String contents) {
        // Contents are cut to the current limit before the TextBox is built, so the constructor is
        // never given a string longer than its maximum size.
        if (contents != null && contents.length() > editBoxMaxSize) {
            contents = contents.substring(0, editBoxMaxSize);
        }
        TextBox editor = new TextBox(title, contents, editBoxMaxSize, TextField.ANY);
        // The TextBox may grant a smaller maximum than requested; storing it makes later editors
        // and getIntProperty(10006) use the device's limit.
        editBoxMaxSize = editor.getMaxSize();
        for (int i = 0, len = functionCommands.length; i < len; i++) {
            if (functionCommands[i] != null) {
                // BACK commands are replaced by OK commands with the same label and priority, on
                // the canvas as well as in the editor, so the function slot keeps the OK command
                // afterwards.
                if (functionCommands[i].getCommandType() == Command.BACK) {
                    removeFunctionCommand(functionCommands[i]);
                    functionCommands[i] = new Command(functionCommands[i].getLabel(), Command.OK, functionCommands[i].getPriority());
                    addFunctionCommand(functionCommands[i]);
                }
                editor.addCommand(functionCommands[i]);
            }
        }
        editor.setCommandListener(this);
        setDisplay(editor);
    }

    /**
     * Saves the canvas size before switching away so restoreCanvas can tell whether the canvas
     * changed size while hidden.
     */
    public void setDisplay(Displayable d) {
        savedWidth = canvas.getWidth();
        savedHeight = canvas.getHeight();
        display.setCurrent(d);
    }

    public final void hideEditor() {
        restoreCanvas();
    }

    public void restoreCanvas() {
        display.setCurrent(canvas);
        if (canvas.getWidth() != savedWidth || canvas.getHeight() != savedHeight) {
            resize();
        }
    }

    public void playSound(final Resource r) {
        return;
    }

    public void stopSound(final Resource r) { }

    /**
     * Keeps ASCII letters and digits, percent-encodes every other character as UTF-8 with up to
     * three bytes. For example a space becomes "%20", and U+00E9 becomes 0xC3 then 0xA9, giving
     * "%C3%A9".
     */
    public static final String urlEncode(String s) {
        final StringBuffer buf = new StringBuffer();

        for (int i = 0, len = s.length(); i < len; i++) {
            final char c = s.charAt(i);
            if ('A' <= c && c <= 'Z')
                buf.append(c);
            else if ('a' <= c && c <= 'z')
                buf.append(c);
            else if ('0' <= c && c <= '9')
                buf.append(c);
            else if (c <= '\u007f')
                appendPercentEncoded(buf, c);
            else if (c <= '\u07ff') {
                appendPercentEncoded(buf, 0xc0 | (c >> 6));
                appendPercentEncoded(buf, 0x80 | (c & 0x3f));
            } else {
                appendPercentEncoded(buf, 0xe0 | (c >> 12));
                appendPercentEncoded(buf, 0x80 | ((c >> 6) & 0x3f));
                appendPercentEncoded(buf, 0x80 | (c & 0x3f));
            }
        }

        return buf.toString();
    }

    private static void appendPercentEncoded(StringBuffer buf, int b) {
        buf.append('%');
        appendHexDigit(buf, b);
    }

    /**
     * Writes the low byte of b as two uppercase hex digits, high nibble first; 0xA9 gives "A9".
     */
    private static void appendHexDigit(StringBuffer buf, int b) {
        int i = (b & 0xf0) >> 4;
        buf.append((char) (i < 10 ? '0' + i : 'A' + i - 10));
        i = b & 0x0f;
        buf.append((char) (i < 10 ? '0' + i : 'A' + i - 10));
    }

    public byte[] readUrl(String url) throws IOException {

        // The device query is always appended, with '?' or '&' depending on whether the URL
        // already has a query; "a.bin" becomes "a.bin?x-devcap=...".
        url = url.indexOf('?') == -1 ? url + '?' : url + '&';
        url += localeQuery;
        if (url.indexOf(":") == -1) {
            // Resolve a relative url against the MIDlet jar url
            String property = getAppStringProperty("UJinn-X-MIDlet-Jar-URL", "");
            if (property.indexOf(":") != -1) {
                // Finds the last '/' in the jar URL; for a jar at a path ending in "/dir/app.jar",
                // "x" and "/x" both resolve to the same "/dir/x" address on that host.
                int idxSlash = -1;
                int idx = property.indexOf("/");
                while (idx != -1) {
                    idxSlash = idx;
                    idx = property.indexOf("/", idx + 1);
                }
                if (idxSlash != -1) {
                    // the jar url's slash is kept unless the relative url starts with its own
                    url = property.substring(0, url.startsWith("/") ? idxSlash : idxSlash + 1) + url;
                }
            }
        }

        String errorType = null;
        InputConnection con = null;
        try {
            con = (InputConnection) Connector.open(url, Connector.READ, true);
            if (con instanceof HttpConnection) {
                HttpConnection httpCon = (HttpConnection) con;
                if (networkTimeoutSec > 0) {
                    synchronized (this) {
                        // A busy helper thread makes the request fail unless discarding is
                        // enabled; a timed-out thread stays in networkThread until its call
                        // returns, so with discarding off, later requests fail until then.
                        if (networkThread == null || discardNetworkThread) {
                            networkThread = new Thread(this);
                        } else {
                            throw new IOException("network thread busy");
                        }
                        networkConnection = httpCon;
                        responseCode = -1;
                    }

                    // Timeout used
                    int loopcnt = 0;
                    int t = networkTimeoutSec * 1000;
                    networkThread.start();
                    // Polls every 500 ms and counts milliseconds: a 60-second time-out allows up
                    // to 120 sleeps, so the actual wait is rounded up to a multiple of 500 ms.
                    while (loopcnt < t && networkThread != null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) { }
                        loopcnt += 500;
                    }
                    // Still non-null means the helper has not reported; the connection is closed
                    // by the finally block below, which may unblock the helper.
                    if (networkThread != null) {
                        // timeout
                        throw new IOException("network thread timeout");
                    }
                } else {
                    responseCode = httpCon.getResponseCode();
                }
                if (responseCode == HttpConnection.HTTP_OK) {
                    if (con instanceof ContentConnection) {
                        ContentConnection contentCon = (ContentConnection) con;
                        int contentLen = (int) contentCon.getLength();
                        InputStream is = con.openInputStream();
                        if (is == null) {
                            errorType = "InputStream err";
                        } else {
                            try {
                                // A known length is read in one readFully call; an unknown length
                                // (-1) or zero falls back to reading until the end of the stream.
                                if (contentLen > 0) {
                                    byte[] body = new byte[contentLen];
                                    new DataInputStream(is).readFully(body);
                                    return body;
                                }
                                return PlayerScriptEngine.readAll(is);
                            } finally {
                                if (is != null) {
                                    is.close();
                                }
                            }
                        }
                    } else {
                        errorType = "conn err";
                    }
                } else {
                    errorType = "ResponseCode not OK";
                }
            } else {
                errorType = "conn err";
            }
        } finally {
            if (con != null) {
                con.close();
            }
        }

        // Reached only when no body was returned; the message names which check failed.
        throw new IOException(errorType);
    }

    /**
     * Returns an Image for PNG data, and for JPEG data only when JPEG is permitted; any other
     * content yields null.
     */
    public Object decodeContent(String contentType, byte[] b) throws Exception {

        if (PlayerScriptEngine.isPng(b) ||
            (permitJpg && PlayerScriptEngine.isJpeg(b))) {
            return Image.createImage(b, 0, b.length);
        }

        return null;
    }

    /**
     * Only image resources trigger a repaint; the return value reports whether one happened.
     */
    public boolean handleResource(final Resource res) throws Exception {
        boolean refresh = false;
        Object o = res.getData();
        if (o instanceof Image) {
            refresh = true;
        }
        if (refresh) {
            engine.repaintAll();
        }
        return refresh;
    }

    public void browseTo(String url) { }

    public void phoneTo(String number) { }

    /**
     * Returns true only the first time it runs, and only if loading deleted at least one cache
     * store. readStore and writeStore therefore retry at most once after a full record store
     * before rethrowing.
     */
    private boolean evictCacheOnFull() throws RecordStoreException {
        synchronized(cacheTable) {
            return initCache();
        }
    }

    /**
     * The stored cache is read once into memory and every "_Cache" store is then deleted, so the
     * persisted copy exists only between flushCache and the next load.
     */
    private boolean initCache() throws RecordStoreException {
        if (!cacheLoaded) {
            cacheLoaded = true;
            readCacheStore();
            return deleteCacheStores();
        }
        return false;
    }

    private void flushCache() {
        synchronized(cacheTable) {
            if (cacheLoaded) {
                writeCacheStore();
                clearCache();
                cacheLoaded = false;
            }
        }
    }

    /**
     * Record 1 is the index: the marker int, the entry count, the locked count, then one UTF key
     * per entry. The entry for key i is record i + 2. A wrong marker leaves the cache empty.
     */
    private void readCacheStore() {
        try {
            final RecordStore store = RecordStore.openRecordStore("_Cache", false);

            try {
                final DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(1)));
                if (in.readInt() != 0x534C7634 /* "SLv4" */) {
                    return;
                }

                short entries = in.readShort(); // number of cached entries
                lockedCount = in.readShort(); // number of initially locked cache entries

                for (int i = 0; i < entries; i++) {
                    final String url = in.readUTF();
                    final byte[] data = store.getRecord(i + 2);
                    cacheKeys.addElement(url);
                    cacheTable.put(url, data);
                    cacheUsedBytes += data.length;
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        } catch (Throwable t) {
            clearCache();
        }
    }

    private void writeCacheStore() {
        int entries = cacheKeys.size();
        // An empty cache writes nothing, and since loading deleted the stores, no stored cache
        // remains.
        if (entries == 0) {
            return;
        }

        try {
            // Recreating the store makes its record ids start at 1, which the index layout read by
            // readCacheStore depends on.
            deleteStore("_Cache");
            final RecordStore store = RecordStore.openRecordStore("_Cache", true);

            try {
                final byte[] ixRecord = serializeCacheIndex();
                // A provisional index reserves record 1 before the data records; it is overwritten
                // below with the list of entries actually written.
                store.addRecord(ixRecord, 0, ixRecord.length);

                for (int i = 0; i < entries; i++) {
                    final String url = (String) cacheKeys.elementAt(i);
                    final byte[] data = (byte[]) cacheTable.get(url);

                    // keep 2048 bytes of headroom in the record store; an entry left out leaves
                    // the index too, so every later entry keeps the record id of its key
                    if (data.length > store.getSizeAvailable() - 2048) {
                        if (i < lockedCount) {
                            --lockedCount;
                        }
                        cacheKeys.removeElementAt(i--);
                        entries--;
                        continue;
                    }

                    store.addRecord(data, 0, data.length);
                }
                final byte[] keptIndex = serializeCacheIndex();
                store.setRecord(1, keptIndex, 0, keptIndex.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {
        } catch (Throwable t) { }
    }

    private byte[] serializeCacheIndex() throws IOException {
        final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytesOut);
        out.writeInt(0x534C7634 /* "SLv4" */);
        int len = cacheKeys.size();
        out.writeShort(len);
        out.writeShort(lockedCount);
        for (int i = 0; i < len; i++) {
            out.writeUTF((String) cacheKeys.elementAt(i));
        }
        return bytesOut.toByteArray();
    }

    /**
     * Resets the table, key list, byte count and locked count together so they never disagree.
     */
    private void clearCache() {
        cacheTable.clear();
        cacheKeys.removeAllElements();
        cacheUsedBytes = 0;
        lockedCount = 0;
    }

    /**
     * Deletes every record store whose name starts with "_Cache" and reports whether any existed.
     */
    private static boolean deleteCacheStores() throws RecordStoreException {
        boolean deletedAny = false;
        final String[] rsNames = RecordStore.listRecordStores();

        if (rsNames != null) {
            for (int i = 0, len = rsNames.length; i < len; i++) {
                if (rsNames[i].startsWith("_Cache")) {
                    deletedAny |= deleteStore(rsNames[i]);
                }
            }
        }

        return deletedAny;
    }

    public final byte[] spGet(String key) throws RecordStoreException {
        byte[] data;
        synchronized(cacheTable) {
            initCache();

            data = (byte[]) cacheTable.get(key);

            if (data != null) {
                // if entry is found, move it to the top of the unlocked region
                int ix = cacheKeys.indexOf(key);
                int locked = lockedCount;
                // An entry in the locked region keeps its place; an unlocked hit moves to index
                // lockedCount, the most recently used position, which makes eviction in spPut
                // least-recently-used among unlocked entries.
                if (ix > locked) {
                    cacheKeys.removeElementAt(ix);
                    cacheKeys.insertElementAt(key, locked);
                }
            }
        }
        return data;
    }

    public final boolean spPut(String key, byte[] data) throws RecordStoreException {
        // Data larger than the whole cache is refused before any entry is evicted.
        if (data.length > cacheMaxSize) {
            // can't cache object that doesn't fit into cache anyway
            return false;
        }

        synchronized(cacheTable) {
            // The stored cache is loaded first, and a key put again gives up its old entry, so
            // no key stands twice in the list.
            initCache();
            if (cacheTable.containsKey(key)) {
                spRemove(key);
            }
            // dynamically cached objects are always inserted right above locked
            // region
            int locked = lockedCount;

            // try to add entry without clearing any of the locked items
            int evictBytes = cacheUsedBytes + data.length - cacheMaxSize;
            int n = cacheKeys.size();
            // Evicts from the end of the list but never below lockedCount. For example with a
            // 5120-byte cache holding 4000 bytes, a 2000-byte put must free 880 bytes, so trailing
            // unlocked entries go until that is covered.
            while (evictBytes > 0 && --n >= locked) {
                Object k = cacheKeys.elementAt(n);
                cacheKeys.removeElementAt(n);
                int ksize = ((byte[]) cacheTable.remove(k)).length;
                cacheUsedBytes -= ksize;
                evictBytes -= ksize;
            }

            // if still doesn't fit, give up trying to add the entry
            if (evictBytes > 0) {
                return false;
            }

            cacheTable.put(key, data);
            cacheKeys.insertElementAt(key, locked);
            cacheUsedBytes += data.length;
        }
        return true;
    }

    public final void spRemove(String key) throws RecordStoreException {
        synchronized(cacheTable) {
            if ("/*".equals(key)) {
                cacheLoaded = true;
                clearCache();
                deleteCacheStores();
            } else {
                initCache();
                byte[] data = (byte[]) cacheTable.remove(key);
                if (data != null) {
                    int ix = cacheKeys.indexOf(key);
                    // An entry removed from the locked region shrinks that region so the entries
                    // after it keep their locked or unlocked state.
                    if (ix >= 0 && ix < lockedCount) {
                        --lockedCount; // entry being removed is in locked region
                    }
                    cacheKeys.removeElement(key);
                    cacheUsedBytes -= data.length;
                }
            }
        }
    }

    public final int spGetAvailableSpace() {
        return cacheMaxSize - cacheUsedBytes;
    }

    public final boolean spLock(String key) {
        int ix = 0;
        synchronized(cacheTable) {
            if ("/*".equals(key)) {
                lockedCount = cacheKeys.size();
            } else {
                ix = cacheKeys.indexOf(key);
                if (ix >= lockedCount) {
                    cacheKeys.removeElementAt(ix);
                    cacheKeys.insertElementAt(key, 0);  // move into the locked region
                    lockedCount++;
                }
            }
        }

        return (ix >= 0);
    }

    public final void spUnlock(String key) {
        synchronized(cacheTable) {
            if ("/*".equals(key)) {
                lockedCount = 0;
            } else {
                int ix = cacheKeys.indexOf(key);
                // An unlocked key, or one not present, is left alone; a locked key becomes the
                // first unlocked entry.
                if (ix >= 0 && ix < lockedCount) {
                    cacheKeys.removeElementAt(ix);
                    --lockedCount;
                    cacheKeys.insertElementAt(key, lockedCount); // insert at the top
                                                            // of the unlocked region
                }
            }
        }
    }

    public String spDump() {
        final StringBuffer res = new StringBuffer();
        res.append("inuse: ").append(cacheUsedBytes).append(" ");
        res.append("avail: ").append(cacheMaxSize - cacheUsedBytes).append(" ");
        res.append("entries: ").append(cacheKeys.size()).append("\n");
        for (int i = 0; i < cacheKeys.size(); i++) {
            res.append("  ").append(cacheKeys.elementAt(i)).append("\n");
            // The marker follows the last locked entry, so nothing is printed when lockedCount is
            // 0.
            if (i == lockedCount - 1) {
                res.append("^^^^ locked ^^^^^\n");
            }
        }
        return res.toString();
    }

    private byte[] readStore(String storeName) throws RecordStoreException {
        // Retries after a full record store only while evictCacheOnFull frees space, which happens
        // at most once.
        while (true) {
            try {
                final RecordStore store = RecordStore.openRecordStore(storeName, false);

                try {
                    return store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
            } catch (RecordStoreFullException e) {
                if (!evictCacheOnFull()) {
                    throw e;
                }
            }
        }
    }

    private void writeStore(String storeName, byte[] data) throws RecordStoreException {
        // Any previous store of that name is removed so the data ends up as the only record, with
        // id 1, which readStore reads.
        deleteStore(storeName);

        boolean done = false;
        while (!done) {
            try {
                final RecordStore store = RecordStore.openRecordStore(storeName, true);

                try {
                    store.addRecord(data, 0, data.length);
                    done = true;
                } finally {
                    store.closeRecordStore();
                    // A store left empty by a failed add is deleted so a later bagLoad does not
                    // find a store without record 1.
                    if (!done) {
                        RecordStore.deleteRecordStore(storeName);
                    }
                }
            } catch (RecordStoreFullException e) {
                if (!evictCacheOnFull()) {
                    throw e;
                }
            }
        }
    }

    private static boolean deleteStore(String storeName) throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (RecordStoreNotFoundException e) {
            return false;
        }
    }

    public final byte[] bagLoad(String storeName) throws RecordStoreException {
        try {
            // The not-found case must be caught first because it is a subclass of
            // RecordStoreException; any other store failure deletes the store before rethrowing.
            return readStore(storeName);
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            bagRemove(storeName);
            throw e;
        }
    }

    public final void bagStore(String storeName, byte[] data)
            throws RecordStoreException {
        writeStore(storeName, data);
    }

    public final void bagRemove(String storeName) throws RecordStoreException {
        deleteStore(storeName);
    }
    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    /**
     * Reports every rectangle as intersecting.
     */
    public boolean intersects(int x, int y, int w, int h) {
        return true;
    }

    public void line(final int x1, final int y1,final int x2,final int y2, final int color){
        // The top byte of color acts as alpha: 0 draws nothing, 0xFF draws opaque, and any other
        // value goes through drawline_with_alpha.
        int color_alpha = color & 0xFF000000;
        if(color_alpha != 0)
        {
            // extract the mask information
            if(color_alpha == 0xFF000000)
            {
                // no alpha
                setGraphicsColor(g, color);
                g.drawLine(x1, y1, x2, y2);
            }
            else
            {
                drawline_with_alpha(x1, y1, x2, y2, color);
            }
        }
    }
    // Draws a line with a translucent color
    public void drawline_with_alpha(int x1, int y1,int x2,int y2, int color){
        // Graphics.setColor ignores the top byte, so the line is drawn in the plain RGB colour.
        setGraphicsColor(g, color);
        g.drawLine(x1, y1, x2, y2);
    }
    public void drawbox_with_alpha(final int x1, final int y1,final int width,final int height, int color, int bgcolor){
        // Fill and outline are each drawn only when their alpha byte is non-zero. drawRect spans
        // width+1 pixels, so width-1 makes the outline cover the same pixels as the fill; width 10
        // gives 10 columns for both.
        if((bgcolor&0xFF000000) != 0)
        {
            setGraphicsColor(g, bgcolor);
            g.fillRect(x1,y1,width,height);
        }
        if((color&0xFF000000) != 0)
        {
            setGraphicsColor(g, color);
            g.drawRect(x1, y1, width-1, height-1);
        }
    }

    public void oval(int x, int y, int width, int height, int color, int bgcolor){
        int w = width;
        int h = height;
        int color_alpha = color & 0xFF000000;
        boolean hasColor = (color_alpha != 0);
        // With an outline, both fill and outline shrink by one pixel so the outline's extra pixel
        // stays within width by height.
        if(hasColor)
        {
            w -= 1;
            h -= 1;
        }
        int bgcolor_alpha = bgcolor & 0xFF000000;
        if(bgcolor_alpha != 0)
        {
            setGraphicsColor(g, bgcolor);
            g.fillArc(x, y, w, h, 0, 360);
        }
        if(hasColor)
        {
            setGraphicsColor(g, color);
            g.drawArc(x, y, w, h, 0, 360);
        }
    }

    public boolean ovalIsSupported() {
        return isSupported(1);
    }

    public void polygon(int[] px, int[] py,final int color, final int bgcolor) {
        int color_alpha = color & 0xFF000000;
        if(color_alpha != 0)
        {
            setGraphicsColor(g, color);
            int len = px.length;
            // One point draws a single pixel as a zero-length line, two or more draw the
            // connecting segments, and more than two also close the shape back to the first point.
            if(len == 1)
            {
            if(color_alpha == 0xFF000000)
            {
                g.drawLine(px[0], py[0], px[0], py[0]);
            }else{
                drawline_with_alpha(px[0],py[0], px[0], py[0], color);
            }
            }
            else
            {
                for (int i = 1; i < len; i++) {
                    if(color_alpha == 0xFF000000)
                    {
                    g.drawLine(px[i - 1], py[i - 1], px[i], py[i]);
                    }else{
                        drawline_with_alpha(px[i - 1],py[i - 1],px[i], py[i], color);
                    }
                }
                if(len > 2)
                {
                    if(color_alpha == 0xFF000000)
                    {
                        g.drawLine(px[len - 1], py[len - 1], px[0], py[0]);
                    }else{
                        drawline_with_alpha(px[len - 1], py[len - 1],px[0], py[0],color);
                    }
                }
            }
        }
    }
    public boolean filledPolygonIsSupported() {
        return isSupported(0);
    }

    /**
     * Like polygon without the closing segment; an empty array draws nothing.
     */
    public void polyline(int[] px, int[] py,final int color) {
        int color_alpha = color & 0xFF000000;
        if(color_alpha != 0)
        {
            setGraphicsColor(g, color);
            int len = px.length;
            if(len == 1)
            {
                if(color_alpha == 0xFF000000)
                {
                    g.drawLine(px[0], py[0], px[0], py[0]);
                }else{
                    drawline_with_alpha(px[0],py[0], px[0], py[0], color);
                }
            }
            else
            {
                for (int i = 1; i < len; i++) {
                    if(color_alpha == 0xFF000000)
                    {
                        g.drawLine(px[i - 1], py[i - 1], px[i], py[i]);
                    }else{
                        drawline_with_alpha(px[i - 1],py[i - 1],px[i], py[i], color);
                    }
                }

            }
        }
    }

    // opaque colors are drawn directly, translucent ones through drawbox_with_alpha
    public void rectangle(final int x, final int y,final int width,final int height, final int color, final int bgcolor) {

        int color_alpha = color & 0xFF000000;
        int bgcolor_alpha = bgcolor & 0xFF000000;

        // Both alpha bytes must be 0xFF for the direct path; any mix falls through to
        // drawbox_with_alpha, which draws each part whose alpha is non-zero.
        if(bgcolor_alpha == 0xFF000000 && color_alpha == 0xFF000000)
        {
            if(bgcolor_alpha != 0)
            {
                setGraphicsColor(g, bgcolor);
                g.fillRect(x,y,width,height);
            }
            if(color_alpha != 0)
            {
                setGraphicsColor(g, color);
                g.drawRect(x, y, width-1, height-1);
            }
            return;
        }
        else
        {
            // Both alpha bytes zero means fully transparent.
            if(color_alpha == 0 && bgcolor_alpha == 0)
            {
                // it is completely invisible, no need to draw
                return;
            }

            drawbox_with_alpha(x, y, width, height, color, bgcolor);
            return;
        }
    }

    public void roundRectangle(final int x, final int y,
                               final int width, final int height,
                               final int arcWidth, final int arcHeight,
                               final int color, final int bgcolor){
        // Arc sizes are not used; a plain rectangle is drawn.
        rectangle(x, y, width, height, color, bgcolor);
    }
    public boolean roundRectangleIsSupported() {
        return isSupported(41);
    }

    public void text(final String s,
                     int size,
                     final int style,
                     final int family,
                     final int x,
                     final int y,
                     final int color, int mode) {
        if(size == 0){
            size = defaultFontSize;
        }
        int alpha = color & 0xFF000000;
        if(alpha!=0){
            final Font font = getFont(size, style, family);
            g.setFont(font);
            setGraphicsColor(g, color);
            g.drawString(s,x,y,Graphics.LEFT | Graphics.TOP);
        // When the style asks for underline but the font has none, as happens when getFont strips
        // it, the underline is drawn by hand at the baseline, kept at least one pixel above the
        // font height from getFontHeight.
        if ((style&Font.STYLE_UNDERLINED) != 0 && !font.isUnderlined() ) {
            final int len = font.stringWidth(s);
            if (len > 0) {
                int bh = font.getBaselinePosition();
                int fh = getFontHeight(size, style, family);
                if (bh >= fh) {
                    bh = fh - 1;
                }
                if(alpha == 0xFF000000){
                    g.drawLine(x, y + bh, x + len - 1, y + bh);
                }else{
                    drawline_with_alpha(x, y + bh, x + len - 1, y + bh, color);
                }
            }
        }
        }
    }
    public void wrappedText(final String s,
                            final int width, int size,
                            final int style, final int family,
                            final int x, final int y,
                            final int color, int mode) {
        if (size == 0) {
            size = defaultFontSize;
        }
        int alpha = color & 0xFF000000;
        if(alpha!=0){
            final Font font = getFont(size, style, family);
            g.setFont(font);
            setGraphicsColor(g, color);
            int ycopy = y;
            final int baseheight = getFontHeight(size, style, family);
            final Vector lines = new Vector();
            // Uses the same layout and font height as getMultilineTextHeight, so the drawn lines
            // match the measured height.
            layout(s, width, Integer.MAX_VALUE, size, style, family, baseheight, lines);
            final boolean underline = (style&Font.STYLE_UNDERLINED) != 0 && !font.isUnderlined();
            // The underline row is the baseline, capped at one pixel above the line height so it
            // never reaches the next line.
            final int baseline = Math.min(baseheight - 1, font.getBaselinePosition());
            for (int i = 0, len = lines.size(); i < len; i++) {
                final String line = (String)lines.elementAt(i);

                g.drawString(line,x,ycopy,Graphics.LEFT | Graphics.TOP);
        if (underline) {
            final int offset = font.stringWidth(line);
            if (offset > 0) {
                if(alpha == 0xFF000000){
                    g.drawLine(x, ycopy + baseline, x + offset - 1, ycopy + baseline);
                }else{
                        drawline_with_alpha(x,ycopy+baseline,x+offset-1,ycopy+baseline, color);
                    }
            }
        }
        ycopy += baseheight;
        }
        }
    }

    public void image(final Resource res, int srcX, int srcY,int srcWidth, int srcHeight, int x, int y, int width, int height, int mode, boolean tile) {

        final Image img = (Image) res.getData();
        if (img == null) {
            return;
        }

        final int clipL = g.getClipX(); // clipX
        final int clipT = g.getClipY(); // clipY
        final int clipW = g.getClipWidth(); // clipWidth
        final int clipH = g.getClipHeight(); // clipHeight
        // A target box wholly outside the current clip is skipped without drawing.
        if (x >= clipL + clipW  ||
            x + width <= clipL  ||
            y >= clipT + clipH  ||
            y + height <= clipT) {
            return;
        }
        final int imgW = img.getWidth();
        final int imgH = img.getHeight();
        // The clip is narrowed only when a source offset is used or the image is larger than the
        // box; otherwise the image is drawn unclipped.
        final boolean clip = (srcX != 0  ||  srcY != 0  ||
                              imgW > width  ||  imgH > height);
        if (clip) {
            g.clipRect(x, y, width, height);
        }
        // srcX and srcY shift the image up and left so that part of it falls inside the clipped
        // box.
        g.drawImage(img, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
        if (clip) {
            // Restores the clip saved before narrowing, not the frame clip, so a clip reduced by
            // the caller survives.
            g.setClip(clipL, clipT, clipW, clipH);
        }
    }

    public boolean imageScalingIsSupported() {
        return isSupported(42);
    }

    public boolean imageAlphaIsSupported() {
        return isSupported(40);
    }

    /**
     * clipRect intersects with the current clip, so successive calls only narrow it until
     * restoreClip.
     */
    public void reduceClip(int l, int t, int width, int height){
        g.clipRect(l, t, width, height);
    }
    public void restoreClip(){
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns x, y, width and height of the current clip as an int[4], the form setClip expects.
     */
    public static Object getClip(PlayerApp self) {
        int[] clip = new int[4];
        clip[0] = self.g.getClipX();
        clip[1] = self.g.getClipY();
        clip[2] = self.g.getClipWidth();
        clip[3] = self.g.getClipHeight();
        return clip;
    }

    /**
     * Besides setting the clip, it replaces the saved frame clip, so later restoreClip calls
     * return to this clip.
     */
    public static void setClip(PlayerApp self, Object clip) {
        int[] cl = (int[])clip;
        self.clipX = cl[0];
        self.clipY = cl[1];
        self.clipWidth = cl[2];
        self.clipHeight = cl[3];
        self.g.setClip(cl[0], cl[1], cl[2], cl[3]);
    }

    public static Command[] getFunctionCommands(PlayerApp self) {
        return self.functionCommands;
    }

    public static Command getFireCommand(PlayerApp self) {
        return self.fireCommand;
    }

    /**
     * Rebuilds and shows a new canvas through setupCanvas, which also recreates the fire command
     * and recomputes the screen size.
     */
    public static void initCanvasFor(PlayerApp self) {
        self.setupCanvas();
    }
}
