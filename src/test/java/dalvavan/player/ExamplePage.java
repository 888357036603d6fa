/*
 * Builds a two-frame page by hand from raw style and handler code and writes its bytes to
 * example/hello.ujbc. The entry code sets the single frame variable to 0, which shows a
 * full-screen rectangle and the greeting. The greeting's trait names FIRE, and its handler writes
 * 1 into the same variable, which swaps in frame 1 with the second text.
 */
package dalvavan.player;

import java.io.FileOutputStream;

import dalvavan.player.PageBuilder.Code;
import dalvavan.player.PageBuilder.Term;

/** Writes example/hello.ujbc: a line of text; FIRE shows a second frame. Run: see README. */
public final class ExamplePage {
    public static byte[] page() {
        PageBuilder p = new PageBuilder();
        Code c = p.code;
        int frame = p.frameVar(0);
        p.entry = c.at();
        c.i(0).set(frame, 0).ret();
        int background = c.at();
        // A rectangle from (0,0), 1000x1000, with line and fill -1: the same white full-screen box
        // that PageBuilder.background draws.
        c.i(0).i(0).i(1000).i(1000).i(-1).i(-1).ret();
        int hello = c.at();
        p.str("Hello from the player");
        c.i(10).i(10).ret();
        int next = c.at();
        p.str("FIRE pressed");
        c.i(10).i(60).ret();
        int fire = c.at();
        p.str("FIRE");
        c.ret();
        int show = c.at();
        c.i(1).set(frame, 0).ret();
        p.frame(frame, 0, null, new Term(2, 0x3f, background, new int[0][]),
                new Term(0, 7, hello, new int[][] {{0, 1, fire, show}}));
        p.frame(frame, 1, null, new Term(2, 0x3f, background, new int[0][]), new Term(0, 7, next, new int[0][]));
        return p.build();
    }

    public static void main(String[] args) throws Exception {
        try (FileOutputStream o = new FileOutputStream("example/hello.ujbc")) {
            o.write(page());
        }
    }
}
