/*
 * Builds five pages under /n and moves between them with keys whose handlers call numbered
 * built-ins; the awaits and request counts pin down what each call must do. Page d draws at
 * (60,5), beside A's text, so the test can tell a page opened alongside A from one that replaced
 * it.
 */
package dalvavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Open, replace, back, child pages in named slots, and forgetting a cached URL. */
public class NavigateTest {
    @Test
    public void pagesChangeAndHistoryFollows() throws Exception {
        PageBuilder a = new PageBuilder();
        a.main(a.line("A", 5, 5, a.on(0, a.call(6, "b"), "1")), a.line("", 0, 0, a.on(0, a.call(9, "d", "s"), "3")),
                a.line("", 0, 0, a.on(0, a.call(10, "s"), "4")), a.line("", 0, 0, a.on(0, a.call(23, "b"), "5")),
                a.line("", 0, 0, a.on(0, a.call(12, "e"), "6")), a.line("", 0, 0, a.on(0, a.call(6, "e"), "8")));
        PageBuilder e = new PageBuilder();
        e.main(e.line("E", 5, 80));
        PageBuilder b = new PageBuilder();
        b.main(b.line("B", 5, 30, b.on(0, b.call(8, "c"), "2")), b.line("", 0, 0, b.on(0, b.call(7), "7")));
        PageBuilder c = new PageBuilder();
        c.main(c.line("C", 5, 55, c.on(0, c.call(7), "7")));
        PageBuilder d = new PageBuilder();
        int k = d.frameVar(0);
        d.frame(k, 0, null, d.line("D", 60, 5, d.on(0, d.call(11), "9")));
        d.entry = d.code.at();
        d.code.i(0).set(k, 0).ret();
        Phone phone = new Phone();
        phone.files.put("/n/a", a.build());
        phone.files.put("/n/b", b.build());
        phone.files.put("/n/c", c.build());
        phone.files.put("/n/d", d.build());
        phone.files.put("/n/e", e.build());
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/n/a");
        phone.await(5, 5, true);
        phone.key('1');
        phone.await(5, 30, true);
        // Built-in 6 with "b" must take A off the screen.
        phone.await(5, 5, false);
        phone.key('2');
        phone.await(5, 55, true);
        phone.key('7');
        // Key 2 on B used built-in 8 to open C. Going back from C lands on A, so C took B's place
        // in the history.
        phone.await(5, 5, true);
        phone.key('3');
        phone.await(60, 5, true);
        // D, opened by built-in 9 in slot "s", shows while A stays on screen.
        assertTrue(phone.shows(5, 5));
        phone.key('4');
        // Built-in 10 with the slot name removes D; further down, D's own built-in 11 does the
        // same.
        phone.await(60, 5, false);
        phone.key('3');
        phone.await(60, 5, true);
        phone.key('9');
        phone.await(60, 5, false);
        assertTrue(phone.shows(5, 5));
        phone.key('1');
        phone.await(5, 30, true);
        phone.key('7');
        phone.await(5, 5, true);
        // Revisiting B came from the cache, so there is still only one request.
        assertEquals(1, phone.asked("/n/b"));
        phone.key('5');
        phone.key('1');
        phone.await(5, 30, true);
        // After built-in 23 with "b", B must be fetched again.
        assertEquals(2, phone.asked("/n/b"));
        phone.key('7');
        phone.await(5, 5, true);
        phone.key('6');
        // Built-in 12 fetches e without showing it; the pause lets that fetch finish.
        Phone.waitFor(() -> phone.asked("/n/e") == 1);
        Thread.sleep(300);
        phone.key('8');
        phone.await(5, 80, true);
        // Opening e afterwards needs no second request.
        assertEquals(1, phone.asked("/n/e"));
    }
}
