/*
 * Checks text entry in the midp2 player against a page served by a fake phone. A type 8 item on
 * frame variable e opens a TextBox, and OK runs the handler, which copies the entry into the
 * variable shown and rewrites e. The first OK must bring up a new TextBox that still holds the
 * entry; the second, with empty text, must close it.
 */
package dalvavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import dalvavan.player.midp.PlayerApp;

/** A type 8 item opens a TextBox on a string variable; OK stores the text and runs the handler. */
public class TextEntryTest {
    @Test
    public void textBoxStoresTheEntry() throws Exception {
        PageBuilder p = new PageBuilder();
        PageBuilder.Code c = p.code;
        int bg = p.frameVar(0), e = p.frameVar(0), shown = p.frameVar(1);
        int text = p.var(1);
        // Editor code pushes the variable to edit, then the string that becomes the TextBox title.
        int editor = c.at();
        c.i(text);
        p.str("Your name");
        c.ret();
        int ok = c.at();
        // Reads text, stores it in shown, then rewrites e from the constant 1 and e's current
        // value through op 16.
        c.get(text, 1).set(shown, 1).i(1).get(e, 0).op(16).set(e, 0).ret();
        p.frame(bg, 0, null, p.box(0, 0, 1000, 1000, -1, -1), SoftKeysTest.softKey(p, "OK", "F1", ok));
        p.frame(e, 0, null, new PageBuilder.Term(8, 17, editor, new int[0][]));
        p.frame(e, 1, null, new PageBuilder.Term(8, 17, editor, new int[0][]));
        p.frame(shown, "typed", null, p.line("T", 60, 80));
        p.frame(shown, "", null, p.line("E", 5, 80));
        p.entry = c.at();
        p.str("start");
        c.set(text, 1);
        p.str("none");
        c.set(shown, 1).i(0).set(bg, 0).i(0).set(e, 0).ret();
        Phone phone = new Phone();
        phone.files.put("/p", p.build());
        PlayerApp app = phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/p");
        Phone.waitFor(() -> app.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) app.display.getCurrent();
        assertEquals("Your name", box.getTitle());
        assertEquals("start", box.getString());
        Command okCommand = PlayerApp.getFunctionCommands(app)[0];
        assertEquals("OK", okCommand.getLabel());
        assertEquals(Command.OK, okCommand.getCommandType());
        box.setString("typed");
        app.commandAction(okCommand, box);
        // A different TextBox instance shows that e moved to its other editor frame, which reads
        // text again and so starts with the stored "typed".
        Phone.waitFor(() -> app.display.getCurrent() instanceof TextBox && app.display.getCurrent() != box);
        TextBox second = (TextBox) app.display.getCurrent();
        assertEquals("typed", second.getString());
        second.setString("");
        app.commandAction(PlayerApp.getFunctionCommands(app)[0], second);
        Phone.waitFor(() -> !(app.display.getCurrent() instanceof TextBox));
        // The empty entry selects shown's "" frame, so its line E at 5,80 must appear and the
        // "typed" frame's T at 60,80 must be gone.
        phone.await(5, 80, true);
        assertTrue(!phone.shows(60, 80));
    }
}
