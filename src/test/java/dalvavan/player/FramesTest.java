/*
 * Declares an int, a string and a boolean frame variable besides the background, and starts them
 * at 0, "x" and false. FIRE runs one handler that writes 1, "y" and true. Frame 1 of a has enter
 * code: its delay code answers 800, after which its handler writes 2 into a, so A1 gives way to
 * A2.
 */
package dalvavan.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Writing a frame variable shows the frame of that int, string or boolean anchor; delays wait. */
public class FramesTest {
    @Test
    public void anchorsSwitchFramesAndDelaysWait() throws Exception {
        PageBuilder p = new PageBuilder();
        PageBuilder.Code c = p.code;
        int bg = p.frameVar(0), a = p.frameVar(0), b = p.frameVar(1), f = p.frameVar(2);
        int all = c.at();
        c.i(1).set(a, 0);
        p.str("y");
        c.set(b, 1).t().set(f, 2).ret();
        p.frame(bg, 0, null, p.box(0, 0, 1000, 1000, -1, -1), p.line("Key", 5, 120, p.on(0, all, "FIRE")));
        int delay = c.at();
        // The test measures at least 750 ms from the FIRE press until A2 appears.
        c.i(800).ret();
        p.frame(a, 0, null, p.line("A0", 5, 5));
        p.frame(a, 1, new int[] {delay, p.show(a, 2)}, p.line("A1", 5, 30));
        p.frame(a, 2, null, p.line("A2", 5, 55));
        p.frame(b, "x", null, p.line("Bx", 60, 5));
        p.frame(b, "y", null, p.line("By", 60, 30));
        p.frame(f, false, null, p.line("F0", 110, 5));
        p.frame(f, true, null, p.line("F1", 110, 30));
        p.entry = c.at();
        c.i(0).set(bg, 0).i(0).set(a, 0);
        p.str("x");
        c.set(b, 1).f().set(f, 2).ret();
        Phone phone = new Phone();
        phone.files.put("/p", p.build());
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/p");
        // F0 comes from the last write in the entry code, so the earlier writes have run once it
        // shows.
        phone.await(110, 5, true);
        assertTrue(phone.shows(5, 5) && phone.shows(60, 5));
        assertFalse(phone.shows(5, 30) || phone.shows(60, 30) || phone.shows(110, 30));
        long pressed = System.currentTimeMillis();
        phone.press(Canvas.FIRE);
        // F1 is likewise the last write in the FIRE handler.
        phone.await(110, 30, true);
        assertTrue(phone.shows(5, 30) && phone.shows(60, 30));
        assertFalse(phone.shows(5, 5) || phone.shows(60, 5) || phone.shows(110, 5) || phone.shows(5, 55));
        // A2 appears only after the delay, and by then A1 must be gone because a holds 2.
        phone.await(5, 55, true);
        assertTrue(System.currentTimeMillis() - pressed >= 750);
        assertFalse(phone.shows(5, 30));
    }
}
