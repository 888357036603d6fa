package dalvavan.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** On MIDP 1, browse and call do nothing. */
public class BrowseCallMidp1Test {
    @Test
    public void midp1LeavesThePhoneAlone() throws Exception {
        // This uses the same page and keys as BrowseCallTest, and no platform request message may
        // appear.
        assertEquals(0, BrowseCallTest.requested("dalvavan.player.midp.PlayerApp").size());
    }
}
