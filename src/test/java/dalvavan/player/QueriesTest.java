/*
 * Runs in two steps. A first page only reports the device through its request query. Key '1' then
 * loads a second page whose entry checks fifteen answers, storing each in a boolean whose true
 * frame draws "+i" in a five-column grid. Expected values come from the first request (screen size
 * and locale), from the same default Font the player measures with, and from literal results for
 * string and arithmetic built-ins.
 */
package dalvavan.player;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import dalvavan.player.PageBuilder.Code;

/** Device and text queries, string built-ins, arithmetic and comparisons, each checked by the page. */
public class QueriesTest {
    @Test
    public void pageQueriesAnswer() throws Exception {
        Phone phone = new Phone();
        PageBuilder first = new PageBuilder();
        first.main(first.line("Go", 5, 5, first.on(0, first.call(6, "q"), "1")));
        phone.files.put("/q/a", first.build());
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/q/a");
        phone.await(5, 5, true);
        String query = phone.requests.get(0);
        // The first two comma-separated devcap fields, taken up to the first '&', are compared
        // below with built-in 15's answers for 0 and 1.
        String[] devcap = query.substring(query.indexOf("x-devcap=") + 9, query.indexOf('&')).split(",");
        String locale = query.substring(query.indexOf("x-locale=") + 9);
        Font font = Font.getDefaultFont();

        PageBuilder p = new PageBuilder();
        Code c = p.code;
        int bg = p.frameVar(0);
        int[] ok = new int[15];
        for (int i = 0; i < ok.length; i++) ok[i] = p.frameVar(2);
        p.frame(bg, 0, null, p.box(0, 0, 1000, 1000, -1, -1));
        for (int i = 0; i < ok.length; i++) p.frame(ok[i], true, null, p.line("+" + i, 5 + 34 * (i % 5), 5 + 22 * (i / 5)));
        p.entry = c.at();
        c.i(0).set(bg, 0);
        c.i(0).call(15, 1, 0).i(Integer.parseInt(devcap[0])).op(32).set(ok[0], 2);
        c.i(1).call(15, 1, 0).i(Integer.parseInt(devcap[1])).op(32).set(ok[1], 2);
        c.i(0).call(16, 1, 1).str(locale).call(1, 2, 2).set(ok[2], 2);
        c.i(0).i(100).call(16, 1, 1).call(2, 1, 0).op(34).set(ok[3], 2);
        c.i(0).call(20, 1, 2);
        // The expected result of built-in 20 follows display.isColor(); on a monochrome display it
        // goes through op 37 first.
        if (!phone.app.display.isColor()) c.op(37);
        c.set(ok[4], 2);
        c.i(1).call(36, 1, 2).i(99).call(36, 1, 2).op(37).op(35).set(ok[5], 2);
        c.i(0).i(0).i(0).str("Hello").call(17, 4, 0).i(font.stringWidth("Hello")).op(32).set(ok[6], 2);
        c.i(0).i(0).i(0).call(18, 3, 0).i(font.getHeight()).op(32).set(ok[7], 2);
        c.i(0).i(0).i(0).i(100).str("a\nb").call(76, 5, 0).i(2 * font.getHeight()).op(32).set(ok[8], 2);
        c.call(37, 0, 0).i((int) (System.currentTimeMillis() / 86400000L)).op(32).set(ok[9], 2);
        c.i(1).call(4, 1, 0).i(16807).op(32).i(0).call(4, 1, 0).i(16807).op(32).op(35).set(ok[10], 2);
        c.str("\u00e9 a/").call(5, 1, 1).str("%C3%A9%20a%2F").call(1, 2, 2).set(ok[11], 2);
        c.str("hello").call(2, 1, 0).i(5).op(32).i(4).i(1).str("hello").call(13, 3, 1).str("ell").call(1, 2, 2).op(35)
                .i(1).str("hello").call(81, 2, 0).i('e').op(32).op(35)
                .str("b").str("a").call(0, 2, 1).str("ab").call(1, 2, 2).op(35).set(ok[12], 2);
        c.str("42").call(14, 1, 0).i(42).op(32).str("x1").call(14, 1, 0).i(0).op(32).op(35).set(ok[13], 2);
        c.i(3).i(10).op(17).i(7).op(32).i(3).i(17).op(20).i(2).op(32).op(35).i(2).i(3).op(21).i(2).op(32).op(35)
                .i(5).i(3).op(33).op(35).i(6).i(4).op(18).op(24).str("24").call(1, 2, 2).op(35).set(ok[14], 2);
        c.ret();
        // Added after the first page started but before key '1', so it is in place when the second
        // fetch arrives.
        phone.files.put("/q/q", p.build());
        phone.key('1');
        // Waiting for the last check, i = 14 at x = 5 + 34*4 = 141 and y = 5 + 22*2 = 49, lets the
        // entry finish before every cell is asserted.
        phone.await(5 + 34 * 4, 5 + 22 * 2, true);
        for (int i = 0; i < ok.length; i++) assertTrue("check " + i, phone.shows(5 + 34 * (i % 5), 5 + 22 * (i / 5)));
    }
}
