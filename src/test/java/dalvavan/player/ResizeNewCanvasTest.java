/*
 * Starts the MIDP 2 player with UJinn-X-NewCanvasOnResize and a FIRE command type, on a page with
 * text and a "Menu" soft key for F1. Switching the current canvas to full screen changes its size,
 * and the test then expects a different Displayable to be current. It reads that Displayable's
 * command list through the private getCommands and checks that both the F1 soft-key command and
 * the FIRE command are attached. It also checks that the label is still "Menu" and that the page
 * text paints.
 */
package dalvavan.player;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import dalvavan.player.midp.PlayerApp;

/** With UJinn-X-NewCanvasOnResize, a new canvas keeps the soft-key and FIRE commands and shows the page. */
public class ResizeNewCanvasTest {
    @Test
    public void newCanvasKeepsTheCommands() throws Exception {
        PageBuilder p = new PageBuilder();
        p.main(p.line("Page", 5, 5), SoftKeysTest.softKey(p, "Menu", "F1", p.code.at()));
        Phone phone = new Phone();
        phone.files.put("/p", p.build());
        PlayerApp app = phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/p",
                "UJinn-X-NewCanvasOnResize: TRUE", "UJinn-X-FireCmdType: 4");
        Phone.waitFor(() -> PlayerApp.getFunctionCommands(app)[0] != null);
        Canvas old = (Canvas) app.display.getCurrent();
        old.setFullScreenMode(true);
        Phone.waitFor(() -> app.display.getCurrent() != old);
        Displayable now = app.display.getCurrent();
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector<?> list = (Vector<?>) commands.invoke(now);
        assertTrue(list.contains(PlayerApp.getFunctionCommands(app)[0]) && list.contains(PlayerApp.getFireCommand(app)));
        assertTrue("Menu".equals(((Command) PlayerApp.getFunctionCommands(app)[0]).getLabel()));
        phone.await(5, 5, true);
    }
}
