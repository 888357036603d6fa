/*
 * Builds a page whose keys 1, 2 and 3 run built-ins 21, 22 and 6, starts it under the given MIDlet
 * class, and collects the emulator's message texts raised meanwhile. Key 3 leads to a page drawn
 * at (5,30), so once that shows, the two earlier keys have been processed.
 */
package dalvavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Built-ins 21 and 22 hand the page's URL and a tel: number to platformRequest on MIDP 2, not on MIDP 1. */
public class BrowseCallTest {
    static List<String> requested(String midlet) throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> seen.add(text));
        PageBuilder p = new PageBuilder();
        p.main(p.line("Go", 5, 5, p.on(0, p.call(21, "info.html"), "1")), p.line("", 0, 0, p.on(0, p.call(22, "5551234"), "2")),
                p.line("", 0, 0, p.on(0, p.call(6, "done"), "3")));
        PageBuilder done = new PageBuilder();
        done.main(done.line("Done", 5, 30));
        Phone phone = new Phone();
        phone.files.put("/w/p", p.build());
        phone.files.put("/w/done", done.build());
        phone.start(midlet, "UJinn-Url: " + phone.base + "/w/p");
        phone.await(5, 5, true);
        phone.key('1');
        phone.key('2');
        phone.key('3');
        phone.await(5, 30, true);
        // Gives messages from the earlier keys time to arrive before the list is filtered.
        Thread.sleep(300);
        seen.removeIf(text -> !text.startsWith("MIDlet requests"));
        // Keeps the part after the first ": ", so a text ending ": tel:5551234" becomes
        // "tel:5551234".
        for (int i = 0; i < seen.size(); i++) seen.set(i, seen.get(i).substring(seen.get(i).indexOf(": ") + 2));
        return seen;
    }

    @Test
    public void browseAndCallReachThePhone() throws Exception {
        List<String> seen = requested("dalvavan.player.midp2.PlayerApp");
        assertEquals(2, seen.size());
        // Once the tel: entry is taken out, the one left must be info.html resolved against the
        // page's URL /w/p on the local server, with any port.
        assertTrue(seen.toString(), seen.remove("tel:5551234") && seen.get(0).matches("http://127.0.0.1:\\d+/w/info.html"));
    }
}
