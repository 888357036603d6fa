/*
 * Loads a keymap file that binds FIRE to codes 53 and 54, and a page whose FIRE trait writes 1 to
 * show "Hit". A real FIRE press must then do nothing for 500 ms. Key '6', whose character code is
 * 54, must trigger the trait.
 */
package dalvavan.player;

import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A UJinn-X-Keymap file maps key names to the codes it lists, in place of the built-in ones. */
public class KeymapTest {
    @Test
    public void keymapRemapsKeyNames() throws Exception {
        PageBuilder p = new PageBuilder();
        int bg = p.background(), k = p.frameVar(0);
        p.frame(k, 0, null, p.line("Keys", 5, 5, p.on(0, p.show(k, 1), "FIRE")));
        p.frame(k, 1, null, p.line("Hit", 5, 30));
        p.entry = p.code.at();
        p.code.i(0).set(bg, 0).i(0).set(k, 0).ret();
        Phone phone = new Phone();
        phone.files.put("/p", p.build());
        // The file uses CRLF line ends and starts with a # line; the test expects the FIRE entry
        // to be read past both.
        phone.files.put("/keys.txt", "# device keys\r\nFIRE=53,54\r\n".getBytes("UTF-8"));
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/p",
                "UJinn-X-Keymap: " + phone.base + "/keys.txt");
        phone.await(5, 5, true);
        phone.press(Canvas.FIRE);
        Thread.sleep(500);
        assertFalse(phone.shows(5, 30));
        phone.key('6');
        phone.await(5, 30, true);
    }
}
