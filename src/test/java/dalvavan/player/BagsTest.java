/*
 * Runs two pages against one phone, both served from the same _nocache path; the second page is
 * put in place of the first before the restart, so the second run loads new code. The first page's
 * entry calls numbered built-ins on a bag named prefs to store a string, an int and a boolean. The
 * second page reads each item back and sets a frame variable whose frame is anchored on the value
 * it expects.
 */
package dalvavan.player;

import org.junit.Test;

/** Bags keep strings, ints and booleans across a restart; missing items and removed bags give defaults. */
public class BagsTest {
    @Test
    public void bagsSurviveARestart() throws Exception {
        PageBuilder w = new PageBuilder();
        PageBuilder.Code c = w.code;
        // This boolean frame variable is set only by the last step of the entry code, and its true
        // frame draws at (5,5), so seeing that line shows that every write before it ran.
        int stored = w.frameVar(2);
        w.frame(stored, true, null, w.line("stored", 5, 5));
        w.entry = c.at();
        w.str("prefs").code.call(25, 1, 2).op(10);
        w.str("hi").code.i(0);
        w.str("prefs").code.call(26, 3, 2).op(10).i(1000).i(1);
        w.str("prefs").code.call(27, 3, 2).op(10).t().i(2);
        w.str("prefs").code.call(28, 3, 2).op(10);
        w.str("prefs").code.call(32, 1, 2).set(stored, 2).ret();

        PageBuilder r = new PageBuilder();
        c = r.code;
        // There is one frame variable per read, typed to match: string, int, boolean, then two
        // strings. Their frames sit 30 px apart from x 5 to 125, and each shows only if its read
        // answers the frame's anchor.
        int s = r.frameVar(1), n = r.frameVar(0), b = r.frameVar(2), d = r.frameVar(1), gone = r.frameVar(1);
        r.frame(s, "hi", null, r.line("S", 5, 5));
        r.frame(n, 1000, null, r.line("N", 35, 5));
        r.frame(b, true, null, r.line("B", 65, 5));
        r.frame(d, "dflt", null, r.line("D", 95, 5));
        r.frame(gone, "gone", null, r.line("G", 125, 5));
        r.entry = c.at();
        r.str("prefs").code.call(25, 1, 2).op(10);
        r.str("x").code.i(0);
        r.str("prefs").code.call(29, 3, 1).set(s, 1).i(-1).i(1);
        r.str("prefs").code.call(30, 3, 0).set(n, 0).f().i(2);
        r.str("prefs").code.call(31, 3, 2).set(b, 2);
        // The key pushed here, 3, is not among the 0 to 2 the first page wrote, so D's frame,
        // anchored on "dflt", shows only when the read hands back the value pushed just before it.
        r.str("dflt").code.i(3);
        r.str("prefs").code.call(29, 3, 1).set(d, 1);
        // Built-in 34 runs on prefs before the bag is reopened. G's frame is anchored on the
        // default pushed below, so it shows only if key 0, which held "hi", is no longer found.
        r.str("prefs").code.call(34, 1, 2).op(10);
        r.str("prefs").code.call(25, 1, 2).op(10);
        r.str("gone").code.i(0);
        r.str("prefs").code.call(29, 3, 1).set(gone, 1).ret();

        Phone phone = new Phone();
        phone.files.put("/p_nocache", w.build());
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/p_nocache");
        phone.await(5, 5, true);
        phone.files.put("/p_nocache", r.build());
        phone.restart();
        // x 125 is the frame of the last read, so once G shows every earlier set has run; the loop
        // then checks S, N, B and D at x 5, 35, 65 and 95.
        phone.await(125, 5, true);
        for (int x = 5; x < 125; x += 30) phone.await(x, 5, true);
    }
}
