/*
 * Page a has two frames: frame 0 offers "Mark" on F1 and "Next" on F2, and frame 1 offers only
 * "Next"; page b has no soft keys. The test reads PlayerApp's function-command array, which the
 * player updates in place. It runs each command through commandAction as the phone would, and
 * checks that labels appear and disappear with the frames and pages. The keymap file maps F1 to -6
 * and F2 to -7. Sending -6 where no F1 item exists goes back to page a, whose entry shows frame 0
 * and "Mark" again.
 */
package dalvavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import dalvavan.player.midp.PlayerApp;

/** Type 5 items label the soft keys; a command runs its handler; labels leave with the page; the left soft key goes back where no item takes F1. */
public class SoftKeysTest {
    /**
     * Builds a type 5 item whose style code pushes the label; handler runs on the named key.
     */
    static PageBuilder.Term softKey(PageBuilder p, String label, String key, int handler) {
        int style = p.code.at();
        p.str(label);
        p.code.ret();
        return new PageBuilder.Term(5, 1, style, new int[][] {p.on(0, handler, key)});
    }

    @Test
    public void softKeysLabelAndRun() throws Exception {
        PageBuilder a = new PageBuilder();
        int bg = a.background(), k = a.frameVar(0);
        int open = a.code.at();
        a.str("b");
        a.code.call(6, 1, 0).ret();
        a.frame(k, 0, null, a.line("A", 5, 5), softKey(a, "Mark", "F1", a.show(k, 1)), softKey(a, "Next", "F2", open));
        a.frame(k, 1, null, a.line("A", 5, 5), a.line("marked", 5, 30), softKey(a, "Next", "F2", open));
        a.entry = a.code.at();
        a.code.i(0).set(bg, 0).i(0).set(k, 0).ret();
        PageBuilder b = new PageBuilder();
        int bgb = b.background(), kb = b.frameVar(0);
        b.frame(kb, 0, null, b.line("B", 5, 55));
        b.entry = b.code.at();
        b.code.i(0).set(bgb, 0).i(0).set(kb, 0).ret();
        Phone phone = new Phone();
        phone.files.put("/a", a.build());
        phone.files.put("/b", b.build());
        phone.files.put("/keys.txt", "F1=-6\r\nF2=-7\r\n".getBytes("UTF-8"));
        PlayerApp app = phone.start("dalvavan.player.midp.PlayerApp", "UJinn-Url: " + phone.base + "/a",
                "UJinn-X-Keymap: " + phone.base + "/keys.txt");
        // Reading soft once is enough, because the lambdas below see its slots change.
        Command[] soft = PlayerApp.getFunctionCommands(app);
        Phone.waitFor(() -> soft[0] != null && soft[1] != null);
        assertEquals("Mark", soft[0].getLabel());
        assertEquals("Next", soft[1].getLabel());
        Displayable canvas = app.display.getCurrent();
        app.commandAction(soft[0], canvas);
        phone.await(5, 30, true);
        Phone.waitFor(() -> soft[0] == null);
        app.commandAction(soft[1], canvas);
        phone.await(5, 55, true);
        Phone.waitFor(() -> soft[1] == null);
        assertNull(soft[0]);
        // the left soft key, with no F1 item on the page, goes back a page
        phone.key(-6);
        phone.await(5, 5, true);
        Phone.waitFor(() -> soft[0] != null && "Mark".equals(soft[0].getLabel()));
    }
}
