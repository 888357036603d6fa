/*
 * Serves example/hello.ujbc, starts the given MIDlet on it and checks that the first request
 * carries x-devcap and x-locale. It also checks that the named canvas class is current, and that
 * FIRE moves the dark pixels from the box at 10,10 to the box at 10,60. This test and
 * StartMidp1Test both call startsAndAnswersFire, each with its own MIDlet and canvas class.
 */
package dalvavan.player;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The MIDP 2 player fetches the example page, paints it on the GameCanvas, and FIRE shows the next frame. */
public class StartMidp2Test {
    static void startsAndAnswersFire(String midlet, String canvas) throws Exception {
        Phone phone = new Phone();
        phone.files.put("/hello.ujbc", Files.readAllBytes(Paths.get("example/hello.ujbc")));
        phone.start(midlet, "UJinn-Url: " + phone.base + "/hello.ujbc");
        Phone.waitFor(() -> phone.count(10, 10, 100, 30, 0) > 0);
        assertTrue(phone.requests.get(0).matches("/hello.ujbc\\?x-devcap=\\d+,\\d+,(true|false),\\d+&x-locale=.+"));
        assertTrue(phone.app.display.getCurrent().getClass().getName().equals(canvas));
        assertTrue(phone.count(10, 60, 100, 30, 0) == 0);
        phone.press(Canvas.FIRE);
        Phone.waitFor(() -> phone.count(10, 60, 100, 30, 0) > 0);
        assertTrue(phone.count(10, 10, 100, 30, 0) == 0);
    }

    @Test
    public void startsAndAnswersFire() throws Exception {
        startsAndAnswersFire("dalvavan.player.midp2.PlayerApp", "unnamed.GameCanvasView");
    }
}
