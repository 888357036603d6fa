/*
 * Starts from the bare URL "a", which must resolve next to the JAR URL, to /app/a. A key-1 trait
 * on a type -1 item holds the failure handler, which combines 1 with the failures variable so the
 * first failure shows frame 1 and the second shows frame 2. Key 1 asks for an unserved path and
 * key 2 for "slow". Keys 3 and 4 then check that navigation still works.
 */
package dalvavan.player;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Relative URLs (bare names and paths) resolve against the JAR URL; 404s and time-outs reach the page's failure trait. */
public class NetworkTest {
    @Test
    public void failuresReachThePage() throws Exception {
        PageBuilder p = new PageBuilder();
        PageBuilder.Code c = p.code;
        int bg = p.background(), items = p.frameVar(0), failures = p.frameVar(0);
        int failed = c.at();
        c.i(1).get(failures, 0).op(16).set(failures, 0).ret();
        p.frame(items, 0, null, p.line("A", 5, 5, p.on(0, p.call(6, "missing"), "1")),
                p.line("", 0, 0, p.on(0, p.call(6, "slow"), "2")), p.line("", 0, 0, p.on(0, p.call(6, "b"), "3")),
                new PageBuilder.Term(-1, 0, 0, new int[][] {p.on(1, failed)}));
        p.frame(failures, 1, null, p.line("1", 5, 30));
        p.frame(failures, 2, null, p.line("2", 35, 30));
        p.entry = c.at();
        c.i(0).set(bg, 0).i(0).set(items, 0).ret();
        PageBuilder b = new PageBuilder();
        b.main(b.line("B", 5, 55), b.line("", 0, 0, b.on(0, b.call(6, "/a"), "4")));
        Phone phone = new Phone();
        phone.files.put("/app/a", p.build());
        phone.files.put("/app/b", b.build());
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: a", "UJinn-X-MIDlet-Jar-URL: " + phone.base + "/app/player.jar",
                "UJinn-X-NetworkTimeout: 1", "UJinn-X-NetworkThreadDiscard: 1");
        phone.await(5, 5, true);
        phone.key('1');
        phone.await(5, 30, true);
        long asked = System.currentTimeMillis();
        phone.key('2');
        phone.await(35, 30, true);
        long took = System.currentTimeMillis() - asked;
        // A failure in under 900 ms would mean the request was not waited on; 4500 ms is the upper
        // bound.
        assertTrue(took + " ms", took >= 900 && took < 4500);
        phone.key('3');
        phone.await(5, 55, true);
        phone.key('4');
        phone.await(5, 5, true);
    }
}
