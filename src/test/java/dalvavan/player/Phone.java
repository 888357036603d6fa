/*
 * Test harness that serves pages from an in-memory map over a local HttpServer, writes a JAD for
 * each run and starts MicroEmulator's Headless launcher on a daemon thread. Tests fill files
 * first, then call start, or restart, which reuses the record stores. They read the screen through
 * screen, count, shows and pixel, which repaint the current Displayable into an offscreen Image,
 * and send input through key and press. Every wait goes through waitFor, which polls every 20 ms
 * and fails with AssertionError on timeout.
 */
package dalvavan.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import com.sun.net.httpserver.HttpServer;

import dalvavan.player.midp.PlayerApp;

/** Runs a MIDlet in MicroEmulator, headless, against pages served from 127.0.0.1. */
public final class Phone {
    /**
     * Maps request path to response body. Tests may add entries while the MIDlet runs, and a path
     * with no entry answers 404.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Holds each request's URI with its query string, in arrival order; asked and the start tests
     * parse it.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final HttpServer server;
    public final String base;
    public PlayerApp app;

    public Phone() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the actual one below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            // Any path containing "slow" stalls 5 s before answering, so a fetch can be held in
            // flight.
            if (ex.getRequestURI().getPath().contains("slow")) {
                try { Thread.sleep(5000); } catch (InterruptedException e) { }
            }
            byte[] body = files.get(ex.getRequestURI().getPath());
            // A length of -1 sends no body, which is what the 404 case needs.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
            ex.close();
        });
        // A cached pool serves requests in parallel, so a stalled "slow" request does not hold up
        // the others.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the MIDlet class with these JAD lines ("Key: value") and waits until it runs. */
    public PlayerApp start(String midlet, String... jad) throws Exception {
        File f = File.createTempFile("player", ".jad");
        f.deleteOnExit();
        try (FileOutputStream o = new FileOutputStream(f)) {
            // The MIDlet-1 entry names the class to run. Each extra string follows on its own
            // line, so "UJinn-Url: ..." becomes a JAD property.
            o.write(("MIDlet-Name: Player\nMIDlet-Vendor: DalvaVan\nMIDlet-Version: 1.0\nMIDlet-1: Player,," + midlet + "\n"
                    + String.join("\n", jad) + "\n").getBytes("UTF-8"));
        }
        // Headless.main does not return while the emulator runs, so it gets its own daemon thread,
        // which cannot keep the JVM alive.
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--usesystemclassloader", midlet, "--propertiesjad", f.getPath()}));
        t.setDaemon(true);
        t.start();
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof PlayerApp);
        app = (PlayerApp) org.microemu.MIDletBridge.getCurrentMIDlet();
        // Returning only once a Displayable is current lets callers paint or press keys straight
        // away.
        waitFor(() -> app.display.getCurrent() != null);
        return app;
    }

    /** Ends the run as the phone does (destroyApp), then starts the MIDlet again on the same record stores. */
    public PlayerApp restart() throws Exception {
        PlayerApp old = app;
        // The old instance must be destroyed and the Launcher current before initMIDlet can start
        // a new one. The emulator is reached through the Launcher's private common field.
        old.destroyApp(true);
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
        java.lang.reflect.Field common = org.microemu.app.launcher.Launcher.class.getDeclaredField("common");
        common.setAccessible(true);
        org.microemu.app.CommonInterface emulator =
                (org.microemu.app.CommonInterface) common.get(org.microemu.MIDletBridge.getCurrentMIDlet());
        new Thread(() -> emulator.initMIDlet(true)).start();
        // Comparing with old keeps the destroyed instance, which is also a PlayerApp, from being
        // taken as the new one.
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof PlayerApp
                && org.microemu.MIDletBridge.getCurrentMIDlet() != old);
        app = (PlayerApp) org.microemu.MIDletBridge.getCurrentMIDlet();
        waitFor(() -> app.display.getCurrent() != null);
        return app;
    }

    /** How many requests asked for the path. */
    public long asked(String path) {
        // Only requests with a query count: "/p?x=1" matches path "/p", while a bare "/p" or
        // "/page?x=1" does not.
        return requests.stream().filter(r -> r.startsWith(path + "?")).count();
    }

    public static void waitFor(BooleanSupplier ok) {
        waitFor(ok, 10000);
    }

    public static void waitFor(BooleanSupplier ok, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Paints the current screen and answers its pixels (RGB, row by row). */
    public int[] screen() {
        Displayable d = app.display.getCurrent();
        int w = d.getWidth(), h = d.getHeight();
        Image img = Image.createImage(w, h);
        // paint is called directly with the image's Graphics, so the pixels reflect the current
        // state, not what the emulator last drew.
        call(d, "paint", javax.microedition.lcdui.Graphics.class, img.getGraphics());
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    /** How many pixels in the box are of the colour (RGB). */
    public int count(int x, int y, int w, int h, int rgb) {
        int[] px = screen();
        int sw = app.display.getCurrent().getWidth(), n = 0;
        // Alpha is masked off before comparing. The box must lie inside the screen, or the index
        // goes out of range.
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) if ((px[j * sw + i] & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /** Whether dark text stands in the 30x15 box at x, y. */
    public boolean shows(int x, int y) {
        int[] px = screen();
        int sw = app.display.getCurrent().getWidth();
        // A pixel counts as dark when its RGB value is below 0x404040, which mostly depends on
        // red: 0x3FFFFF passes, 0x400000 does not.
        for (int j = y; j < y + 15; j++) for (int i = x; i < x + 30; i++) if ((px[j * sw + i] & 0xFFFFFF) < 0x404040) return true;
        return false;
    }

    /** Waits until the text at x, y shows (or, with false, is gone). */
    public void await(int x, int y, boolean shown) {
        waitFor(() -> shows(x, y) == shown);
    }

    public int pixel(int x, int y) {
        return screen()[y * app.display.getCurrent().getWidth() + x] & 0xFFFFFF;
    }

    /** Presses and releases the device key of a game action, as the user does. */
    public void press(int gameAction) {
        Canvas c = (Canvas) app.display.getCurrent();
        // getKeyCode maps the game action to this device's key code, which key then sends.
        int code = c.getKeyCode(gameAction);
        key(code);
    }

    public void key(int code) {
        Displayable c = app.display.getCurrent();
        // Sends pressed, then released, on the calling thread rather than the emulator's event
        // thread.
        call(c, "keyPressed", int.class, code);
        call(c, "keyReleased", int.class, code);
    }

    /** Calls a method of the canvas as the phone does, protected ones included. */
    public static Object call(Object target, String name, Class<?> type, Object arg) {
        try {
            // Walks up the class chain because paint and the key handlers may be declared,
            // protected, in a superclass. The first declared method with that single parameter
            // type wins, and any failure is rethrown unchecked.
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    java.lang.reflect.Method m = c.getDeclaredMethod(name, type);
                    m.setAccessible(true);
                    return m.invoke(target, arg);
                } catch (NoSuchMethodException e) { }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public void stop() {
        server.stop(0);
    }
}
