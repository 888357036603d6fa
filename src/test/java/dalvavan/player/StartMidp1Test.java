package dalvavan.player;

import org.junit.Test;

/** Job 2: the MIDP 1 player does the same on CanvasView. */
public class StartMidp1Test {
    @Test
    public void startsAndAnswersFire() throws Exception {
        StartMidp2Test.startsAndAnswersFire("dalvavan.player.midp.PlayerApp", "unnamed.CanvasView");
    }
}
