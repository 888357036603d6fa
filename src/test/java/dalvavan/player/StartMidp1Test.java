package dalvavan.player;

import org.junit.Test;

/** The MIDP 1 player fetches the example page, paints it on CanvasView, and FIRE shows the next frame. */
public class StartMidp1Test {
    @Test
    public void startsAndAnswersFire() throws Exception {
        // Same body as the MIDP 2 test; only the MIDlet class and the expected canvas class
        // differ.
        StartMidp2Test.startsAndAnswersFire("dalvavan.player.midp.PlayerApp", "unnamed.CanvasView");
    }
}
