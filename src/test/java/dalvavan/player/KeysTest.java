/*
 * One frame holds three items: "Five", which answers key 5 and also has traits 12 and 13 with no
 * names; "Fire", which answers FIRE; and a rectangle whose key-0 trait has no names. Their
 * handlers write 1, 2 or 3 into k, or true into down or up, and each value has a frame drawn at
 * its own spot. The test sends key 5, calls the fire command directly, then taps outside and
 * inside the rectangle.
 */
package dalvavan.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import dalvavan.player.midp.PlayerApp;

/** Key names in traits, press and release events, the FIRE command and pointer hits. */
public class KeysTest {
    @Test
    public void keysAndPointerReachTheirItems() throws Exception {
        PageBuilder p = new PageBuilder();
        PageBuilder.Code c = p.code;
        int bg = p.frameVar(0), k = p.frameVar(0), down = p.frameVar(2), up = p.frameVar(2);
        int tap = c.at();
        // The rectangle spans x 100 to 140 and y 5 to 25, so the tap at (120,15) is inside it and
        // the one at (170,60) is outside.
        c.i(100).i(5).i(40).i(20).i(0xFF000000).i(-1).ret();
        int pressed = c.at();
        c.t().set(down, 2).ret();
        int released = c.at();
        c.t().set(up, 2).ret();
        p.frame(bg, 0, null, p.box(0, 0, 1000, 1000, -1, -1), p.line("Five", 5, 5, p.on(0, p.show(k, 1), "5"), p.on(12, pressed), p.on(13, released)),
                p.line("Fire", 5, 25, p.on(0, p.show(k, 2), "FIRE")),
                new PageBuilder.Term(2, 0x3f, tap, new int[][] {p.on(0, p.show(k, 3))}));
        p.frame(k, 1, null, p.line("ok", 5, 100));
        p.frame(k, 2, null, p.line("ok", 45, 100));
        p.frame(k, 3, null, p.line("ok", 85, 100));
        p.frame(down, true, null, p.line("P", 5, 130));
        p.frame(up, true, null, p.line("R", 45, 130));
        p.entry = c.at();
        c.i(0).set(bg, 0).i(0).set(k, 0).ret();
        Phone phone = new Phone();
        phone.files.put("/p", p.build());
        PlayerApp app = phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/p",
                "UJinn-X-FireCmdType: 4");
        phone.await(5, 5, true);
        phone.key('5');
        phone.await(5, 100, true);
        // The single key 5 must also run traits 12 and 13, so both P and R appear.
        phone.await(5, 130, true);
        phone.await(45, 130, true);
        Canvas canvas = (Canvas) app.display.getCurrent();
        // Runs the FIRE command straight through commandAction, with the command the app holds.
        app.commandAction(PlayerApp.getFireCommand(app), canvas);
        phone.await(45, 100, true);
        // k now holds 2, so the frame for 1 is gone.
        assertFalse(phone.shows(5, 100));
        unnamed.GameCanvasView view = (unnamed.GameCanvasView) canvas;
        view.pointerPressed(170, 60);
        Thread.sleep(300);
        // The tap outside the rectangle must leave k alone.
        assertFalse(phone.shows(85, 100));
        view.pointerPressed(120, 15);
        phone.await(85, 100, true);
    }
}
