/*
 * Builds two pages: a component page whose function 7 is published under the name "ping", and a
 * main page that loads it through a type 21 item and subscribes to its "ping" event. The main page
 * then calls the component with 41 and expects 42 to arrive through the subscription and show at
 * 5,30. Key '1' stores built-in 15's answer for 10000 into live, which picks the "1" or "0" frame.
 * Key '2' clears the subscription and the link, so the next '1' should show "0". A Phone serves
 * both pages over HTTP.
 */
package dalvavan.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalvavan.player.PageBuilder.Code;

/** A page registered by a type 21 item runs as a component copy; its events reach subscribers; unreachable copies go. */
public class PageComponentTest {
    @Test
    public void pageComponentRunsAndIsCollected() throws Exception {
        PageBuilder comp = new PageBuilder();
        int body = comp.code.at();
        int n = comp.function(7, body, 0);
        comp.code.get(n, 0).i(1).op(16).op(101, 0, 1, 0).ret();
        comp.name("ping", 0);

        PageBuilder p = new PageBuilder();
        Code c = p.code;
        int bg = p.frameVar(0), sub = p.frameVar(0), got = p.frameVar(0), live = p.frameVar(0);
        int link = p.var(4);
        // Index of the next variable slot, taken before any frame is declared. The assert below
        // checks that the subscription frame's first parameter landed there, so received reads the
        // event's value.
        int value = p.structured.size() + p.plain.size();
        int loader = c.at();
        c.str("comp").str("comp").ret();
        int target = c.at();
        c.str("ping").get(link, 4).call(88, 2, 4).ret();
        int loaded = c.at();
        c.str("comp").call(85, 1, 4).set(link, 4).i(1).set(sub, 0);
        c.i(41).str("ping").get(link, 4).call(88, 2, 4).op(232, 0, 1).ret();
        int count = c.at();
        c.i(10000).call(15, 1, 0).set(live, 0).ret();
        int drop = c.at();
        c.i(0).set(sub, 0).op(5).set(link, 4).ret();
        int received = c.at();
        c.get(value, 0).set(got, 0).ret();
        p.frame(bg, 0, null, p.box(0, 0, 1000, 1000, -1, -1), new PageBuilder.Term(21, 3, loader, new int[][] {p.on(10, loaded)}),
                p.line("Keys", 5, 5, p.on(0, count, "1")), p.line("", 0, 0, p.on(0, drop, "2")));
        p.frame(sub, 1, null, new int[][] {{0, target, received, 0}});
        p.frame(got, 42, null, p.line("42", 5, 30));
        p.frame(live, 1, null, p.line("1", 5, 55));
        p.frame(live, 0, null, p.line("0", 35, 55));
        assertEquals(value, p.paramsAt[0]);
        p.entry = c.at();
        c.i(0).set(bg, 0).i(-1).set(live, 0).ret();
        Phone phone = new Phone();
        phone.files.put("/m/a", p.build());
        phone.files.put("/m/comp", comp.build());
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/m/a");
        phone.await(5, 30, true);
        phone.key('1');
        phone.await(5, 55, true);
        phone.key('2');
        phone.key('1');
        phone.await(35, 55, true);
    }
}
