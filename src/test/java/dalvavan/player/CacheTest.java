package dalvavan.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalvavan.player.PageBuilder.Term;

/** The download cache keeps pages and images across runs, drops the least recently used, skips _nocache. */
public class CacheTest {
    /** A page of about 900 bytes showing its letter at x; keys 1-4 open a, b, c, x_nocache, 9 empties the cache. */
    static byte[] page(String letter, int x, boolean image) {
        PageBuilder p = new PageBuilder();
        // 850 filler characters make every page about 900 bytes, so with MIDlet-Data-Size 2500 a
        // third page pushes the least recently used one out.
        p.s(new String(new char[850]).replace('\0', 'z'));
        int picture = p.code.at();
        p.str("img.png").code.i(100).i(40).i(10).i(10).ret();
        Term[] keys = {p.line(letter, x, 5, p.on(0, p.call(6, "a"), "1")), p.line("", 0, 0, p.on(0, p.call(6, "b"), "2")),
            p.line("", 0, 0, p.on(0, p.call(6, "c"), "3")), p.line("", 0, 0, p.on(0, p.call(6, "x_nocache"), "4")),
            p.line("", 0, 0, p.on(0, p.call(23, "/*"), "9")), new Term(image ? 1 : -1, image ? 0x79 : 0, picture, new int[0][])};
        p.main(keys);
        return p.build();
    }

    void open(Phone phone, char key, int x) {
        phone.key(key);
        phone.await(x, 5, true);
    }

    @Test
    public void cacheKeepsRecentContentAcrossRuns() throws Exception {
        Phone phone = new Phone();
        phone.files.put("/c/a", page("A", 5, true));
        phone.files.put("/c/b", page("B", 35, false));
        phone.files.put("/c/c", page("C", 65, false));
        phone.files.put("/c/x_nocache", page("X", 95, false));
        phone.files.put("/c/img.png", DrawTest.png(0xFF0000));
        String[] jad = {"UJinn-Url: " + phone.base + "/c/a", "MIDlet-Data-Size: 2500"};
        phone.start("dalvavan.player.midp2.PlayerApp", jad);
        Phone.waitFor(() -> phone.pixel(105, 45) == 0xFF0000);
        phone.restart();
        Phone.waitFor(() -> phone.pixel(105, 45) == 0xFF0000);
        phone.await(5, 5, true);
        // The redraw after the restart counted no second request, so the page and the image came
        // from the cache.
        assertEquals(1, phone.asked("/c/a"));
        assertEquals(1, phone.asked("/c/img.png"));
        open(phone, '2', 35);
        open(phone, '3', 65);
        open(phone, '2', 35);
        open(phone, '1', 5);
        open(phone, '2', 35);
        // b, used last, stayed; a, least recently used, went out when c came in
        assertEquals(1, phone.asked("/c/b"));
        assertEquals(1, phone.asked("/c/c"));
        assertEquals(2, phone.asked("/c/a"));
        open(phone, '4', 95);
        open(phone, '2', 35);
        open(phone, '4', 95);
        // x_nocache is fetched again on every opening, even right after it was seen.
        assertEquals(2, phone.asked("/c/x_nocache"));
        phone.key('9');
        open(phone, '2', 35);
        assertEquals(2, phone.asked("/c/b"));
    }
}
