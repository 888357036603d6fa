/*
 * The page shows "Go" and, on key '1', a type 2 item whose values come from tall, including
 * built-in 15's answer for 1. Full-screen mode makes the canvas taller, and the item should then
 * reach the new bottom row h - 1. At that row, x = 5 is expected black and x = 15 white.
 */
package dalvavan.player;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** When the canvas changes size, built-in 15 answers the new size and the page repaints. */
public class ResizeTest {
    @Test
    public void resizeGivesTheNewSize() throws Exception {
        PageBuilder p = new PageBuilder();
        int bg = p.frameVar(0), k = p.frameVar(0);
        int tall = p.code.at();
        p.code.i(0).i(0).i(10).i(1).call(15, 1, 0).i(0xFF000000).i(0xFF000000).ret();
        p.frame(bg, 0, null, p.box(0, 0, 1000, 1000, -1, -1), p.line("Go", 20, 5, p.on(0, p.show(k, 1), "1")));
        p.frame(k, 1, null, new PageBuilder.Term(2, 0x3f, tall, new int[0][]));
        p.entry = p.code.at();
        p.code.i(0).set(bg, 0).ret();
        Phone phone = new Phone();
        phone.files.put("/p", p.build());
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/p");
        phone.await(20, 5, true);
        Canvas canvas = (Canvas) phone.app.display.getCurrent();
        int before = canvas.getHeight();
        canvas.setFullScreenMode(true);
        Phone.waitFor(() -> phone.app.getHeight() > before);
        phone.key('1');
        // h is read after the resize, so the checked row is the new last one.
        int h = canvas.getHeight();
        Phone.waitFor(() -> phone.pixel(5, h - 1) == 0);
        assertEquals(0xFFFFFF, phone.pixel(15, h - 1));
    }
}
