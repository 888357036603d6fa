/*
 * The page's entry loads uie_TextBox and sets its title, text, constraints and an OK "Send"
 * command. It checks that the text reads back as "abc" ("A"), then shows the frame whose type 20
 * item places the component. The test waits until the TextBox is current and checks those
 * settings. It then types "typed" and fires the command through the box's listener. The chosen
 * handler checks the event's label and type ("S"), reads the text back ("T") and hides the frame.
 */
package dalvavan.player;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import dalvavan.player.PageBuilder.Code;

/** The uie_TextBox component, set up by method calls, placed by a container item; its command reaches the page. */
public class TextBoxComponentTest {
    /**
     * Calls a no-argument Displayable method even when it is not public; here that is getCommands
     * or getCommandListener.
     */
    static Object call(Displayable d, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    @Test
    public void textBoxComponentWorksForThePage() throws Exception {
        PageBuilder p = new PageBuilder();
        Code c = p.code;
        int bg = p.frameVar(0), shown = p.frameVar(0), sent = p.frameVar(2), typed = p.frameVar(2), early = p.frameVar(2);
        int tb = p.var(4);
        // Slot indexes the chosen event's two parameters are expected to get: label, then type
        // right after it. The assert after the frames checks label.
        int label = p.structured.size() + p.plain.size(), type = label + 1;
        int place = c.at();
        c.get(tb, 4).ret();
        int link = c.at();
        c.str("uie_TextBox").get(tb, 4).call(88, 2, 4).ret();
        int chosen = c.at();
        // Compares the event's label with "Send" and its type with Command.OK, storing the
        // combined result in sent.
        c.get(label, 1).str("Send").call(1, 2, 2).i(Command.OK).get(type, 0).op(32).op(35).set(sent, 2);
        // Setting shown to 0 after reading the text takes the component's frame away.
        c.get(tb, 4).op(232, 2, 0).str("typed").call(1, 2, 2).set(typed, 2).i(0).set(shown, 0).ret();
        p.frame(bg, 0, null, p.box(0, 0, 1000, 1000, -1, -1));
        p.frame(shown, 1, null, new int[][] {{0, link, chosen, 1, 0}}, new PageBuilder.Term(20, 1, place, new int[0][]));
        p.frame(sent, true, null, p.line("S", 5, 5));
        p.frame(typed, true, null, p.line("T", 35, 5));
        p.frame(early, true, null, p.line("A", 65, 5));
        assertEquals(label, p.paramsAt[0]);
        p.entry = c.at();
        c.str("uie_TextBox").call(85, 1, 4).set(tb, 4);
        c.str("Title").get(tb, 4).op(232, 11, 1);
        c.str("abc").get(tb, 4).op(232, 1, 1);
        c.i(TextField.EMAILADDR).get(tb, 4).op(232, 3, 1);
        c.i(Command.OK).str("Send").get(tb, 4).op(232, 10, 2);
        c.get(tb, 4).op(232, 2, 0).str("abc").call(1, 2, 2).set(early, 2);
        c.i(0).set(bg, 0).i(1).set(shown, 0).ret();
        Phone phone = new Phone();
        phone.files.put("/p", p.build());
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/p");
        Phone.waitFor(() -> phone.app.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) phone.app.display.getCurrent();
        assertEquals("Title", box.getTitle());
        assertEquals("abc", box.getString());
        assertEquals(TextField.EMAILADDR, box.getConstraints());
        Command send = (Command) ((Vector<?>) call(box, "getCommands")).get(0);
        assertEquals("Send", send.getLabel());
        box.setString("typed");
        ((CommandListener) call(box, "getCommandListener")).commandAction(send, box);
        phone.await(5, 5, true);
        phone.await(35, 5, true);
        phone.await(65, 5, true);
    }
}
