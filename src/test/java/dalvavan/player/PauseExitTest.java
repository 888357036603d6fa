/*
 * Shows "Wait", whose frame moves to "Fired" after the 1500 returned by delay. The MIDlet is
 * paused for 2500 ms, longer than that delay, and "Fired" must not have painted; after startApp it
 * must appear. FIRE then runs back, and the run should end with record store "_Cache" holding the
 * page URL in record 1 and the page's exact bytes in record 2.
 */
package dalvavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A delayed frame holds while paused; back with no history ends the run and writes the cache. */
public class PauseExitTest {
    @Test
    public void timersHoldWhilePausedAndBackExits() throws Exception {
        PageBuilder p = new PageBuilder();
        int bg = p.background();
        int f = p.frameVar(0);
        int delay = p.code.at();
        p.code.i(1500).ret();
        int back = p.code.at();
        p.code.call(7, 0, 0).ret();
        p.frame(f, 0, new int[] {delay, p.show(f, 1)}, p.line("Wait", 10, 10));
        p.frame(f, 1, null, p.line("Fired", 10, 60, p.on(0, back, "FIRE")));
        p.entry = p.code.at();
        p.code.i(0).set(bg, 0).i(0).set(f, 0).ret();
        Phone phone = new Phone();
        phone.files.put("/p", p.build());
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/p");
        Phone.waitFor(() -> phone.count(10, 10, 60, 20, 0) > 0);
        phone.app.pauseApp();
        Thread.sleep(2500);
        assertEquals(0, phone.count(10, 60, 60, 20, 0));
        phone.app.startApp();
        Phone.waitFor(() -> phone.count(10, 60, 60, 20, 0) > 0);
        phone.press(Canvas.FIRE);
        // The end of the run shows as MicroEmulator's current MIDlet no longer being this app.
        Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.app);
        RecordStore cache = RecordStore.openRecordStore("_Cache", false);
        assertTrue(new String(cache.getRecord(1), "UTF-8").contains(phone.base + "/p"));
        assertTrue(java.util.Arrays.equals(phone.files.get("/p"), cache.getRecord(2)));
    }
}
