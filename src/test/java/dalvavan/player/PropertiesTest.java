/*
 * Sets system property dalvavan.check and JAD line UJinn-X-Color. The page then loads
 * com_dalvavan_Properties and asks it five times: from the JAD, from the system properties, and
 * three times from either, the last for a missing key. Each answer is compared with the expected
 * string and stored in its own boolean variable. That variable's true frame draws "+" 30 pixels
 * further right, and the test waits for all five.
 */
package dalvavan.player;

import org.junit.Test;

import dalvavan.player.PageBuilder.Code;

/** The com_dalvavan_Properties component answers JAD, system or either property, else the fallback. */
public class PropertiesTest {
    @Test
    public void propertiesComponentAnswers() throws Exception {
        System.setProperty("dalvavan.check", "sys");
        PageBuilder p = new PageBuilder();
        Code c = p.code;
        int bg = p.frameVar(0);
        int[] ok = {p.frameVar(2), p.frameVar(2), p.frameVar(2), p.frameVar(2), p.frameVar(2)};
        int props = p.var(4);
        p.frame(bg, 0, null, p.box(0, 0, 1000, 1000, -1, -1));
        for (int i = 0; i < ok.length; i++) p.frame(ok[i], true, null, p.line("+", 5 + 30 * i, 5));
        p.entry = c.at();
        c.i(0).set(bg, 0);
        c.str("com_dalvavan_Properties").str("com_dalvavan_Properties").call(85, 1, 4).call(88, 2, 4).set(props, 4);
        String[][] asks = {{"jad", "UJinn-X-Color", "blue"}, {"system", "dalvavan.check", "sys"}, {"any", "UJinn-X-Color", "blue"},
            {"any", "dalvavan.check", "sys"}, {"any", "no.such.key", "fallback"}};
        for (int i = 0; i < asks.length; i++) {
            c.str("fallback").str(asks[i][1]).str(asks[i][0]).get(props, 4).op(232, 0, 3).str(asks[i][2]).call(1, 2, 2).set(ok[i], 2);
        }
        c.ret();
        Phone phone = new Phone();
        phone.files.put("/p", p.build());
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/p", "UJinn-X-Color: blue");
        for (int i = 0; i < ok.length; i++) phone.await(5 + 30 * i, 5, true);
    }
}
